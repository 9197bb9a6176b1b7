/*
 * Workflow condition that decides from an issue's status change history whether the issue was
 * previously in a configured status. The target status is looked up by id and then matched, by
 * name or translated name, against the from and to strings recorded in the history. The mostRecent
 * argument picks the mode: "yes" checks only the status left in the latest change. "lastBefore"
 * also looks past a latest change that kept the status unchanged. Any other value passes if the
 * issue ever left the target status.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class PreviousIssueStatus extends AbstractJiraCondition {
	private static final Logger log = Logger.getLogger(PreviousIssueStatus.class);
	private final ToolsHelper toolsHelper;
	private final ChangeHistoryManager changeHistoryManager;
	private final StatusManager statusManager;

	public PreviousIssueStatus(ToolsHelper toolsHelper, @JiraImport StatusManager statusManager, @JiraImport ChangeHistoryManager changeHistoryManager) {
		this.toolsHelper = toolsHelper;
		this.changeHistoryManager = changeHistoryManager;
		this.statusManager = statusManager;
	}

	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
		MutableIssue issue = (MutableIssue) transientVars.get("issue");
		// The comparisons below work on the from and to strings of change items, so the name and
		// its translation are taken from the resolved status.
		Status status = this.statusManager.getStatus(args.get("selectedStatus").toString());
		String statusName = status.getName();
		String statusNameTranslation = status.getNameTranslation();

		String mostRecent = (String) args.get("mostRecent");

		if (log.isDebugEnabled()) {
			log.debug("statusName:" + statusName);
			log.debug("statusNameTranslation:" + statusNameTranslation);
		}

		if (!this.toolsHelper.isLicenseIsValid()) {
			return false;
		}

		List<ChangeItemBean> statusHistory = this.changeHistoryManager.getChangeItemsForField(issue, "status");

		// An issue whose status never changed has no earlier status, so it fails in every mode.
		if (statusHistory.isEmpty())
			return false;

		if (log.isDebugEnabled()) {
			log.debug(" - mostRecent status:" + mostRecent);
		}

		// "yes" must match exactly, while "lastBefore" is accepted in any letter case.
		if ((mostRecent.equals("yes")) || (mostRecent.equalsIgnoreCase("lastBefore"))) {

			// newest change first
			Collections.reverse(statusHistory);

			if (log.isDebugEnabled()) {
				log.debug(" 1 - last history status:" + ((ChangeItemBean) statusHistory.get(0)).getToString());
			}

			// After the reverse, this is the status the issue left in its latest change, that is,
			// the status just before the current one.
			String currentStatusName = ((ChangeItemBean) statusHistory.get(0)).getFromString();

			if (equalsStatusName(currentStatusName, statusName, statusNameTranslation)) {
				if (log.isDebugEnabled()) {
					log.debug(" 2 - last status in history:" + currentStatusName);
				}
				return true;
			}

			if (mostRecent.equalsIgnoreCase("lastBefore")) {
				// Example: history A to B, then B to B, is reversed to [B to B, A to B], which
				// gives currentStatusName B. The B to B item is skipped, and A to B has to string
				// B, so the result is whether A is the selected status. With history A to B, then
				// B to C, the first item has to string C rather than B, so the condition fails.
				for (Iterator<ChangeItemBean> iterator = statusHistory.iterator(); iterator.hasNext();) {
					ChangeItemBean changeItemBean = (ChangeItemBean) iterator.next();

					if (log.isDebugEnabled()) {
						log.debug(" 3 - last history status From :" + changeItemBean.getFromString());
						log.debug(" 3 - last history status To   :" + changeItemBean.getToString());
					}

					// Changes that leave the status unchanged reveal no earlier status and are
					// passed over.
					if (changeItemBean.getFromString().equals(changeItemBean.getToString())) {
						if (log.isDebugEnabled()) {
							log.debug(" 4 - skip status = lastStatusName:" + changeItemBean.getToString());
						}
						continue;
					}

					if (log.isDebugEnabled()) {
						log.debug(" 4 - validate status = lastStatusName From: " + changeItemBean.getFromString());
						log.debug(" 4 - validate status = lastStatusName To  : " + changeItemBean.getToString());
					}

					if (changeItemBean.getToString().equals(currentStatusName)) {
						if (log.isDebugEnabled()) {
							log.debug(" 6 - validate status = equalsStatusName: " + equalsStatusName(changeItemBean.getToString(), statusName, statusNameTranslation));
						}
						return equalsStatusName(changeItemBean.getFromString(), statusName, statusNameTranslation);
					}
					else {
						if (log.isDebugEnabled()) {
							log.debug(" 5 - validate status = changeItemBean.getToString(): " + changeItemBean.getToString());
							log.debug(" 5 - validate status = currentStatusName           : " + currentStatusName);
						}
						// Only the first item that is not skipped is examined; if it does not lead
						// into currentStatusName, the search stops with false.
						return false;
					}
				}
			} else {
				return false;
			}
		} else {
			// Order does not matter in this mode: any change whose from string matches passes,
			// however long ago it happened.
			for (Iterator<ChangeItemBean> iterator = statusHistory.iterator(); iterator.hasNext();) {
				ChangeItemBean changeItemBean = (ChangeItemBean) iterator.next();
				String historyStatusName = changeItemBean.getFromString();

				if (log.isDebugEnabled()) {
					log.debug(" - 5 history status:" + historyStatusName);
				}

				if (equalsStatusName(historyStatusName, statusName, statusNameTranslation)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean equalsStatusName(String historyStatusName, String statusName, String statusNameTranslation) {
		if (log.isDebugEnabled()) {
			log.debug(" - - historyStatusName: " + historyStatusName);
			log.debug(" - - statusName: " + statusName);
			log.debug(" - - statusNameTranslation: " + statusNameTranslation);
		}

		// Compared case-insensitively against both the default and the translated name, so a
		// history string recorded in either form matches.
		if ((historyStatusName.equalsIgnoreCase(statusName)) || (historyStatusName.equalsIgnoreCase(statusNameTranslation))) {
			return true;
		}
		return false;
	}
}
