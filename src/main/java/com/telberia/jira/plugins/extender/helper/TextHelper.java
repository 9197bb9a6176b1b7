/*
 * Builds HTML fragments and display text for Jira administration views: a three-column transition
 * diagram (origin steps, transition, destination), status lozenges, wiki markup rendered to HTML,
 * readable labels for permission, notification and issue-security entries stored as "type@@value"
 * strings, and dates formatted for the logged-in user. The diagram method uses the private badge
 * wrapper, which uses the public status-badge method. The label methods resolve ids through the
 * project role manager, the custom field manager and ToolsHelper. All Jira managers are fetched
 * once in the constructor and shared by every call.
 */
package com.telberia.jira.plugins.extender.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowActionsBean;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.Date;

import javax.inject.Named;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Registered under the bean name textHelper and exported as a service typed by its own class, so
 * other components can have it injected.
 */
@ExportAsService({TextHelper.class})
@Named("textHelper")
public class TextHelper {
	private static final Logger log = Logger.getLogger(TextHelper.class);
	// Help-icon span returned in place of a lozenge whenever a status is null.
	private static final String EMPTY_STATUS = "<span class=\"aui-icon aui-icon-small aui-iconfont-help jira-issue-status-render-error\" title=\"No issue status information was provided\"></span>";
	// Neutral lozenge reading ALL. In add-function mode it stands for every origin step of a
	// global action, or for a destination step id of -1.
	private static final String ALL_STATUS = "<span class=\"jira-issue-status-lozenge aui-lozenge aui-lozenge-complete workflow-transition-step\" style=\"max-width: 100%; \">&nbsp;ALL&nbsp;</span>";

	private final ToolsHelper toolsHelper;
	private final WorkflowFunctionHelper workflowFunctionHelper;
	private final ProjectRoleManager projectRoleManager;
	private final CustomFieldManager customFieldManager;
	private final DateTimeFormatter dateTimeFormatter;
	private final RendererManager rendererManager;

	// The two helpers come from injection. The four Jira managers are looked up once through
	// ComponentAccessor and reused by every method.
	public TextHelper(ToolsHelper toolsHelper, WorkflowFunctionHelper workflowFunctionHelper) {
		this.toolsHelper = toolsHelper;
		this.workflowFunctionHelper = workflowFunctionHelper;
		this.projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
		this.customFieldManager = ComponentAccessor.getCustomFieldManager();
		this.dateTimeFormatter = ComponentAccessor.getComponent(DateTimeFormatter.class);
		this.rendererManager = ComponentAccessor.getRendererManager();
	}

	public String getEmptyStatusString() {
		return EMPTY_STATUS;
	}

	// Plain documentation view: no workflow header, no preview icons, no transition id and no ALL
	// lozenges.
	public String getDocumentationTransitionView(JiraWorkflow jiraWorkflow, ActionDescriptor actionDescriptor, boolean isInitialAction) {
		return getDocumentationTransitionView(jiraWorkflow, actionDescriptor, isInitialAction, false);
	}

	// Builds the HTML by plain string concatenation. The order is header (add-function only),
	// origin column, centre lozenge with the escaped transition name, destination column, then the
	// closing tags. The result is returned as one string.
	public String getDocumentationTransitionView(JiraWorkflow jiraWorkflow, ActionDescriptor actionDescriptor, boolean isInitialAction, boolean isAddFunction) {
		// Resolved first because both the debug output and the destination column use it. When it
		// is -1 the code picks no single target: it shows ALL or repeats the origin steps as
		// loops.
		int destinationStep = this.workflowFunctionHelper.getDestinationStepId(actionDescriptor);
		// Builds the log strings only when debug is on, which saves an extra walk over the origin
		// steps.
		if (log.isDebugEnabled()) {
			log.debug("action: " + actionDescriptor.getName());
			log.debug("isInitialAction:  " + jiraWorkflow.isInitialAction(actionDescriptor));
			log.debug("isGlobalAction:   " + jiraWorkflow.isGlobalAction(actionDescriptor));
			log.debug("isOrdinaryAction: " + jiraWorkflow.isOrdinaryAction(actionDescriptor));
			log.debug("isCommonAction:   " + jiraWorkflow.isCommonAction(actionDescriptor));
			log.debug("in:");

			for (StepDescriptor stepDescriptor : jiraWorkflow.getStepsForTransition(actionDescriptor)) {
				log.debug("  getActions: " + stepDescriptor.getActions());
				log.debug("  getCommonActions: " + stepDescriptor.getCommonActions());
				log.debug("  linkedStatus: " + jiraWorkflow.getLinkedStatus(stepDescriptor));
			}

			log.debug("outStep: " + destinationStep);
		}

		// Start

		String transitionView = "<div class=\"workflow-browser\">";

		// The header row is added only in add-function mode and shows the escaped workflow name.
		if (isAddFunction)
			transitionView += "<div style=\"text-align: center; margin-top: -20px; margin-bottom: -10px;\"><ol>" +
					"<li><span class=\"workflow-transition-lozenge\" style=\"font-size: 15px;\">Workflow: <span style=\"font-weight: initial;\">" + StringEscapeUtils.escapeHtml(jiraWorkflow.getName()) + "</span></span></li>" +
					"</ol></div>";

		// Origin steps (Left)

		transitionView += ""
				+ "<div class=\"workflow-browser-items\">"
				+ "<div id=\"orig_steps\" class=\"workflow-current-origin\"><ol>";

		// Checked in order, and the initial flag wins. For example, a global action with
		// isAddFunction false skips the ALL branch and lists its steps from getStepsForTransition.
		if (isInitialAction) {
			transitionView += ""
					+ "<li>"
					+ "<span class=\"workflow-transition-initial\"></span>"
					+ "</li>";
		} else if (isAddFunction && jiraWorkflow.isGlobalAction(actionDescriptor)) {
			transitionView += ""
					+ "<li>"
					+ "<a class=\"workflow-transition-step\">"
					+ ALL_STATUS
					+ "</a>"
					+ "</li>";
		} else {
			// One badge per origin step. isDestination false means no arrow, and isLoop false
			// keeps the category colour.
			for (StepDescriptor stepDescriptor : jiraWorkflow.getStepsForTransition(actionDescriptor)) {
				transitionView += getDocumentationViewStatusBadge(false, jiraWorkflow.getLinkedStatus(stepDescriptor), false);
			}
		}

		// Start empty so the centre lozenge gets no icons outside add-function mode. screenHtml
		// also stays empty when no screen is found.
		String screenHtml = "", transitionHtml = "", documentationHtml = "";

		if (isAddFunction) {
			// Preview and documentation icons carry the ids extShowDiagram and
			// extGenerateDocumentation. Their data attributes are left empty here.
			transitionHtml = "&nbsp;<span class=\"aui-icon aui-icon-small aui-iconfont-search\" id=\"extShowDiagram\" style=\"color: #0065ff; cursor: pointer; top: 1px;\" title=\"Transition preview\" data-id=\"\" data-type=\"\"></span>";
			documentationHtml = "&nbsp;&nbsp;&nbsp;<span class=\"aui-icon aui-icon-small ext-iconfont-document\" id=\"extGenerateDocumentation\" style=\"color: #0065ff;cursor: pointer; top: 1px;\" title=\"Show transition documentation in a new tab\"></span>";

			// Any exception from the screen lookup is caught and only logged at debug level. The
			// diagram still renders, just without a screen icon.
			try {
				WorkflowActionsBean workflowActionsBean = new WorkflowActionsBean();
				FieldScreen fieldScreen = workflowActionsBean.getFieldScreenForView(actionDescriptor);
				// A null screen adds no icon. Otherwise the screen id goes into the data-id
				// attribute.
				if (fieldScreen != null) {
					screenHtml = "&nbsp;<span id=\"extShowScreen\" data-id=\"" + fieldScreen.getId() + "\" class=\"aui-icon aui-icon-small aui-iconfont-admin-jira-screens\" style=\"color: #0065ff; cursor: pointer; top: 1px;\" title=\"Screen preview\">Icon</span>";
				}
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("Field screen for step '" + actionDescriptor.getId() + "' not exits");
				}
			}
		}

		// Transition (Center)

		transitionView += "</ol></div>"
				+ "<div class=\"workflow-current-context\" id=\"extender-workflow-current-contex\"><ol><li>"
				+ "<span class=\"workflow-transition-lozenge\" id=\"extender-workflow-transition-lozenge\">"
				+ StringEscapeUtils.escapeHtml(actionDescriptor.getName())
				+ (isAddFunction ? "&nbsp;(Id:&nbsp;" + actionDescriptor.getId() + ")" + transitionHtml
				+ screenHtml + documentationHtml : "") + "</span></li></ol></div>";

		// Destination

		transitionView += "<div id=\"dest_steps\" class=\"workflow-current-destination\"><ol>";

		// Destination column. The -1 case shows ALL behind an arrow in add-function mode, and
		// otherwise lists the origin steps again.
		if (destinationStep == -1) {
			if (isAddFunction) {
				transitionView += "" +
						"<li>" +
						"<span class=\"workflow-transition-step\"><span style=\"color: #ccc; position: absolute; left: -10px;\">&#10148;</span><a class=\"workflow-transition-step\">" +
						ALL_STATUS +
						"</a></span></li>";
			} else {
				// Origin steps repeated as destinations get isLoop true, so their badges use the
				// neutral complete lozenge classes instead of the category colour.
				for (StepDescriptor stepDescriptor : jiraWorkflow.getStepsForTransition(actionDescriptor)) {
					transitionView += getDocumentationViewStatusBadge(true, jiraWorkflow.getLinkedStatus(stepDescriptor), true);
				}
			}
		} else {
			// The step is looked up by id and its status id is read from the jira.status.id meta
			// attribute. The + "" converts that value to a String, so a missing attribute arrives
			// as the text "null".
			StepDescriptor stepDescriptor = this.workflowFunctionHelper.getStepDescriptor(jiraWorkflow, destinationStep);
			transitionView += getDocumentationViewStatusBadge(true, this.workflowFunctionHelper.getStatus(stepDescriptor.getMetaAttributes().get("jira.status.id") + ""), false);
		}

		// Finish

		transitionView += "</ol>"
				+ "            </div>"
				+ "        </div>"
				+ "</div>";

		// The three closing divs shut the destination column, the items wrapper and the outer
		// workflow-browser div, in that order.
		return transitionView;
	}


	// Wraps a badge in a list item. Destination badges are also wrapped in a span with a grey
	// arrow placed 10px left of the lozenge.
	private String getDocumentationViewStatusBadge(boolean isDestination, Status status, boolean isLoop) {
		return "<li>" +
				(isDestination ? "<span class=\"workflow-transition-step\"><span style=\"color: #ccc; position: absolute; left: -10px;\">&#10148;</span>" : "") +
				"<a class=\"workflow-transition-step\">" +
				getDocumentationStatusBadge(status, isLoop) +
				"</a>" +
				(isDestination ? "</span>" : "") +
				"</li>";

	}

	// Same badge with no extra inline CSS.
	public String getDocumentationStatusBadge(Status status, boolean isLoop) {
		return getDocumentationStatusBadge(status, isLoop, "");
	}

	// A null status yields the help icon. Otherwise the lozenge class list comes from the status
	// category colour, and the status name is HTML-escaped.
	public String getDocumentationStatusBadge(Status status, boolean isLoop, String cssStyle) {
		if (status == null) {
			return getEmptyStatusString();
		}

		// The colour name is lowercased into the first class. For example, a category colour
		// "Green" gives jira-issue-status-lozenge-green.
		String classStyle = "jira-issue-status-lozenge-" + status.getStatusCategory().getColorName().toLowerCase() + " jira-issue-status-lozenge aui-lozenge jira-issue-status-lozenge-indeterminate jira-issue-status-lozenge-max-width-medium";

		// Loop badges replace the whole class list rather than adding to it, so no category colour
		// is applied.
		if (isLoop) {
			classStyle = "jira-issue-status-lozenge aui-lozenge aui-lozenge-complete workflow-transition-step";
		}

		// cssStyle is appended after max-width: 100%; exactly as given, so later declarations in
		// it take effect after that one.
		return "<span class=\"" + classStyle + "\" style=\"max-width: 100%; " + cssStyle + "\">" + StringEscapeUtils.escapeHtml(status.getName()) + "</span>";
	}


	// Callers must pass a non-null status: its translated name is read here before the overload's
	// null check runs. The translated name is escaped once and then shown as is.
	public String getStatusHtmlBadge(Status status) {
		return getStatusHtmlBadge(status, StringEscapeUtils.escapeHtml(status.getNameTranslation()), false);
	}

	// statusName must be non-null because equals is called on it. When status is null, statusName
	// is escaped and shown in a neutral lozenge. Otherwise it is inserted unchanged, and an empty
	// string falls back to the escaped status name.
	public String getStatusHtmlBadge(Status status, String statusName, boolean fullWidth) {
		if (status == null) {
			return "<span " + "class=\"jira-issue-status-lozenge aui-lozenge aui-lozenge-complete workflow-transition-step\" style=\"max-width: 100%; \" title=\"No issue status information was provided\">" +
					StringEscapeUtils.escapeHtml(statusName) + "</span>";
		}

		String classStyle = "jira-issue-status-lozenge-" + status.getStatusCategory().getColorName().toLowerCase() + " jira-issue-status-lozenge aui-lozenge jira-issue-status-lozenge-indeterminate jira-issue-status-lozenge-max-width-medium";
		// The tooltip markup sits inside double-quoted attributes, so its own class quotes are
		// written as &quot;. Name and description are escaped twice. For example, a<b becomes
		// a&lt;b, then a&amp;lt;b. After the browser decodes the attribute once, the value is
		// a&lt;b, still escaped for the tooltip's own markup. A null description leaves the
		// description span empty.
		String tooltip = "<span class=&quot;jira-issue-status-tooltip-title&quot;>" + StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeHtml(status.getName().replaceAll("\"", "&quot;"))) + "</span><br><span class=&quot;jira-issue-status-tooltip-desc&quot;>" + (status.getDescription() != null ? StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeHtml(status.getDescription().replaceAll("\"", "&quot;"))) : "") + "</span>";

		// The same tooltip string fills both data-tooltip and title. fullWidth adds an inline
		// max-width of 100%.
		return "<span " + "class=\"" + classStyle + "\"" + " data-tooltip=\"" + tooltip + "\" title=\"" + tooltip + "\" " + (fullWidth ? "style=\"max-width: 100%;\"" : "") + ">" + (statusName.equals("") ? StringEscapeUtils.escapeHtml(status.getName()) : statusName) + "</span>";
	}

	// Renders without an issue context.
	public String convertWikiMarkupToHtml(String wikiMarkup) {
		return this.convertWikiMarkupToHtml(wikiMarkup, null);
	}

	// Uses the renderer registered as atlassian-wiki-renderer. A non-null issue is wrapped in an
	// IssueRenderContext so rendering can refer to that issue. Otherwise a null context is passed.
	public String convertWikiMarkupToHtml(String wikiMarkup, Issue issue) {
		IssueRenderContext issueRenderContext = null;

		JiraRendererPlugin wikiRenderer = rendererManager.getRendererForType("atlassian-wiki-renderer");

		if (issue != null) {
			issueRenderContext = new IssueRenderContext(issue);

			if (log.isDebugEnabled()) {
				log.debug("convertWikiMarkupToHtml issue : " + (issue == null ? "null" : issue.getKey()));
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("convertWikiMarkupToHtml wikiMarkup : " + wikiMarkup);
		}

		// Both the raw markup and the rendered result are logged at debug level, so debug logs can
		// contain full field content.
		String bodyAfterRenderer = wikiRenderer.render(wikiMarkup, issueRenderContext);

		if (log.isDebugEnabled()) {
			log.debug("convertWikiMarkupToHtml bodyAfterRenderer : " + bodyAfterRenderer);
		}

		return bodyAfterRenderer;
	}

	// Same label without ids or usernames.
	public String getPropertyPermissionText(String actor) {
		return this.getPropertyPermissionText(actor, false);
	}

	/**
	 * Property permission text
	 *
	 * @param actor     Text
	 * @param showElementId Id in text ?
	 * @return Converted text
	 */
	public String getPropertyPermissionText(String actor, boolean showElementId) {
		// The input has the form type@@value. For example, projectrole@@10002 becomes Project
		// Role: followed by the role name. Java's split drops trailing empty parts, so user@@
		// yields one element and takes the short branch, giving user. An empty input yields one
		// empty element and returns an empty string.
		String[] text = actor.split("@@");
		String endText = "";

		// Analyze
		if (text.length > 1) {
			endText = text[0];

			// The value must be numeric, or parseLong throws NumberFormatException. An unknown
			// role id is shown escaped in place of the name.
			if (endText.equalsIgnoreCase("projectrole")) {
				long projectRoleId = Long.parseLong(text[1]);
				endText = "Project Role";

				if (projectRoleManager.getProjectRole(projectRoleId) != null) {
					endText += ": " + StringEscapeUtils.escapeHtml(projectRoleManager.getProjectRole(projectRoleId).getName());

					if (showElementId) {
						endText += " " + getIdSpan("(Id: " + projectRoleManager.getProjectRole(projectRoleId).getId() + ")");
					}
				} else {
					endText += ": " + StringEscapeUtils.escapeHtml(text[1]);
				}
			} else if (endText.equalsIgnoreCase("groupCF")) {
				endText = "Group Custom Field Value";

				// The value is a custom field id string. With showElementId the id is shown
				// without its prefix, so customfield_10100 appears as (Id: 10100).
				if (customFieldManager.getCustomFieldObject(text[1]) != null) {
					endText += ": " + StringEscapeUtils.escapeHtml(customFieldManager.getCustomFieldObject(text[1]).getFieldName());

					if (showElementId) {
						endText += " " + getIdSpan("(Id: " + StringEscapeUtils.escapeHtml(customFieldManager.getCustomFieldObject(text[1]).getId().replaceAll("customfield_", "")) + ")");
					}
				} else {
					endText += ": " + StringEscapeUtils.escapeHtml(text[1]);
				}
			} else if (endText.equalsIgnoreCase("userCF")) {
				endText = "User Custom Field Value";

				if (customFieldManager.getCustomFieldObject(text[1]) != null) {
					endText += ": " + StringEscapeUtils.escapeHtml(customFieldManager.getCustomFieldObject(text[1]).getFieldName());

					if (showElementId) {
						endText += " " + getIdSpan("(Id: " + StringEscapeUtils.escapeHtml(customFieldManager.getCustomFieldObject(text[1]).getId().replaceAll("customfield_", "")) + ")");
					}
				} else {
					endText += ": " + StringEscapeUtils.escapeHtml(text[1]);
				}
			} else if (endText.equalsIgnoreCase("user")) {
				endText = "Single User";
				// The user is resolved by key. Inactive users are wrapped in del tags, and
				// showElementId appends the username. An unknown key is shown with any "Dropdown"
				// text removed.
				if (toolsHelper.getUserByKey(text[1]) != null) {
					ApplicationUser applicationUser = toolsHelper.getUserByKey(text[1]);
					endText += ": " + (!applicationUser.isActive() ? "<del>" : "");
					endText += StringEscapeUtils.escapeHtml(applicationUser.getDisplayName());

					if (showElementId) {
						endText += " (" + toolsHelper.getUserByKey(text[1]).getName() + ")";
					}

					endText += (!applicationUser.isActive() ? "</del>" : "");
				} else {
					endText += ": " + StringEscapeUtils.escapeHtml(text[1].replaceAll("Dropdown", ""));
				}
			} else if (endText.equalsIgnoreCase("applicationRole")) {
				// Service desk names depend on the installed plugin version. For example, 4.13.2
				// gives Jira Service Desk, while 4.14.0 and 5.0.0 give Jira Service Management.
				// Any value other than the service desk or software keys maps to Jira Core.
				String appName = text[1];

				if (appName.equalsIgnoreCase("jira-servicedesk")) {
					if (toolsHelper.isPluginEnabled("com.atlassian.servicedesk")) {

						String version = toolsHelper.getPluginVersion("com.atlassian.servicedesk");
						String[] versions = version.split("\\.");

						if (Integer.parseInt(versions[0]) >= 4 && !(Integer.parseInt(versions[0]) == 4 && Integer.parseInt(versions[1]) <= 13)) {
							appName = "Jira Service Management";
						} else {
							appName = "Jira Service Desk";
						}
					} else {
						appName = "Jira Service Desk/Management (not installed)";
					}
				} else if (appName.equalsIgnoreCase("jira-software")) {
					appName = "Jira Software";
				} else {
					appName = "Jira Core";
				}

				endText = "Application Access: " + appName;

			} else if (endText.equalsIgnoreCase("group")) {
				// Group names are only escaped. The final step leaves their underscores intact.
				endText = "Group: " + StringEscapeUtils.escapeHtml(text[1]);
			} else {
				// Unrecognised types keep their raw type text as the label, followed by the
				// escaped value.
				endText += ": " + StringEscapeUtils.escapeHtml(text[1]);
			}
		} else {
			// Short text without ID
			if (text[0].equals("group")) {
				// Short forms are matched case-sensitively, unlike the equalsIgnoreCase checks in
				// the long form. Unmatched text is returned as is, apart from the underscore step.
				endText = "Group: Anyone on the web";
			} else if (text[0].equals("applicationRole")) {
				endText = "Application Access: Any logged in user";
			} else if (text[0].equals("lead")) {
				endText = "Project Lead";
			} else if (text[0].equals("reporter")) {
				endText = "Reporter";
			} else if (text[0].equals("assignee")) {
				endText = "Current Assignee";
			} else if (text[0].equals("sd.customer.portal.only")) {
				endText = "Service Project Customer - Portal Access";
			} else {
				endText = text[0];
			}
		}

		// Formatting text
		if (!endText.startsWith("Group: ") && !endText.startsWith("Group Custom Field Value: ")) {
			// Underscores become spaces in every label except group outputs. For example, a short
			// value some_type becomes some type, while Group: jira_users is left unchanged.
			endText = endText.replaceAll("_", " ");
		}

		return endText;
	}

	/**
	 * NotificationEntry property text
	 *
	 * @param notification property text
	 * @return new text
	 */
	public String getNotificationPropertyText(String notification) {
		// Same label without ids or usernames.
		return this.getNotificationPropertyText(notification, false);
	}

	/**
	 * NotificationEntry property text
	 *
	 * @param notification property text
	 * @param showElementId    Id in text
	 * @return new text
	 */
	public String getNotificationPropertyText(String notification, boolean showElementId) {
		// Labels keep the raw type text, with the value in bold. For example, Project_Role@@10002
		// first becomes Project_Role (<b>Dev</b>), and the formatting step at the end turns it
		// into Project Role (<b>Dev</b>).
		String[] text = notification.split("@@");
		String endText = "";

		// Analyze
		if (text.length > 1) {
			endText = text[0];
			// The group name has any "Dropdown" text removed before escaping.
			if (endText.equalsIgnoreCase("Group_Dropdown")) {
				endText += " (<b>" + StringEscapeUtils.escapeHtml(text[1].replaceAll("Dropdown", "")) + "</b>)";
			} else if (endText.equalsIgnoreCase("Project_Role")) {
				// The value must be numeric, or parseLong throws. An unknown role id is shown
				// escaped in bold.
				long projectRoleId = Long.parseLong(text[1]);

				if (projectRoleManager.getProjectRole(projectRoleId) != null) {
					endText += " (<b>" + StringEscapeUtils.escapeHtml(projectRoleManager.getProjectRole(projectRoleId).getName()) + "</b>)";

					if (showElementId) {
						endText += " " + getIdSpan("(Id: " + projectRoleManager.getProjectRole(projectRoleId).getId() + ")");
					}
				} else {
					endText += " (<b>" + StringEscapeUtils.escapeHtml(text[1]) + "</b>)";
				}
			} else if (endText.equalsIgnoreCase("User_Custom_Field_Value") || endText.equalsIgnoreCase("Group_Custom_Field_Value")) {
				if (customFieldManager.getCustomFieldObject(text[1]) != null) {
					endText += " (<b>" + StringEscapeUtils.escapeHtml(customFieldManager.getCustomFieldObject(text[1]).getFieldName()) + "</b>)";

					if (showElementId) {
						endText += " " + getIdSpan("(Id: " + StringEscapeUtils.escapeHtml(customFieldManager.getCustomFieldObject(text[1]).getId().replaceAll("customfield_", "")) + ")");
					}
				} else {
					endText += " (<b>" + StringEscapeUtils.escapeHtml(text[1]) + "</b>)";
				}
			} else if (endText.equalsIgnoreCase("Single_User")) {
				// Inactive users are struck through with del tags, and showElementId adds the
				// username after the bold display name.
				if (toolsHelper.getUserByKey(text[1]) != null) {
					ApplicationUser applicationUser = toolsHelper.getUserByKey(text[1]);
					endText += " " + (!applicationUser.isActive() ? "<del>" : "");
					endText += "(<b>" + StringEscapeUtils.escapeHtml(toolsHelper.getUserByKey(text[1]).getDisplayName()) + "</b>)";

					if (showElementId) {
						endText += " (" + toolsHelper.getUserByKey(text[1]).getName() + ")";
					}

					endText += (!applicationUser.isActive() ? "</del>" : "");
				} else {
					endText += " (<b>" + StringEscapeUtils.escapeHtml(text[1].replaceAll("Dropdown", "")) + "</b>)";
				}
			} else {
				endText += " (<b>" + StringEscapeUtils.escapeHtml(text[1]) + "</b>)";
			}
		} else {
			endText = text[0];
			// Short text
			if (endText.equalsIgnoreCase("Remote_User")) {
				endText = "Current User";
			} else if (endText.equalsIgnoreCase("Current_Reporter")) {
				endText = "Reporter";
			}
		}

		// Formatting text
		if (endText.startsWith("Group_Dropdown") || endText.contains("_Custom_Field_Value")) {
			endText = endText.replaceAll("_Dropdown", "").replaceAll("_Custom_Field_Value", " Custom Field Value");
		} else {
			endText = endText.replaceAll("_", " ");
		}

		return endText;
	}

	/**
	 * IssueSecurity property text
	 *
	 * @param actor property text
	 * @return new text
	 */
	public String getIssueSecurityPropertyText(String actor) {
		// Same label without ids or usernames.
		return this.getIssueSecurityPropertyText(actor, false);
	}

	/**
	 * IssueSecurity property text
	 *
	 * @param actor     property text
	 * @param showElementId Id in text
	 * @return new text
	 */
	public String getIssueSecurityPropertyText(String actor, boolean showElementId) {
		// Uses the same type@@value form as the permission labels, but places values in bold
		// parentheses.
		String[] text = actor.split("@@");
		String endText = "";
		if (text.length > 1) {
			endText = text[0];
			// Prefix checks run before the exact-type checks. So applicationRole@@null means any
			// logged-in user, and lead, reporter, assignee and portal types ignore their value
			// entirely.
			if (text[0].startsWith("applicationRole") && text[1].equals("null")) {
				endText = "Application Access (<b>Any logged in user</b>)";
			} else if (text[0].startsWith("lead")) {
				endText = "Project Lead";
			} else if (text[0].startsWith("reporter")) {
				endText = "Reporter";
			} else if (text[0].startsWith("assignee")) {
				endText = "Current Assignee";
			} else if (text[0].startsWith("sd.customer.portal.only")) {
				endText = "Service Project Customer - Portal Access";
			} else if (endText.equalsIgnoreCase("projectrole")) {
				// The value must be numeric, or parseLong throws. An unknown role id is shown
				// escaped in bold.
				long projectRoleId = Long.parseLong(text[1]);
				endText = "Project Role";

				if (projectRoleManager.getProjectRole(projectRoleId) != null) {
					endText += " (<b>" + StringEscapeUtils.escapeHtml(projectRoleManager.getProjectRole(projectRoleId).getName()) + "</b>)";

					if (showElementId) {
						endText += " " + getIdSpan("(Id: " + projectRoleManager.getProjectRole(projectRoleId).getId() + ")");
					}
				} else {
					endText += " (<b>" + StringEscapeUtils.escapeHtml(text[1]) + "</b>)";
				}
			} else if (endText.equalsIgnoreCase("groupCF")) {
				endText = "Group Custom Field Value";

				if (customFieldManager.getCustomFieldObject(text[1]) != null) {
					endText += " (<b>" + StringEscapeUtils.escapeHtml(customFieldManager.getCustomFieldObject(text[1]).getFieldName()) + "</b>)";

					if (showElementId) {
						endText += " " + getIdSpan("(Id: " + StringEscapeUtils.escapeHtml(customFieldManager.getCustomFieldObject(text[1]).getId().replaceAll("customfield_", "")) + ")");
					}
				} else {
					endText += " (<b>" + StringEscapeUtils.escapeHtml(text[1]) + "</b>)";
				}
			} else if (endText.equalsIgnoreCase("userCF")) {
				endText = "User Custom Field Value";

				if (customFieldManager.getCustomFieldObject(text[1]) != null) {
					endText += " (<b>" + StringEscapeUtils.escapeHtml(customFieldManager.getCustomFieldObject(text[1]).getFieldName()) + "</b>)";

					if (showElementId) {
						endText += " " + getIdSpan("(Id: " + StringEscapeUtils.escapeHtml(customFieldManager.getCustomFieldObject(text[1]).getId().replaceAll("customfield_", "")) + ")");
					}
				} else {
					endText += " (<b>" + StringEscapeUtils.escapeHtml(text[1]) + "</b>)";
				}
			} else if (endText.equalsIgnoreCase("user")) {
				endText = "Single User";
				// The user is resolved by key. Inactive users are wrapped in del tags, and an
				// unknown key is shown with any "Dropdown" text removed.
				if (toolsHelper.getUserByKey(text[1]) != null) {
					ApplicationUser applicationUser = toolsHelper.getUserByKey(text[1]);
					endText += " " + (!applicationUser.isActive() ? "<del>" : "");
					endText += "(<b>" + StringEscapeUtils.escapeHtml(toolsHelper.getUserByKey(text[1]).getDisplayName()) + "</b>)";
					if (showElementId) {
						endText += " (" + toolsHelper.getUserByKey(text[1]).getName() + ")";
					}

					endText += (!applicationUser.isActive() ? "</del>" : "");
				} else {
					endText += " (<b>" + StringEscapeUtils.escapeHtml(text[1].replaceAll("Dropdown", "")) + "</b>)";
				}
			} else if (endText.equalsIgnoreCase("applicationRole")) {
				String appName = text[1];
				// The version rule matches the permission labels: service desk 4.13 and older is
				// named Desk, and 4.14 and newer is named Management.
				if (appName.equalsIgnoreCase("jira-servicedesk")) {
					if (toolsHelper.isPluginEnabled("com.atlassian.servicedesk")) {

						String version = toolsHelper.getPluginVersion("com.atlassian.servicedesk");
						String[] versions = version.split("\\.");

						if (Integer.parseInt(versions[0]) >= 4 && !(Integer.parseInt(versions[0]) == 4 && Integer.parseInt(versions[1]) <= 13)) {
							appName = "Jira Service Management";
						} else {
							appName = "Jira Service Desk";
						}
					} else {
						appName = "Jira Service Desk/Management (not installed)";
					}
				} else if (appName.equalsIgnoreCase("jira-software")) {
					appName = "Jira Software";
				} else {
					appName = "Jira Core";
				}
				// appName comes only from the fixed names above, so it needs no escaping.
				endText = "Application Access (<b>" + appName + "</b>)";
			} else if (endText.equalsIgnoreCase("group")) {
				endText = "Group (<b>" + StringEscapeUtils.escapeHtml(text[1]) + "</b>)";
			} else {
				endText += " (<b>" + StringEscapeUtils.escapeHtml(text[1]) + "</b>)";
			}
		} else {
			// Short text
			if (text[0].equals("group")) {
				// Short issue-security forms are matched case-sensitively. Unmatched text is
				// returned as is, apart from the underscore step.
				endText = "Group (<b>Anyone on the web</b>)";
			} else if (text[0].equals("applicationRole")) {
				endText = "Application Access (<b>Any logged in user</b>)";
			} else if (text[0].equals("lead")) {
				endText = "Project Lead";
			} else if (text[0].equals("reporter")) {
				endText = "Reporter";
			} else if (text[0].equals("assignee")) {
				endText = "Current Assignee";
			} else if (text[0].equals("sd.customer.portal.only")) {
				endText = "Service Project Customer - Portal Access";
			} else {
				endText = text[0];
			}
		}

		// Group outputs keep their underscores. Every other label has all underscores turned into
		// spaces.
		if (!endText.startsWith("Group (") && !endText.startsWith("Group Custom Field Value (")) {
			endText = endText.replaceAll("_", " ");
		}

		return endText;
	}

	// Formats in date-picker style for the logged-in user, then escapes the result for HTML.
	public String getTimePerformedHtml( Date date )
	{
		return StringEscapeUtils.escapeHtml(dateTimeFormatter.forLoggedInUser().withStyle( DateTimeStyle.DATE_PICKER).format( date ) );
	}

	// The value is read as epoch milliseconds. A null Long throws NullPointerException when
	// unboxed.
	public String getTimePerformedCompleteHtml( Long timestamp )
	{
		return this.getTimePerformedCompleteHtml(new Date(timestamp));
	}

	public String getTimePerformedCompleteHtml( Date date )
	{
		// Uses the complete date-time style for the logged-in user, then escapes the result for
		// HTML.
		return StringEscapeUtils.escapeHtml(dateTimeFormatter.forLoggedInUser().withStyle( DateTimeStyle.COMPLETE).format( date ) );
	}

	public String getTimePerformedIso8601Html( Date date )
	{
		// Uses ISO 8601 date-time style. Unlike the other date methods, it does not call
		// forLoggedInUser.
		return StringEscapeUtils.escapeHtml(dateTimeFormatter.withStyle( DateTimeStyle.ISO_8601_DATE_TIME).format( date ) );
	}

	// Keeps the id text on one line. The argument is inserted unescaped, so callers escape what
	// needs it.
	private String getIdSpan(String id) {
		return "<span style=\"white-space: nowrap;\">" + id + "</span>";
	}
}
