/*
 * Builds an issue tab that lists each status change of an issue as a row and labels it with the
 * workflow transition that caused it. showPanel decides whether the tab appears, based on a
 * configuration switch, the license, project keys and group membership. getActions turns the
 * status change items that the user can see into TransitionsHelperIssueAction rows, each with the
 * time spent in the previous status, and tags each row with the workflow in force at that time. It
 * then puts a synthetic create row first and reads OS_HISTORYSTEP rows, which it pairs with the
 * status rows in time order to fill in transition names and ids. Total-time, powered-by and
 * plugin-removed rows are placed around the transition rows according to the sort order.
 */
package com.telberia.jira.plugins.extender.tabs.transitions;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsReply;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelReply;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.DataBaseConnector;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.tabs.IsPluginRemovedIssueAction;
import com.telberia.jira.plugins.extender.tabs.PoweredByHelperIssueAction;
import com.telberia.jira.plugins.extender.tabs.TotalTimeHelperIssueAction;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

/**
 * Tab panel whose collaborators are all injected through the constructor and kept final, so one
 * instance serves every request without per-request fields.
 */
public class TransitionsHelperTabPanel extends AbstractIssueTabPanel2 {
	private final ExtenderConfiguration configuration;
	private final GroupManager groupManager;
	private final StatusManager statusManager;
	private final ChangeHistoryManager changeHistoryManager;
	private final DateTimeFormatter dateTimeFormatter;
	private final AvatarService avatarService;
	private final ToolsHelper toolsHelper;
	private final TextHelper textHelper;
	private final WorkflowManager workflowManager;
	private static final Logger log = Logger.getLogger(TransitionsHelperTabPanel.class);

	public TransitionsHelperTabPanel(@JiraImport ChangeHistoryManager changeHistoryManager,
			@JiraImport StatusManager statusManager, @JiraImport AvatarService avatarService,
			@JiraImport DateTimeFormatter dateTimeFormatter, @JiraImport GroupManager groupManager,
			@JiraImport WorkflowManager workflowManager, ToolsHelper toolsHelper, TextHelper textHelper,
			ExtenderConfiguration configuration) {
		this.toolsHelper = toolsHelper;
		this.textHelper = textHelper;
		this.workflowManager = workflowManager;
		this.avatarService = avatarService;
		this.dateTimeFormatter = dateTimeFormatter;
		this.changeHistoryManager = changeHistoryManager;
		this.statusManager = statusManager;
		this.configuration = configuration;
		this.groupManager = groupManager;
	}

	/**
	 * Returns false when the switch is the string "false" or the license check fails. With a valid
	 * license and no project or group restriction, every issue shows the tab. Otherwise a project
	 * match or a group match is enough. Example: projects [ABC], groups [devs], issue in XYZ, user
	 * in devs gives true.
	 */
	public ShowPanelReply showPanel(ShowPanelRequest showPanelRequest) {
		if (configuration.getTransitionsTabConfiguration().equals("false")) {
			return ShowPanelReply.create(false);
		}
		List<String> projects = configuration.getTransitionsTabProject();
		List<String> groups = configuration.getTransitionsTabGroup();
		if (toolsHelper.isLicenseIsValid()) {
			if (projects.isEmpty() && groups.isEmpty()) {
				return ShowPanelReply.create(true);
			}
			if (!projects.isEmpty()) {
				String issueProjectKey = showPanelRequest.issue().getProjectObject().getKey();
				if (projects.contains(issueProjectKey)) {
					return ShowPanelReply.create(true);
				}
			}
			if (!groups.isEmpty()) {
				for (String group : groups) {
					if (groupManager.isUserInGroup(showPanelRequest.remoteUser(), group)) {
						return ShowPanelReply.create(true);
					}
				}
			}
		}
		return ShowPanelReply.create(false);
	}

	public GetActionsReply getActions(GetActionsRequest actionsRequest) {
		// Sort order read here decides where the extra summary rows go at the end of the method.
		String order = toolsHelper.getIssuePanelSortOrder(actionsRequest);
		Issue issue = actionsRequest.issue();
		JiraServiceContextImpl context = new JiraServiceContextImpl(actionsRequest.remoteUser(),
				new SimpleErrorCollection());
		ResourceBundle resourceBundle = context.getI18nBean().getResourceBundle();
		// These three hold the old status of the earliest status change, which is the status the
		// issue was created in; the synthetic create row uses them.
		Status firstStatusInHistory = null;
		String firstStatusStringInHistory = null;
		String firstStatusStringInHistoryName = null;
		List<TransitionsHelperIssueAction> transitionsHelperIssueActions = new ArrayList<>();
		List<IssueAction> actions = new ArrayList<>();
		// Starts at the creation time and moves to each real status change, so every row measures
		// time since the previous change.
		Timestamp startTime = issue.getCreated();
		List<ChangeHistory> allChangeHistories = changeHistoryManager.getChangeHistoriesForUser(issue,
				actionsRequest.remoteUser());
		Map<String, String> issueWorkflows = new HashMap<>();
		// Index of the first row not yet tagged with a workflow name by a workflow change item.
		int lastWorkflowChange = 0;
		// Collects a trace of every change history, written only when debug logging is on.
		StringBuilder sb = new StringBuilder();
		for (ChangeHistory changeHistory : allChangeHistories) {
			sb.append("\n  -- changeHistory:" + changeHistory.getTimePerformed() + " - "
					+ changeHistory.getAuthorDisplayName());
			List<GenericValue> changeItems = changeHistory.getChangeItems();
			for (GenericValue genericValue : changeItems) {
				// Only system (fieldtype "jira") status items become rows; other fields are
				// ignored apart from the workflow branch below.
				if (genericValue.getString("fieldtype").equals("jira")
						&& genericValue.getString("field").equals("status")) {
					sb.append("\n      -- add genericValue " + genericValue.toString());
					String oldStatusString = genericValue.getString("oldvalue");
					String newStatusString = genericValue.getString("newvalue");
					String oldString = genericValue.getString("oldstring");
					String newString = genericValue.getString("newstring");
					Status oldStatus = oldStatusString == null ? null : statusManager.getStatus(oldStatusString);
					Status newStatus = newStatusString == null ? null : statusManager.getStatus(newStatusString);
					// Still empty means this is the first status item in the history, so its old
					// values are the creation status.
					if (transitionsHelperIssueActions.isEmpty()) {
						firstStatusInHistory = oldStatus;
						firstStatusStringInHistory = oldStatusString;
						firstStatusStringInHistoryName = oldString;
					}
					long timeInStatus;
					// A change whose old and new status ids are equal gets zero duration and does
					// not move startTime. Example: created 10:00, Open to In Progress at 10:30
					// gives 1,800,000 ms and startTime becomes 10:30; the next change at 11:00
					// gives another 1,800,000 ms.
					if (oldStatusString != null && oldStatusString.equals(newStatusString)) {
						timeInStatus = 0;
					} else {
						timeInStatus = changeHistory.getTimePerformed().getTime() - startTime.getTime();
						startTime = changeHistory.getTimePerformed();
					}
					transitionsHelperIssueActions.add(getTransitionsHelperIssueAction(resourceBundle, issue,
							changeHistory, Long.valueOf(timeInStatus), oldStatus, newStatus, oldStatusString,
							newStatusString, oldString, newString));
				} else if (genericValue.getString("fieldtype").equals("jira")
						&& genericValue.getString("field").equalsIgnoreCase("workflow")) {
					// The old value and old string of a workflow change describe the workflow in
					// force before the change; only the first name seen for an id is kept.
					String workflowsId = genericValue.getString("oldvalue");
					String workflowName = genericValue.getString("oldstring");
					if (issueWorkflows.get(workflowsId) == null) {
						issueWorkflows.put(workflowsId, workflowName);
					}
					// Rows added since the previous workflow change ran under the old workflow.
					// Example: rows 0 to 2 exist at the first change, so they get the old name and
					// lastWorkflowChange becomes 3.
					for (int i = lastWorkflowChange; i < transitionsHelperIssueActions.size(); i++) {
						TransitionsHelperIssueAction transitionsHelperIssueAction = transitionsHelperIssueActions
								.get(i);
						transitionsHelperIssueAction.setWorkflowName(workflowName);
					}
					lastWorkflowChange = transitionsHelperIssueActions.size();
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug(sb.toString());
		}
		// No status history: a single row goes from "create" to the current status with zero time
		// and transition id "1".
		if (transitionsHelperIssueActions.isEmpty()) {
			transitionsHelperIssueActions.add(getTransitionsHelperIssueAction(resourceBundle, issue, null,
					Long.valueOf(0), null, issue.getStatus(), "create", issue.getStatus().getName(), "create",
					issue.getStatus().getName()));
			TransitionsHelperIssueAction transitionsHelperIssueAction = transitionsHelperIssueActions.get(0);
			transitionsHelperIssueAction.setTransitionName(toolsHelper.getI18nHelper()
					.getUnescapedText("common.words.create"));
			transitionsHelperIssueAction.setTransitionId("1");
		} else {
			// Reverse, append and reverse again puts the create row at index 0, ending in the
			// earliest recorded old status.
			Collections.reverse(transitionsHelperIssueActions);
			transitionsHelperIssueActions.add(getTransitionsHelperIssueAction(resourceBundle, issue, null,
					Long.valueOf(0), null, firstStatusInHistory, "create", firstStatusStringInHistory, "create",
					firstStatusStringInHistoryName));
			Collections.reverse(transitionsHelperIssueActions);
		}
		if (log.isDebugEnabled()) {
			log.debug("TransitionsHelperIssueActions : " + transitionsHelperIssueActions.size());
		}
		// Concatenating with "" turns the numeric workflow id into a map key. Adding the current
		// id means the map is never empty below.
		String currentIssueWorkflowId = issue.getWorkflowId() + "";
		String currentIssueWorkflowName = workflowManager.getWorkflow(issue).getName();
		if (issueWorkflows.get(currentIssueWorkflowId) == null) {
			issueWorkflows.put(currentIssueWorkflowId, currentIssueWorkflowName);
		}
		// Joins the keys with commas, e.g. "10100,10250", for the IN list. HashMap order does not
		// matter because the query sorts its result.
		StringBuilder workflowIds = new StringBuilder();
		for (String key : issueWorkflows.keySet()) {
			if (!workflowIds.toString().equals("")) {
				workflowIds.append(",");
			}
			workflowIds.append(key);
		}
		DataBaseConnector dataBaseConnector = new DataBaseConnector();
		// Selects history steps whose entry_id is in the list, leaves out action_id 0, and orders
		// them by finish_date ascending so they can be walked alongside the chronological rows.
		String query = dataBaseConnector.generateGetQueryIn(workflowIds.toString(), "OS_HISTORYSTEP",
				"entry_id,action_id,step_id,caller,start_date,finish_date", "entry_id",
				"and action_id != 0 ORDER BY finish_date ASC");
		ArrayList<Map<String, String>> osHistoryArray = new ArrayList<>();
		// A SQLException is only logged at debug level, and osHistoryArray then stays empty.
		try {
			osHistoryArray = dataBaseConnector.runQueryHashMap(query,
					"entry_id,action_id,step_id,caller,start_date,finish_date");
		} catch (SQLException ex) {
			if (log.isDebugEnabled()) {
				log.debug(ExceptionUtils.getStackTrace(ex));
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("\n\nquery: " + query);
			log.debug("\n\nworkflowIds: " + workflowIds);
			log.debug("\n\nosHistoryArray: " + osHistoryArray + "\n\n");
			log.debug("\n\ntransitionsHelperIssueActions: " + transitionsHelperIssueActions.size() + "\n\n");
		}
		// Rows not tagged by any workflow change come after the last migration, or there was no
		// migration, so they take the current workflow name.
		for (TransitionsHelperIssueAction transitionsHelperIssueAction : transitionsHelperIssueActions) {
			if (transitionsHelperIssueAction.getWorkflowName() == null) {
				transitionsHelperIssueAction.setWorkflowName(currentIssueWorkflowName);
			}
		}
		// Match the status changes against the workflow history steps to resolve the transition names
		if (!issueWorkflows.isEmpty()) {
			boolean hasNextOsHistoryEntry = !osHistoryArray.isEmpty();
			int osHistoryIndex = 0;
			Iterator<TransitionsHelperIssueAction> issueTransitionActionIterator = transitionsHelperIssueActions
					.iterator();
			// The list always holds at least the create row, so the first next() has an element.
			TransitionsHelperIssueAction currentTransitionAction = issueTransitionActionIterator.next();
			// Walks two cursors over the data: the row iterator and osHistoryIndex. Each branch
			// advances one of them, or both on a match. The loop stops when either cursor runs
			// out.
			while (hasNextOsHistoryEntry) {
				Map<String, String> osHistory = osHistoryArray.get(osHistoryIndex);
				String entryId = (osHistory.get("entry_id"));
				long actionId = Long.parseLong(osHistory.get("action_id"));
				long fromStepId = Long.parseLong(osHistory.get("step_id"));
				String endDateStr = osHistory.get("finish_date");
				Timestamp endDate = getTimestamp(endDateStr);
				String startDateStr = osHistory.get("start_date");
				Timestamp startDate = getTimestamp(startDateStr);
				if (log.isDebugEnabled()) {
					log.debug("entryId:" + entryId + " || index:" + osHistoryIndex + " -- actionId:" + actionId
							+ " || startDate:" + startDate + " || endDate:" + endDate + " || actionId:" + actionId
							+ " || getWorkflowName:" + currentTransitionAction.getWorkflowName());
					log.debug("entryId:" + entryId + " || getTimePerformed:"
							+ currentTransitionAction.getTimePerformed() + " || oldStatus:"
							+ currentTransitionAction.getOldStatus() + " || newStatus:"
							+ currentTransitionAction.getNewStatus() + " || getTimePerformed().getTime() : "
							+ currentTransitionAction.getTimePerformed().getTime());
				}
				// Rows with no old status get the localized create label and id "1", and only the
				// row cursor moves.
				if (currentTransitionAction.getOldStatus() == null
						|| currentTransitionAction.getOldStatus().toString().equalsIgnoreCase("create")) {
					currentTransitionAction.setTransitionName(toolsHelper.getI18nHelper()
							.getUnescapedText("common.words.create"));
					currentTransitionAction.setTransitionId("1");
					if (!issueTransitionActionIterator.hasNext()) {
						break;
					}
					currentTransitionAction = issueTransitionActionIterator.next();
				} else if (currentTransitionAction != null && currentTransitionAction.getOldStatus() == null) {
					if (log.isDebugEnabled()) {
						log.debug("  --  skipping action -- currentTransitionAction != null && currentTransitionAction.getOldStatus() == null");
					}
					if (!issueTransitionActionIterator.hasNext()) {
						if (log.isDebugEnabled()) {
							log.debug(" 0 BREAK IssueTransitionAndOsHistory ");
						}
						break;
					}
					currentTransitionAction = issueTransitionActionIterator.next();
				} else if (currentTransitionAction.getTimePerformed().getTime() < (endDate.getTime() - 1500)) {
					if (log.isDebugEnabled()) {
						log.debug(" getTimePerformed   :" + currentTransitionAction.getTimePerformed().getTime());
						log.debug(" startDate.getTime():" + startDate.getTime());
						log.debug(" endDate.getTime()  :" + endDate.getTime());
						log.debug(" endDate.getTime()-1500L  :" + (endDate.getTime() - 1500L));
					}
					if (log.isDebugEnabled()) {
						log.debug("  --  skipping action -- currentTransitionAction.getTimePerformed().getTime() < (endDate.getTime() - 1500L)");
					}
					if (!issueTransitionActionIterator.hasNext()) {
						if (log.isDebugEnabled()) {
							log.debug(" 1 BREAK IssueTransitionAndOsHistory ");
						}
						break;
					}
					currentTransitionAction = issueTransitionActionIterator.next();
				} else if (currentTransitionAction.getTimePerformed().getTime() > (endDate.getTime() + 30000)) {
					if (log.isDebugEnabled()) {
						log.debug(" getTimePerformed   :" + currentTransitionAction.getTimePerformed().getTime());
						log.debug(" startDate.getTime():" + startDate.getTime());
						log.debug(" endDate.getTime()  :" + endDate.getTime());
						log.debug(" endDate.getTime()+30000L  :" + (endDate.getTime() + 30000L));
					}
					if (log.isDebugEnabled()) {
						log.debug("  --  skipping action -- currentTransitionAction.getTimePerformed().getTime() > (endDate.getTime() + 30000L)");
					}
					osHistoryIndex++;
					// Ends the loop once the index passes the last history entry.
					hasNextOsHistoryEntry = osHistoryIndex <= osHistoryArray.size() - 1;
					if (log.isDebugEnabled()) {
						log.debug(" 0 osHistoryIndex:" + osHistoryIndex + " || osHistoryArray.size():"
								+ (osHistoryArray.size() - 1));
					}
				} else {
					// The workflow is looked up by the name tagged on the row; if it cannot be
					// found, the row stays unnamed.
					JiraWorkflow workflow = workflowManager.getWorkflow(currentTransitionAction.getWorkflowName());
					if (workflow == null) {
						if (log.isDebugEnabled()) {
							log.debug("  --  skipping action -- workflow == null");
						}
						if (!issueTransitionActionIterator.hasNext()) {
							break;
						}
						currentTransitionAction = issueTransitionActionIterator.next();

					} else {
						// The step linked to the row's old status must equal the history row's
						// step_id, the step the issue left. A row whose status has no linked step
						// is skipped.
						StepDescriptor linkedStep = workflow.getLinkedStep(currentTransitionAction.getOldStatus());
						if (linkedStep == null) {
							if (log.isDebugEnabled()) {
								log.debug("  --  skipping action -- linkedStep == null");
							}
							if (!issueTransitionActionIterator.hasNext()) {
								log.debug(" 2 BREAK IssueTransitionAndOsHistory ");
								break;
							}
							currentTransitionAction = issueTransitionActionIterator.next();
						} else if (linkedStep.getId() != fromStepId) {
							if (log.isDebugEnabled()) {
								log.debug("  --  skipping action -- linkedStep.getId() != fromStepId");
							}
							osHistoryIndex++;
							hasNextOsHistoryEntry = osHistoryIndex <= osHistoryArray.size() - 1;
							if (log.isDebugEnabled()) {
								log.debug(" 1 osHistoryIndex:" + osHistoryIndex + " || osHistoryArray.size():"
										+ (osHistoryArray.size() - 1));
							}
						} else {
							if (log.isDebugEnabled()) {
								log.debug("  --  check workflow actions -- ActionDescriptor");
							}
							// Searches every action of the workflow for the recorded action_id and
							// stops at the first match. If none matches, the name stays empty and
							// becomes "Unknown name" later.
							for (ActionDescriptor action : workflow.getAllActions()) {
								if (actionId == action.getId()) {
									currentTransitionAction.setTransitionName(action.getName());
									currentTransitionAction.setTransitionId(action.getId() + "");
									break;
								}
							}
							if (currentTransitionAction.getTransitionName() != null
									&& !currentTransitionAction.getTransitionName().equals("")) {
								log.debug(" SET Transition name :: " + currentTransitionAction.getTransitionName());
							} else {
								log.debug(" SET Transition name :: NOT FOUND");
							}
							if (!issueTransitionActionIterator.hasNext()) {
								if (log.isDebugEnabled()) {
									log.debug(" 3 BREAK IssueTransitionAndOsHistory ");
								}
								break;
							}
							// On a match both cursors advance, so each history entry names at most
							// one row.
							currentTransitionAction = issueTransitionActionIterator.next();
							osHistoryIndex++;
							if (log.isDebugEnabled()) {
								log.debug(" 2 osHistoryIndex:" + osHistoryIndex + " || osHistoryArray.size():"
										+ (osHistoryArray.size() - 1));
							}
							hasNextOsHistoryEntry = osHistoryIndex <= osHistoryArray.size() - 1;
						}
					}
				}
			}
		}
		// Rows still without a name get "Unknown name" and id "unknown" before being copied into
		// the reply list.
		for (TransitionsHelperIssueAction transitionsHelperIssueAction : transitionsHelperIssueActions) {
			if (transitionsHelperIssueAction.getTransitionName() == null
					|| transitionsHelperIssueAction.getTransitionName().equals("")) {
				transitionsHelperIssueAction.setTransitionName("Unknown name");
				transitionsHelperIssueAction.setTransitionId("unknown");
			}
			actions.add(transitionsHelperIssueAction);
		}
		// The powered-by row is added unless this property is exactly "false"; a missing property
		// counts as enabled.
		String watermark = ComponentAccessor.getApplicationProperties()
				.getText("com.telberia.jira.plugins.extender.export.watermark");
		// For FROM_OLDEST, powered-by goes at the end of the list and total-time is put at index 0
		// through reverse, append, reverse. Otherwise total-time goes at the end and powered-by at
		// index 0.
		if (order.equalsIgnoreCase("FROM_OLDEST")) {
			if (watermark == null || !watermark.equals("false")) {
				actions.add(new PoweredByHelperIssueAction(descriptor()));
			}
			Collections.reverse(actions);
			actions.add(new TotalTimeHelperIssueAction(descriptor()));
			Collections.reverse(actions);
		} else {
			actions.add(new TotalTimeHelperIssueAction(descriptor()));
			if (watermark == null || !watermark.equals("false")) {
				Collections.reverse(actions);
				actions.add(new PoweredByHelperIssueAction(descriptor()));
				Collections.reverse(actions);
			}
		}
		// The plugin-removed row is added only while isPluginRemoved is false: first in the list
		// for FROM_OLDEST, last otherwise.
		if (!toolsHelper.isPluginRemoved()) {
			if (order.equalsIgnoreCase("FROM_OLDEST")) {
				Collections.reverse(actions);
				actions.add(new IsPluginRemovedIssueAction(descriptor()));
				Collections.reverse(actions);
			} else
				actions.add(new IsPluginRemovedIssueAction(descriptor()));
		}
		return GetActionsReply.create(actions);
	}

	/**
	 * Builds a row with the panel's shared collaborators and descriptor, so callers pass only the
	 * per-change values.
	 */
	private TransitionsHelperIssueAction getTransitionsHelperIssueAction(ResourceBundle resourceBundle, Issue issue,
			ChangeHistory changeHistory, Long timeInStatus, Status oldStatus, Status newStatus, String oldStatusString,
			String newStatusString, String oldString, String newString) {
		return new TransitionsHelperIssueAction(toolsHelper, textHelper, descriptor(), resourceBundle, issue,
				avatarService, dateTimeFormatter, changeHistory, timeInStatus, oldStatus, newStatus, oldStatusString,
				newStatusString, oldString, newString);
	}

	/**
	 * Parses a database timestamp with the "yyyy-MM-dd HH:mm:ss" pattern in the JVM default time
	 * zone. DateFormat.parse(String) needs only a matching prefix, so trailing fractional seconds
	 * are ignored. Any failure, including null input, is logged at debug level and returns null. A
	 * new formatter is made per call, so no formatter is shared between threads.
	 */
	private Timestamp getTimestamp(String date) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date parsedDate = dateFormat.parse(date);
			return new java.sql.Timestamp(parsedDate.getTime());
		} catch (Exception ex) {
			if (log.isDebugEnabled()) {
				log.debug("TransitionsHelperTabPanel - getTimestamp:exception " + ex.getMessage());
				log.debug(ExceptionUtils.getStackTrace(ex));
			}
			return null;
		}
	}

}
