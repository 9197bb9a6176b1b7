package com.telberia.jira.plugins.extender.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;

/**
 * Web action for the project documentation page. It covers the request handling, permission checks,
 * and HTML generation for the documentation of a project's configuration.
 */
@Path("/documentation")
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ExtenderProjectDocumentation extends JiraWebActionSupport {

    private final ToolsHelper toolsHelper;

    private final PermissionManager permissionManager;

    private final ExtenderConfiguration extenderConfiguration;

    private String projectKey = "";

    private String stringMenu = "";

    private String stringMenuAdditional = "";

    private String stringFieldsContextTemp = "";

    private String hideProjectSummary = "";

    private String hideEmptyConfigurations = "";

    private String hideFieldConfigurationFields = "";

    private String hideTranslations = "";

    private String showMoreUsers = "";

    private String pageWidth = "";

    private Long projectId = -1L;

    private Map<String, String> issueTypeMapHtml = new HashMap<>();

    private Map<String, String> issueTypeConfluenceMapHtml = new HashMap<>();

    private Project project;

    public String confluenceHtml = "";

    private String errorMessage = "";

    private String baseUrl = "";

    private boolean renderDocumentation = false;

    private boolean debug = true;

    private boolean isServiceManagementProject = false;

    private String customerPortalId = "";

    @Override
    public String doExecute() throws IOException {
        final HttpServletRequest httpServletRequest = getHttpRequest();
        // redirection to the login page for anonymous users
        if (!toolsHelper.isLoggedInUser()) {
            toolsHelper.redirectToLogin(httpServletRequest, getHttpResponse());
        }
        hideProjectSummary = getString(httpServletRequest.getParameter("hideProjectSummary"));
        hideEmptyConfigurations = getString(httpServletRequest.getParameter("hideEmptyConfigurations"));
        hideFieldConfigurationFields = getString(httpServletRequest.getParameter("hideFieldConfigurationFields"));
        showMoreUsers = getString(httpServletRequest.getParameter("showMoreUsers"));
        pageWidth = getString(httpServletRequest.getParameter("pageWidth"));
        hideTranslations = getString(httpServletRequest.getParameter("hideTranslations"));
        if (toolsHelper.isLoggedInUser()) {
            final String defaultSettings = extenderConfiguration.getProjectDocumentationConfiguration(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
            String hideSection = "";
            for (String section : documentationSections) {
                if (!getString(getHttpRequest().getParameter("hide" + section.replace(" ", ""))).equals("")) {
                    hideSection = "true";
                    break;
                }
            }
            if (!defaultSettings.equals("")
                    && hideTranslations.equals("") && showMoreUsers.equals("") && hideProjectSummary.equals("") && hideEmptyConfigurations.equals("") && hideFieldConfigurationFields.equals("") && hideSection.equals("")) {
                toolsHelper.redirectToPage(getHttpRequest(), getHttpResponse(), defaultSettings);
            }
        }
        projectKey = getString(httpServletRequest.getParameter("projectKey"));
        if (!getString(httpServletRequest.getParameter("projectId")).equals("")) {
            projectId = Long.valueOf(getString(httpServletRequest.getParameter("projectId")));
        }
        renderDocumentation = false;
        if (httpServletRequest.getParameter("debug") != null) {
            debug = true;
        }
        initializeDate();
        confluenceHtml = "";
        customerPortalId = "";
        isServiceManagementProject = false;
        return "success";
    }

    private boolean userIsProjectAdministrator() {
        final ProjectPermissionKey projectPermissionKey = ProjectPermissions.ADMINISTER_PROJECTS;
        final ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        return permissionManager.hasPermission(projectPermissionKey, project, applicationUser);
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isProjectExist() {
        return renderDocumentation;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getCustomPageWidth() {
        return toolsHelper.easyEscapeHtml(pageWidth);
    }

    public String getProjectName() {
        return project != null ? toolsHelper.easyEscapeHtml(project.getName()) : "";
    }

    public String getProjectKey() {
        return toolsHelper.easyEscapeHtml(projectKey);
    }

    private String generateHelper(final String type, final String id) {
        return "<div id=\"helper_configuration_" + id + "\" class=\"extender_helper_configuration\" data-id=\"" + id + "\" style=\"display: none; position: absolute; border-left: 1px dashed grey;\">"
                + "<div style=\"border-top: 1px dashed grey;height: 0px;width: 20px;\">&nbsp;</div>"
                + "<div style=\"position: sticky;top: 5px; z-index: 20000; flex-wrap: nowrap; margin-bottom: 10px;\">"
                + "<div style=\"font-size: 13px; margin-left: 5px; margin-top: 20px;\">"
                + "<p style=\"font-weight: bold; font-size: 15px;\">" + type + "</p>"
                + "<p><a style=\"text-decoration: none;\" href=\"#menu_toc\"><span class=\"aui-icon aui-icon-small aui-iconfont-arrow-up-circle\"></span> Back to menu</a></p>"
                + "</div>"
                + "</div>"
                + "<div style=\"border-bottom: 1px dashed grey;bottom: 0px;width: 20px;position: absolute;\">&nbsp;</div>"
                + "</div>";
    }

    public void initValues() {
        baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    }

    public String generateDocumentation() {
        final IssueTypeManager issueTypeManager = (IssueTypeManager) ComponentAccessor.getComponent(IssueTypeManager.class);
        final Collection<IssueType> projectIssueTypes = project.getIssueTypes();
        for (IssueType issueType : issueTypeManager.getIssueTypes()) {
            issueTypeMapHtml.put(issueType.getId(),
                    "<li style=\"padding: 0px 0 3px 20px;\"><img class=\"icon jira-icon-image\" src=\"" + baseUrl + issueType.getIconUrl() + "\">" +
                            toolsHelper.easyEscapeHtml(issueType.getName()) +
                            (projectIssueTypes.contains(issueType) ? "" : "&nbsp;&nbsp;<span class=\"extender-aui-lozenge aui-lozenge-error\">not used in project</span>") + "</li>");
            issueTypeConfluenceMapHtml.put(issueType.getId(),
                    "<ac:image ac:class=\"icon jira-icon-image\"><ri:url ri:value=\"" + baseUrl + issueType.getIconUrl() + "\"/></ac:image> " +
                            toolsHelper.easyEscapeHtml(issueType.getName()));
        }
        final String summaryProject = getContentBlock("Summary of project configuration");
        final String stringIssueTypes = getContentBlockDiv("Issue Types");
        final String stringPriorities = getContentBlockDiv("Priorities");
        final String stringWorkflows = getContentBlockDiv("Workflows");
        final String stringIssueTypeScreens = getContentBlockDiv("Issue Type Screens");
        final String stringScreenSchemes = getContentBlockDiv("Screen Schemes");
        final String stringScreens = getContentBlockDiv("Screens");
        final String stringFields = getContentBlockDiv("Fields");
        final String stringFieldsContext = getContentBlockDiv("Field Context Configurations", stringFieldsContextTemp);
        final String stringFieldConfigurationSchemes = getContentBlockDiv("Field Configuration Schemes");
        final String stringFieldConfigurations = getContentBlockDiv("Field Configurations");
        final String stringPermissions = getContentBlockDiv("Permissions");
        final String stringIssueSecurity = getContentBlockDiv("Issue Security");
        final String stringNotifications = getContentBlockDiv("Notifications");
        final String stringVersions = getContentBlockDiv("Versions");
        final String stringComponents = getContentBlockDiv("Components");
        final String stringIssueLinkTypes = getContentBlockDiv("Issue Links");
        final String stringResolutions = getContentBlockDiv("Resolutions");
        final String stringRoles = getContentBlockDiv("Roles");
        //servicedesk
        final String stringRequestTypes = getContentBlockDiv("Request Types");
        final String stringKnowledgeBase = getContentBlockDiv("Knowledge Base");
        final String stringSlas = getContentBlockDiv("SLAs");
        final String stringCalendars = getContentBlockDiv("Calendars");
        final String stringQueues = getContentBlockDiv("Queues");
        final String stringLanguageSupport = getContentBlockDiv("Language Support");
        final String stringEmailRequests = getContentBlockDiv("Email Requests");
        final String stringCustomerNotifications = getContentBlockDiv("Customer Notifications");
        //automation
        final String stringAutomation = getContentBlockDiv("Automation");
        final String fullStringMenu = "<div id=\"menu_toc\" style=\"padding: 20px 5px 20px 5px;\"><h1 id=\"Menu\">Menu</h1><hr><table class=\"aui\"><tbody><tr><td style=\"width: 50%; border: none;\">" +
                "<ul>" + stringMenu + "</ul></td><td style=\"width: 50%; border: none;\"><ul>" + stringMenuAdditional + "</ul></td></tr></tbody></table></div>";

        return (!hideProjectSummary.equalsIgnoreCase("true") ? summaryProject : "") + fullStringMenu + stringIssueTypes + stringPriorities + stringWorkflows + stringIssueTypeScreens + stringScreenSchemes +
                stringScreens + stringFields + stringFieldsContext + stringFieldConfigurationSchemes + stringFieldConfigurations + stringPermissions
                + stringIssueSecurity + stringNotifications + stringVersions + stringComponents + stringIssueLinkTypes + stringResolutions + stringRoles + stringRequestTypes + stringKnowledgeBase + stringSlas + stringCalendars
                + stringQueues + stringLanguageSupport + stringEmailRequests + stringCustomerNotifications + stringAutomation;
    }

    private void addToStringMenu(final String type) {
        if (!isSectionHidden(type)) {
            stringMenu += "<li><a href=\"#" + type.toLowerCase().replaceAll(" ", "") + "\"><b>" + type + "</b></a></li>";
        }
    }

    private void addToStringMenuAdditional(final String type) {
        if (!isSectionHidden(type)) {
            stringMenuAdditional += "<li><a href=\"#" + type.toLowerCase().replaceAll(" ", "") + "\"><b>" + type + "</b></a></li>";
        }
    }

    private String getStatusBadge(final Status status, final String cssStyle) {
        if (status == null) {
            return "<span class=\"aui-icon aui-icon-small aui-iconfont-help jira-issue-status-render-error\" title=\"No issue status information was provided\"></span>";
        }
        final String classStyle = "jira-issue-status-lozenge-" + status.getStatusCategory().getColorName().toLowerCase() + " jira-issue-status-lozenge extender-aui-lozenge aui-lozenge jira-issue-status-lozenge-indeterminate jira-issue-status-lozenge-max-width-medium";
        return "<span class=\"" + classStyle + "\" style=\"max-width: 100%; " + cssStyle + "\">" + toolsHelper.easyEscapeHtml(status.getName()) + "</span>";
    }

    public String getContentBlockDiv(final String type) {
        final String content = getContentBlockDiv(type, getContentBlock(type));
        if (isSectionHidden(type)) {
            return "";
        }
        return content;
    }

    public String getContentBlockDiv(final String type, final String contentString) {
        if (contentString.equals("")) {
            return "";
        }
        final String id = type.toLowerCase().replaceAll(" ", "");
        final String content = "<div id=\"" + id + "\" style=\"padding: 20px 5px 20px 5px;\">" + generateHelper(type, id) + contentString + "</div>";
        if (isSectionHidden(type)) {
            return "";
        }
        return content;
    }

    private boolean isSectionHidden(final String sectionName) {
        return getString(getHttpRequest().getParameter("hide" + sectionName.replace(" ", ""))).equals("true");
    }

    public String getConfluenceHtml() {
        return "<ac:layout>" + confluenceHtml.replaceAll("\\\\", "\\\\\\\\\\\\\\\\")
                .replaceAll("&", "&amp;")
                .replaceAll("&amp;amp;", "&amp;")
                .replaceAll("< ", "&lt; ")
                .replaceAll("&amp;lt;", "&lt;")
                .replaceAll("<=", "&lt;=")
                .replaceAll(" >", " &gt;")
                .replaceAll("\" &gt;", "\" >")
                .replaceAll("&amp;gt;", "&gt;")
                .replaceAll("=>", "=&gt;")
                .replaceAll("<>", "&lt;&gt;")
                .replaceAll("&lt;br&gt;", "<br/>")
                .replaceAll("<br>", "<br/>")
                .replaceAll("&lt;br/&gt;", "<br/>")
                .replaceAll("<p/>", "</p>")
                .replaceAll("\\r\\n|\\r|\\n", " ")
                .replaceAll("\\t", " ")
                .replaceAll(System.getProperty("line.separator"), " ")
                + "</ac:layout>";
    }

    private String getConfluenceTrWithTh(final String name, final String value) {
        return "<tr><th>" + name + "</th><td>" + value + "</td></tr>";
    }

    private String getConfluenceSingleSection(final boolean startTag) {
        if (startTag) {
            return "<ac:layout-section ac:type=\"single\"><ac:layout-cell>";
        } else {
            return "</ac:layout-cell></ac:layout-section>";
        }
    }

    private String getConfluenceTitleLvlOne(final String title) {
        return "<h1><strong>" + title + "</strong></h1>";
    }

    private String getConfluenceTitleLvlTwo(final String title) {
        return "<h2>" + title + "</h2>";
    }

    private String getConfluenceDoubleSection(final boolean startTag) {
        if (startTag) {
            return "<ac:layout-section ac:type=\"two_right_sidebar\"><ac:layout-cell>";
        } else {
            return "</ac:layout-cell><ac:layout-cell><h1>Menu</h1><p><strong> " +
                    "<ac:structured-macro ac:name=\"toc\" ac:schema-version=\"1\"><ac:parameter ac:name=\"maxLevel\">1</ac:parameter>" +
                    "<ac:parameter ac:name=\"exclude\">Menu|Project Details|Customer Portal Details</ac:parameter></ac:structured-macro> " +
                    "</strong></p>" +
                    "</ac:layout-cell></ac:layout-section>";
        }
    }

    private String getConfluenceTitleLvlThree(final String title) {
        return "<h3>" + title + "</h3>";
    }

    private String getConfluenceEmptyTagP() {
        return "<p><br/></p>";
    }

    private String getConfluenceStatusYes() {
        return getConfluenceStatus("yes");
    }

    private String getConfluenceStatusNo() {
        return getConfluenceStatus("no");
    }

    private String getConfluenceStatus(String value) {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("T")) {
            value = "yes";
        } else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0") || value.equalsIgnoreCase("F")) {
            value = "no";
        }
        return getConfluenceGenericStatus(value.equalsIgnoreCase("yes") ? "Blue" : "Grey", value);
    }

    private String getConfluenceGenericStatus(final String color, final String value) {
        return "<ac:structured-macro ac:name=\"status\" ac:schema-version=\"1\">" +
                "<ac:parameter ac:name=\"subtle\">true</ac:parameter>" +
                "<ac:parameter ac:name=\"colour\">" + color + "</ac:parameter>" +
                "<ac:parameter ac:name=\"title\">" + value + "</ac:parameter>" +
                "<ac:parameter ac:name=\"\"/></ac:structured-macro>";
    }

    private String getConfluenceProjectSummaryTr(final String name, final String value) {
        return "<tr><td class=\"highlight-grey\" data-highlight-colour=\"grey\"><strong>" + name + "</strong></td><td>" + toolsHelper.easyEscapeHtml(value) + "</td></tr>";

    }

    private String getProjectSummaryTr(final String name, final String value) {
        return "<tr style=\"font-size: 12px;\"><td style=\"font-weight: bold\">" + name + "</td><td>" + toolsHelper.easyEscapeHtml(value) + "</td></tr>";
    }

}
