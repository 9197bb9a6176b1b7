/*
 * Workflow condition that tests whether the issues picked relative to the transitioning issue all
 * fall into, or all avoid, a configured set of status categories. It matches on the category key
 * of each issue's status, reading the keys from the comma-separated selectedStatusesCategory
 * argument written by its factory.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.config.StatusCategoryManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class IssueIsInStatusCategory extends AbstractJiraCondition {
	private static final Logger log = Logger.getLogger(IssueIsInStatusCategory.class);
	private final ToolsHelper toolsHelper;

	private final StatusCategoryManager statusCategoryManager;

	public IssueIsInStatusCategory(ToolsHelper toolsHelper, @JiraImport StatusCategoryManager statusCategoryManager) {
		this.statusCategoryManager = statusCategoryManager;
		this.toolsHelper = toolsHelper;
	}

	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
		int passesIssues = 0;
		Issue issue = (Issue) transientVars.get("originalissueobject");

		Collection<Issue> issueList = this.toolsHelper.getChosenIssues(issue, (String) args.get("issueToCheck"));
		String values = (String) args.get("selectedStatusesCategory");
		String operator = (String) args.get("operator");

		if (issueList == null)
			return false;

		// An invalid license short-circuits before any matching: only the "in" operator fails, and
		// every other operator value passes.
		if (!this.toolsHelper.isLicenseIsValid()) {
			return !operator.equals("in");
		}

		StringTokenizer st = new StringTokenizer(values, ",");

		while (st.hasMoreTokens()) {
			String statusCategoryKey = st.nextToken();

			// Keys the manager cannot resolve are skipped, so they add no matches and do not
			// affect the result on their own.
			StatusCategory statusCategory = this.statusCategoryManager.getStatusCategoryByKey(statusCategoryKey);

			if (statusCategory != null) {

				for (Issue issue2 : issueList) {

					if (log.isDebugEnabled()) {
						log.debug(operator + " - status category - '" + issue2.getStatus().getStatusCategory().getKey() + "' vs '" + statusCategoryKey + "'");
					}

					if (issue2.getStatus().getStatusCategory().getKey().equals(statusCategoryKey)) {
						passesIssues++;
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug(operator + " - status category - passesIssues:" + passesIssues + " : issueToCheck:" + issueList.size());
		}

		// passesIssues counts matching issue and key pairs. With two issues whose status category
		// key is X and "X" selected, it reaches 2, so "in" passes; "not in" needs not a single
		// match.
		if (operator.equals("in")) {
			return passesIssues == issueList.size();
		} else {
			// operator is -> not in
			return passesIssues == 0;
		}
	}
}
