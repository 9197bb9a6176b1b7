/*
 * Workflow condition that compares the issue types of a chosen set of issues with a
 * comma-separated list of selected issue type ids. ToolsHelper picks the issues from the original
 * issue and the issueToCheck argument. Operator "in" requires every chosen issue to match; any
 * other operator requires none to match.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Workflow condition that checks the issue type of the chosen issues.
 */
public class IssueIsInIssueType extends AbstractJiraCondition {
    private static final Logger log = Logger.getLogger(IssueIsInIssueType.class);

    private final ToolsHelper toolsHelper;
    private final IssueTypeManager issueTypeManager;

    public IssueIsInIssueType(final ToolsHelper toolsHelper, @JiraImport final IssueTypeManager issueTypeManager) {
        this.issueTypeManager = issueTypeManager;
        this.toolsHelper = toolsHelper;
    }

    
    /**
     * The actual method that is executed.
     */
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
        // get the issues to check
        Collection<Issue> issueList = toolsHelper.getChosenIssues((Issue) transientVars.get("originalissueobject"), (String) args.get("issueToCheck"));

        final String values = (String) args.get("selectedIssueTypes");
        final String operator = (String) args.get("operator");

        // return false if issue doesn't exist
        if (issueList == null) {
            // A missing issue collection fails whatever the operator.
            return false;
        }

        // if the license is not valid, only a non-"in" operator passes
        if (!toolsHelper.isLicenseIsValid()) {
            return !operator.equals("in");
        }

        // Ids that resolve to no issue type are skipped, so they can never count as a match.
        StringTokenizer st = new StringTokenizer(values, ",");

        int passesIssues = 0;
        while (st.hasMoreTokens()) {
            final String issueTypeId = st.nextToken();

            IssueType issueType = issueTypeManager.getIssueType(issueTypeId);
            if (issueType != null) {
            	for (Issue issue : issueList) {
            		if (log.isDebugEnabled())
                        log.debug(operator + " - issue type - '" + issue.getIssueTypeId() + "' vs '" + issueTypeId + "'");
            		
                    // passesIssues counts matching issue-and-id pairs; with issues of types 1, 1
                    // and 3 and the selection "1,3" it reaches 3.
                    if (issue.getIssueTypeId().equals(issueTypeId)) {
                    	passesIssues ++;
                    }
            	}
            }
        }

        if (log.isDebugEnabled())
        	log.debug(operator + " - issue type - passesIssues:" + passesIssues + " : issueToCheck:" + issueList.size());
        
        // With "in" the count must equal the number of issues, so the example above passes while
        // the selection "1" gives 2 of 3 and fails. Other operators pass only when the count is
        // zero. An empty issue collection passes both ways because the count stays 0.
        if (operator.equals("in")) {
            return passesIssues == issueList.size();
        } else {
            return passesIssues == 0;
        }
    }
}
