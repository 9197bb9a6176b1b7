package com.telberia.jira.plugins.extender.config;

import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.telberia.jira.plugins.extender.helper.ServiceManagementHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import java.util.ArrayList;
import java.util.List;
import javax.ws.rs.Path;

/*
 * Builds the HTML fragments of the project documentation pages: badges, titles,
 * lozenges, block wrappers, group collection and lookups of field layouts,
 * screen schemes and workflows.
 */
@Path("/documentation")
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ExtenderProjectDocumentation extends JiraWebActionSupport {
	private final ToolsHelper toolsHelper;
	private final ServiceManagementHelper serviceManagementHelper;
	private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
	private final WorkflowSchemeManager workflowSchemeManager;
	private final FieldLayoutManager fieldLayoutManager;
	private List<String> usedGroups = new ArrayList<>();
	private Project project;
	private String baseUrl = "";
	private boolean isServiceManagementProject = false;

	private String replaceAllYesNoBadge(String text, String type) {
		return replaceAllYesNoBadge(text, type, false);
	}

	private String replaceAllYesNoBadge(String text, String type, boolean redOrGrey) {
		if (text == null) {
			return "TO DO";
		}
		if (type.equalsIgnoreCase("jira")) {
			if (redOrGrey) {
				return text.replaceAll("@@yes@@", getYesNoLozenge("yes")).replaceAll("@@no@@", getYesNoLozenge("no"));
			}
			return text.replaceAll("@@yes@@", getIdLozenge("yes", true)).replaceAll("@@no@@", getIdLozenge("no", true));
		}
		return text.replaceAll("@@yes@@", getConfluenceStatusYes()).replaceAll("@@no@@", getConfluenceStatusNo());
	}

	private String getUserDate(ApplicationUser applicationUser) {
		return "<span style=\"white-space: nowrap;\" class=\"user-hover\" rel=\"" +
				escapeHtml(applicationUser.getName()) +
				"\">" +
				(!applicationUser.isActive() ? "<del>" : "") +
				escapeHtml(applicationUser.getDisplayName()) +
				" (" +
				escapeHtml(applicationUser.getName()) +
				")" +
				(!applicationUser.isActive() ? "</del>" : "") +
				"</span>";
	}

	private static String escapeHtml(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String getNotNull(Object object) {
		if (object == null) {
			return "";
		}
		return object.toString();
	}

	private String getParagraph(String title, String description) {
		return "<p style=\"margin: 10px 0 0;\">" + title + ": <b>" + description + "</b></p>";
	}

	private String getTitle(String title) {
		return getTitle(title, "");
	}

	private String getTitle(String title, String configurationLink) {
		return "<h1 id=\"h_" +
				title.replaceAll(" ", "").toLowerCase() +
				"\" style=\"margin-top: 0px\">" +
				title +
				(!configurationLink.equals("") && (toolsHelper.isJiraAdministrator() ||
						!configurationLink.contains("/secure/") && !toolsHelper.isJiraAdministrator()) ?
						"&nbsp;&nbsp;<a style=\"color: black;\" id=\"extender-documentation-link\" target=\"_blank\" " +
								"href=\"\" onclick=\"event.preventDefault(); openNewPage('" +
								baseUrl +
								configurationLink +
								"');\"><span class=\"aui-icon aui-icon-small aui-iconfont-shortcut\" " +
								"style=\"padding: 5px\">&nbsp;</span></a>"
						: "") +
				"</h1>" +
				(!toolsHelper.isPluginRemoved() ? "<div class=\"aui-message aui-message-warning\">You are " +
						"using the <b>Extender for Jira</b> trial license, you can get a commercial license at " +
						"<a target='_blank' href='https://marketplace.atlassian.com/1217643'>Atlassian Marketplace" +
						"</a></div>" : "");
	}

	private String getCategoryStartBlock(String title, boolean addHr, boolean addTab) {
		return getCategoryStartBlock("<span class=\"aui-icon aui-icon-small aui-iconfont-info\">&nbsp;</span>&nbsp;", title, addHr, addTab);
	}

	private String getCategoryStartBlock(String title, boolean addHr, boolean addTab, String configurationLink) {
		return getCategoryStartBlock("<span class=\"aui-icon aui-icon-small aui-iconfont-info\">&nbsp;</span>&nbsp;", title, addHr, addTab, configurationLink);
	}

	private String getCategoryStartBlock(String iconHtml, String title, boolean addHr, boolean addTab) {
		return getCategoryStartBlock(iconHtml, title, addHr, addTab, "");
	}

	private String getCategoryStartBlock(String iconHtml, String title, boolean addHr, boolean addTab,
										 String configurationLink) {
		String id = title.replaceAll("[\\W]|_", "");
		return "<div>" +
				(addHr ? "<hr>" : "") +
				(addTab ? "<div class=\"aui-tabs extender-horizontal-tabs\" role=\"application\"><ul class=\"extender-tabs-menu\" role=\"tablist\"><li class=\"menu-item active-tab\" role=\"presentation\"><div href=\"#" +
						id +
						"-Tab\" id=\"" +
						id +
						"-Tab\" class=\"extender-tab-active\">" +
						iconHtml +
						"<span style=\"white-space: normal; " +
						(title.toLowerCase().startsWith("request type configuration") ? "vertical-align: super;" : "") +
						"\" id=\"" +
						id +
						"\">" +
						title +
						"</span>" +
						(!configurationLink.equals("") && (toolsHelper.isJiraAdministrator() ||
								!configurationLink.contains("/secure/") && !toolsHelper.isJiraAdministrator()) ?
								"&nbsp;&nbsp;<a style=\"color: black;\" target=\"_blank\" href=\"" +
										baseUrl +
										configurationLink +
										"\"><span class=\"aui-icon aui-icon-small aui-iconfont-shortcut " +
										(title.toLowerCase().startsWith("request type configuration") ? "extender-request-type-icon" : "") +
										"\" style=\"\">&nbsp;</span></a>"
								: "") +
						"</div>" +
						"</li>" +
						"</ul><div style=\"padding: 7px 10px;\">"
						: "");
	}

	private String getCategoryEndBlock(boolean addTab) {
		return (addTab ? "</div></div>" : "") + "</div>";
	}

	public boolean isLicenseIsValid() {
		return toolsHelper.isLicenseIsValid();
	}

	public boolean isPluginRemoved() {
		return toolsHelper.isPluginRemoved();
	}

	private String getString(Object param) {
		if (param == null) {
			return "";
		}
		return param.toString();
	}

	private boolean ifTrueValue(Object value) {
		if (value == null ||
				!(value.toString().equalsIgnoreCase("true") ||
						value.toString().equalsIgnoreCase("yes") ||
						value.toString().equalsIgnoreCase("1") ||
						value.toString().equalsIgnoreCase("t"))) {
			return false;
		} else {
			return true;
		}
	}

	private String getIdLozenge(Object id) {
		return getIdLozenge(id + "", false);
	}

	private String getIdLozenge(long id) {
		return getIdLozenge(id + "", false);
	}

	private String getIdLozenge(String id, boolean yesNo) {
		if (yesNo) {
			if (id.equalsIgnoreCase("true") || id.equalsIgnoreCase("1") || id.equalsIgnoreCase("T")) {
				id = "yes";
			} else if (id.equalsIgnoreCase("false") || id.equalsIgnoreCase("0") || id.equalsIgnoreCase("F")) {
				id = "no";
			}
		}
		return "<span ext-hidden=\"false\" class=\"extender-aui-lozenge aui-lozenge-filter-item-id extender-lozenge-subtle\" style=\"margin-left: 0px !important\">" + id + "</span>";
	}

	private String getYesNoLozenge(Object yesOrNot) {
		if (yesOrNot == null) {
			return getYesNoLozenge("no");
		}
		return getYesNoLozenge(yesOrNot.toString());
	}

	private String getYesOrNoString(Object yesOrNot) {
		if (yesOrNot == null) {
			return "no";
		}
		return getYesOrNoString(yesOrNot.toString());
	}

	private String getYesOrNoString(String yesOrNot) {
		if (yesOrNot.equalsIgnoreCase("yes") || yesOrNot.equalsIgnoreCase("true") || yesOrNot.equalsIgnoreCase("1") || yesOrNot.equalsIgnoreCase("T")) {
			return "yes";
		}
		return "no";
	}

	private String getYesNoLozenge(String yesOrNot) {
		if (yesOrNot == null) {
			return "no";
		}
		if (yesOrNot.equalsIgnoreCase("yes") || yesOrNot.equalsIgnoreCase("true") || yesOrNot.equalsIgnoreCase("1") || yesOrNot.equalsIgnoreCase("T")) {
			return getYesNoLozenge(true);
		}
		return getYesNoLozenge(false);
	}

	private String getYesNoLozenge(boolean yesOrNot) {
		if (yesOrNot) {
			return "<span class=\"aui-lozenge extender-aui-lozenge aui-lozenge-subtle aui-lozenge-removed\">yes</span>";
		}
		return "<span class=\"aui-lozenge extender-aui-lozenge aui-lozenge-subtle\">No</span>";
	}

	private String formatGrantedTo(String finalValue, String value) {
		if (!finalValue.equals("")) {
			String tempValue = value.substring(value.indexOf(": ") + 2);
			if (value.toLowerCase().contains("group")) {
				addGroupToCollection(tempValue);
			}
			finalValue += "<li>" + tempValue + "</li>";
		} else {
			boolean checkValue = value.indexOf(": ") > 0;
			if (checkValue && value.toLowerCase().contains("group")) {
				addGroupToCollection(value.substring(value.indexOf(": ") + 2));
			}
			finalValue =
					"<dt class=\"sentence-case\"><b>" +
							(checkValue ?
									value.substring(0, value.indexOf(": ")) + "</b></dt>" + "<ul style=\"margin: " +
											"5px 0px 5px 10px;\">" + "<li>" +
											value.substring(value.indexOf(": ") + 2) +
											"</li>" :
									value + "</b></dt>");
		}
		return finalValue;
	}

	private void addGroupToCollection(String groupName) {
		if (!usedGroups.contains(groupName.trim())) {
			usedGroups.add(groupName.trim());
		}
	}

	private FieldLayout getFieldLayout(Project project, IssueType issueType) {
		return fieldLayoutManager.getFieldLayout(project, issueType.getId());
	}

	private FieldScreenScheme getIssueTypeScreenScheme(Project project, IssueType issueType) {
		IssueTypeScreenScheme issueTypeScreenScheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(project);

		IssueTypeScreenSchemeEntity issueTypeScreenSchemeEntity = issueTypeScreenScheme.getEntity(issueType.getId());
		if (issueTypeScreenSchemeEntity == null) {
			issueTypeScreenSchemeEntity = issueTypeScreenScheme.getEntity(null);
			if (issueTypeScreenSchemeEntity == null) {
				throw new IllegalStateException("No default entity for issue type screen scheme with id '" +
						issueTypeScreenScheme.getId() + "'.");
			}
		}
		return issueTypeScreenSchemeEntity.getFieldScreenScheme();
	}

	private String getWorkflow(Project project, IssueType issueType) {
		return workflowSchemeManager.getWorkflowName(project, issueType.getId());
	}

	public boolean isServiceManagementProject() {
		return project != null &&
				project.getProjectTypeKey().getKey().equalsIgnoreCase("service_desk") &&
				serviceManagementHelper.isServiceManagementEnabled();
	}
}
