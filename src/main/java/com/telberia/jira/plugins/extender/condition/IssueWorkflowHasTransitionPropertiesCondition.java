/*
 * Shows a fragment only on issues whose workflow carries extender transition properties. With a
 * valid license, it takes the issue from the helper's context parameters and loads that issue's
 * workflow through WorkflowFunctionHelper. It then serialises the workflow descriptor to XML and
 * searches the text for the "extender.transition." prefix. No issue in the context, or an invalid
 * license, hides the fragment.
 */
package com.telberia.jira.plugins.extender.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;

import org.apache.log4j.Logger;

public class IssueWorkflowHasTransitionPropertiesCondition  extends AbstractWebCondition {

    private static final Logger log = Logger.getLogger(IssueWorkflowHasTransitionPropertiesCondition.class);

    private final WorkflowFunctionHelper workflowFunctionHelper;
    private final ToolsHelper toolsHelper;

    public IssueWorkflowHasTransitionPropertiesCondition(
        WorkflowFunctionHelper workflowFunctionHelper,
        ToolsHelper toolsHelper
    ) {
        this.workflowFunctionHelper = workflowFunctionHelper;
        this.toolsHelper = toolsHelper;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {

        // The license is checked first, so an invalid license skips the workflow lookup.
        if (!toolsHelper.isLicenseIsValid()) return false;

        Issue issue = null;
        // The context parameter map itself must exist; only its "issue" entry is optional, and
        // when present it must be an Issue.
        if (jiraHelper.getContextParams().get("issue") != null) {
            issue = (Issue) jiraHelper.getContextParams().get("issue");

            // The workflow is looked up by issue id and must be non-null, since its descriptor is
            // read straight away.
            JiraWorkflow jiraWorkflow = this.workflowFunctionHelper.getWorkflowForIssue(issue.getId().longValue(), false);
            String workflowXml = jiraWorkflow.getDescriptor().asXML();

            // Debug output reports, for each property name, whether it occurs in the XML; it has
            // no effect on the result.
            if (log.isDebugEnabled()) {
                log.debug("IssueWorkflowHasTransitionPropertiesCondition color: " + workflowXml.contains("extender.transition.color"));
                log.debug("IssueWorkflowHasTransitionPropertiesCondition submit.color: " + workflowXml.contains("extender.transition.submit.color"));
                log.debug("IssueWorkflowHasTransitionPropertiesCondition cancel.color: " + workflowXml.contains("extender.transition.cancel.color"));

                log.debug("IssueWorkflowHasTransitionPropertiesCondition prefix: " + workflowXml.contains("extender.transition.prefix"));
                log.debug("IssueWorkflowHasTransitionPropertiesCondition suffix: " + workflowXml.contains("extender.transition.suffix"));

                log.debug("IssueWorkflowHasTransitionPropertiesCondition submit.prefix: " + workflowXml.contains("extender.transition.submit.prefix"));
                log.debug("IssueWorkflowHasTransitionPropertiesCondition submit..suffix: " + workflowXml.contains("extender.transition.submit.suffix"));

                log.debug("IssueWorkflowHasTransitionPropertiesCondition cancel.prefix: " + workflowXml.contains("extender.transition.cancel.prefix"));
                log.debug("IssueWorkflowHasTransitionPropertiesCondition cancel.suffix: " + workflowXml.contains("extender.transition.cancel.suffix"));

                log.debug("IssueWorkflowHasTransitionPropertiesCondition title.prefix: " + workflowXml.contains("extender.transition.title.prefix"));
                log.debug("IssueWorkflowHasTransitionPropertiesCondition title.suffix: " + workflowXml.contains("extender.transition.title.suffix"));

            }


            // This is a plain substring test over the whole XML. Any occurrence of a name such as
            // extender.transition.color or extender.transition.title.prefix makes the result true,
            // whichever element or transition holds it.
            return workflowXml.contains("<meta name=\"extender.transition.") ||
                    workflowXml.contains("extender.transition.");
        } else {
            if (log.isDebugEnabled()) log.debug("IssueWorkflowHasTransitionColorCondition :::::: FALSE");
            return false;
        }

    }
}
