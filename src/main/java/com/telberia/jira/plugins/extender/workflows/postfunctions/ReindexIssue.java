/*
 * Re-indexes the transitioning issue as a workflow post-function, and does nothing unless the
 * license check passes.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import org.apache.log4j.Logger;

public class ReindexIssue extends AbstractJiraFunctionProvider {
    private static final Logger log = Logger.getLogger(ReindexIssue.class);
    private final ToolsHelper toolsHelper;

    public ReindexIssue(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) {
        if(toolsHelper.isLicenseIsValid()) {
            doPostFunction(transientVars, args,  ps);
        }
    }

    private void doPostFunction(Map transientVars, Map args, PropertySet ps) {
        MutableIssue issue = getIssue(transientVars);

        // The indexing service is looked up from ComponentAccessor on each run instead of being
        // injected like ToolsHelper.
        IssueIndexingService issueIndexingService = ComponentAccessor.getComponent(IssueIndexingService.class);
        try {
            issueIndexingService.reIndex(issue);
        } catch (IndexException e) {
            // A failed re-index does not fail the transition: the IndexException is caught here
            // and written to the error log.
            log.error("Unable reindex issue: " + issue.getKey(), e);
        }
    }
}
