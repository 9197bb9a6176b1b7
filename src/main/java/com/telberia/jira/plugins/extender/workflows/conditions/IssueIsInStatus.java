/*
 * Workflow condition that checks whether the issues picked relative to the transitioning issue all
 * sit in, or all stay out of, a configured list of statuses. ToolsHelper supplies the issues from
 * the issueToCheck argument, and the status ids arrive as one comma-separated string stored by the
 * companion factory. Matches are counted across every id and issue, then compared with the issue
 * count according to the operator.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class IssueIsInStatus extends AbstractJiraCondition {
	private static final Logger log = Logger.getLogger(IssueIsInStatus.class);
	private final ToolsHelper toolsHelper;

	private final StatusManager statusManager;

	public IssueIsInStatus(ToolsHelper toolsHelper, @JiraImport StatusManager statusManager) {
		this.statusManager = statusManager;
		this.toolsHelper = toolsHelper;
	}

	/**
	 * Example: issues A in status 1 and B in status 3 with selectedStatuses "1,3" give
	 * passesIssues 2, which equals the size, so "in" passes and any other operator fails. An empty
	 * issue list passes either way, because 0 equals both the size and zero.
	 */
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
		int passesIssues = 0;
		Issue issue = (Issue) transientVars.get("originalissueobject");

		Collection<Issue> issueList = this.toolsHelper.getChosenIssues(issue, (String) args.get("issueToCheck"));
		String values = (String) args.get("selectedStatuses");
		String operator = (String) args.get("operator");

		if (issueList == null)
			return false;

		if (!this.toolsHelper.isLicenseIsValid()) {
			return !operator.equals("in");
		}

		StringTokenizer st = new StringTokenizer(values, ",");

		while (st.hasMoreTokens()) {
			String statusId = st.nextToken();

			Status status = this.statusManager.getStatus(statusId);
			if (status != null) {

				for (Issue issue2 : issueList) {

					if (log.isDebugEnabled()) {
						log.debug(operator + " - test status - '" + issue2.getStatus().getId() + "' vs '" + statusId + "'");
					}

					if (issue2.getStatus().getId().equals(statusId)) {
						passesIssues++;
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug(operator + " - test status - passesIssues:" + passesIssues + " : issueToCheck:" + issueList.size());
		}

		if (operator.equals("in")) {
			return passesIssues == issueList.size();
		} else {
			// operator is -> not in
			return passesIssues == 0;
		}
	}
}
