package com.telberia.jira.plugins.extender.config;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.permission.PermissionSchemeAttributeManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.telberia.jira.plugins.extender.helper.ServiceManagementHelper;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.apache.log4j.Logger;

/*
 * Builds the HTML fragments of the project documentation pages: badges, titles,
 * lozenges, block wrappers, group collection and lookups of field layouts,
 * screen schemes and workflows.
 */
/**
 * Web action for the project documentation page. It covers the request handling, permission checks,
 * and HTML generation for the documentation of a project's configuration.
 */
@Path("/documentation")
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ExtenderProjectDocumentation extends JiraWebActionSupport {
    private static final Logger log = Logger.getLogger(ExtenderProjectDocumentation.class);

    private final ToolsHelper toolsHelper;
    private final TextHelper textHelper;
    private final ServiceManagementHelper serviceManagementHelper;
    private final ProjectManager projectManager;
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private final WorkflowSchemeManager workflowSchemeManager;
    private final FieldLayoutManager fieldLayoutManager;
    private final PrioritySchemeManager prioritySchemeManager;
    private final LocaleManager localeManager;
    private final VersionManager versionManager;
    private final ProjectComponentManager projectComponentManager;
    private final IssueSecurityLevelManager issueSecurityLevelManager;
    private final ProjectRoleManager projectRoleManager;
    private final IssueSecuritySchemeManager issueSecuritySchemeManager;
    private final NotificationSchemeManager notificationSchemeManager;
    private final FieldScreenManager fieldScreenManager;
    private final EventTypeManager eventTypeManager;
    private final PermissionSchemeManager permissionSchemeManager;
    private final PermissionManager permissionManager;
    private final PermissionSchemeAttributeManager permissionSchemeAttributeManager;
    private final ManagedConfigurationItemService managedConfigurationItemService;
    private final FieldService fieldService;
    private final ExtenderConfiguration extenderConfiguration;
    private final StatusManager statusManager;
    private String projectKey = "";
    private String stringMenu = "";
    private String stringMenuAdditional = "";
    private String stringFieldsContextTemp = "";
    private String stringConfluenceFieldsContextTemp = "";
    private String hideProjectSummary = "";
    private String hideEmptyConfigurations = "";
    private String hideFieldConfigurationFields = "";
    private String hideTranslations = "";
    private String showMoreUsers = "";
    private String pageWidth = "";

    private Long projectId = -1L;

    private Map<String, String> issueTypeMapHtml = new HashMap<>();
    private Map<String, String> issueTypeConfluenceMapHtml = new HashMap<>();
    private List<String> usedScreens = new ArrayList<>();
    private List<String> usedGroups = new ArrayList<>();
    private List<String> projectCustomFieldsContext = new ArrayList<>();

    private Map<String, Object> AO_54307E_SERVICEDESK  = new HashMap<>();

    private Project project;

    public String confluenceHtml = "";

    private static final String ADMIN_PROJECT = "ADMINISTER_PROJECTS.extended.enabled";
    private static final String CASCADING_SELECT_KEY =  "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect";
    private static final String EMPTY_STATUS = "<span class=\"aui-icon aui-icon-small aui-iconfont-help jira-issue-status-render-error\" title=\"No issue status information was provided\"></span>";

    private String errorMessage = "";
    private String baseUrl = "";
    private boolean renderDocumentation = false;
    private boolean debug = true;
    private boolean isServiceManagementProject = false;

    private static final int ROLE_USER_LIMIT = 50;
    private static final String PLUGIN_REMOVED = "<div class=\"aui-message aui-message-warning\">You are using the <b>Extender for Jira</b> trial license, " +
            "you can get a commercial license at <a target='_blank' href='https://marketplace.atlassian.com/1217643'>Atlassian Marketplace</a></div>";
    private static final String WRONG_DATA = "<div class=\"aui-message aui-message-error\"><p class=\"title\"><strong>:(</strong></p>" +
            "<p>Please provide correct data to generate the documentation or contact your Jira administrators</p></div>";

    private String customerPortalId = "";

    // Jira Service Desk
    private List<Map<String, Object>> AO_54307E_CAPABILITY  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_GROUP  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_GROUPTOREQUESTTYPE  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_VIEWPORTFORM  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_VIEWPORTFIELD  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_VIEWPORTFIELDVALUE  = new ArrayList<>();
    private List<Map<String, Object>> AO_9B2E3B_RSETREV_PROJ_CONTEXT  = new ArrayList<>();
    private List<Map<String, Object>> AO_9B2E3B_RULE  = new ArrayList<>();
    private List<Map<String, Object>> AO_9B2E3B_RULESET  = new ArrayList<>();
    private List<Map<String, Object>> AO_9B2E3B_RULESET_REVISION  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_STATUSMAPPING  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_PARTICIPANTSETTINGS  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_VIEWPORT  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_TIMEMETRIC  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_METRICCONDITION  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_GOAL  = new ArrayList<>();
    private List<Map<String, Object>> AO_7A2604_CALENDAR  = new ArrayList<>();
    private List<Map<String, Object>> AO_7A2604_WORKINGTIME  = new ArrayList<>();
    private List<Map<String, Object>> AO_7A2604_HOLIDAY  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_EMAILCHANNELSETTING  = new ArrayList<>();
    private List<Map<String, Object>> AO_2C4E5C_MAILCONNECTION  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_QUEUE  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_QUEUECOLUMN  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_CONFLUENCEKB  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_CONFLUENCEKBENABLED  = new ArrayList<>();
    private List<Map<String, Object>> AO_54307E_CONFLUENCEKBLABELS  = new ArrayList<>();
    private List<Map<String, Object>> AO_C7F17E_PROJECT_LANG_CONFIG  = new ArrayList<>();
    private List<Map<String, Object>> AO_C7F17E_PROJECT_LANG_REV  = new ArrayList<>();
    private String  AO_C7F17E_PROJECT_LANG_REV_DEFAULT  = "";
    private List<Map<String, Object>> AO_C7F17E_PROJECT_LANGUAGE  = new ArrayList<>();
    private List<Map<String, Object>> AO_C7F17E_LINGO  = new ArrayList<>();
    private List<Map<String, Object>> AO_C7F17E_LINGO_REVISION  = new ArrayList<>();
    private List<Map<String, Object>> AO_C7F17E_LINGO_TRANSLATION  = new ArrayList<>();

    private final String[]      documentationSections   = {"Issue Types","Priorities","Workflows","Issue Type Screens","Screen Schemes",
            "Screens","Fields","Field Context Configurations","Field Configuration Schemes","Field Configurations","Permissions","Issue Security",
            "Notifications","Versions","Components","Issue Links","Resolutions","Roles","Request Types","Knowledge Base","SLAs","Calendars","Queues","Language Support","Email Requests","Customer Notifications"};

    public ExtenderProjectDocumentation(FieldService fieldService, ToolsHelper toolsHelper, TextHelper textHelper, ExtenderConfiguration extenderConfiguration, ServiceManagementHelper serviceManagementHelper) {
        this.toolsHelper = toolsHelper;
        this.confluenceHtml = "";
        this.customerPortalId  = "";
        this.isServiceManagementProject =  false;
        this.stringConfluenceFieldsContextTemp = "";
        this.serviceManagementHelper = serviceManagementHelper;
        this.extenderConfiguration = extenderConfiguration;
        this.fieldService = fieldService;
        this.textHelper = textHelper;
        this.projectManager = ComponentAccessor.getProjectManager();
        this.issueTypeScreenSchemeManager = ComponentAccessor.getIssueTypeScreenSchemeManager();
        this.issueTypeSchemeManager = ComponentAccessor.getIssueTypeSchemeManager();
        this.workflowSchemeManager = ComponentAccessor.getWorkflowSchemeManager();
        this.fieldLayoutManager = ComponentAccessor.getFieldLayoutManager();
        this.permissionSchemeManager = ComponentAccessor.getPermissionSchemeManager();
        this.permissionManager = ComponentAccessor.getPermissionManager();
        this.localeManager = ComponentAccessor.getLocaleManager();
        this.issueSecurityLevelManager = ComponentAccessor.getIssueSecurityLevelManager();
        this.managedConfigurationItemService = ComponentAccessor.getComponent(ManagedConfigurationItemService.class);
        this.permissionSchemeAttributeManager = ComponentAccessor.getComponent(PermissionSchemeAttributeManager.class);
        this.prioritySchemeManager = ComponentAccessor.getComponent(PrioritySchemeManager.class);
        this.eventTypeManager = ComponentAccessor.getEventTypeManager();
        this.versionManager = ComponentAccessor.getVersionManager();
        this.projectComponentManager = ComponentAccessor.getProjectComponentManager();

        this.projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
        this.issueSecuritySchemeManager = ComponentAccessor.getComponent(IssueSecuritySchemeManager.class);
        this.notificationSchemeManager = ComponentAccessor.getNotificationSchemeManager();
        this.fieldScreenManager = ComponentAccessor.getFieldScreenManager();
        this.statusManager = ComponentAccessor.getComponentOfType(StatusManager.class);
    }

    //section for additional functions to generate needed for documentation tables
    private String getAuiMessage(String messageType, String styleType){
        StringBuilder message = new StringBuilder();
        message.append("<div class=\"aui-message\"");

        if (styleType.equals("left-small")){
            message.append(" style=\"margin: 5px 10px 10px 10px\"");
        } else if (styleType.equals("left-long")){
            message.append(" style=\"margin: 5px 10px 10px 25px\"");
        }
        message.append("><p>");
        if (messageType.equalsIgnoreCase("NO_HOLIDAYS_CONFIG")){
            message.append("You don't have any holidays in this calendar");
        } else  if (messageType.equalsIgnoreCase("LIMIT_USERS")){
            message.append("The list of users is limited to the first " + ROLE_USER_LIMIT + " people, change the configuration if you want to see all users");
        } else  if (messageType.equalsIgnoreCase("NO_PERMISSION")){
            message.append("There are currently no permission scheme for this project");
        } else if (messageType.equalsIgnoreCase("NO_NOTIFICATION")){
            message.append("There are currently no notifications for this project");
        } else if (messageType.equalsIgnoreCase("NO_KB")){
            message.append("Confluence is not linked with this project");
        } else if (messageType.equalsIgnoreCase("NO_EMAIL")){
            message.append("You have no email channels yet");
        } else if (messageType.equalsIgnoreCase("NO_STATUS_MAPPING_CONFIG")){
            message.append("There are no specific configuration for this request type");
        } else if (messageType.equalsIgnoreCase("NO_CONFIG")){
            message.append("There are no specific configuration on this project");
        } else if (messageType.equalsIgnoreCase("NO_SECURITY_SCHEME")){
            message.append("Issue security is currently not enabled for this project");
        } else if (messageType.equalsIgnoreCase("NO_REQUEST_TYPE_IN_GROUP")){
            message.append("No request types have been configured");
        } else if (messageType.equalsIgnoreCase("DISABLED_CONFIG")){
            message.append("Issue linking is currently <span class=\"extender-aui-lozenge aui-lozenge-error\">OFF</span>");
        }

        message.append("</p></div>");
        return message.toString();
    }

    private boolean isProjectAdminAndHasAccess(){
        return  extenderConfiguration.getProjectAdministratorsCanViewProjectDocumentation().equalsIgnoreCase("true") &&  userIsProjectAdministrator();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/project/{projectKey}")
    public Response groupRemoveUsers(
            @PathParam("projectKey") String projectKey
    ) {
        if(!toolsHelper.isLicenseIsValid()){
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object>   response         = new HashMap<>();

        if(projectKey !=null && !projectKey.equals("")){
            project = this.projectManager.getProjectByCurrentKey(projectKey);
        }

        if(projectKey==null || projectKey.equals("") || project == null){
            response.put("message", "Project with key '"+ projectKey +"' does not exist. Please contact your Jira administrators");
            return Response.serverError().entity(response).build();
        }

        this.projectKey = projectKey;
        this.confluenceHtml = "";
        this.customerPortalId  = "";
        this.isServiceManagementProject =  false;
        this.stringConfluenceFieldsContextTemp = "";
        if(! toolsHelper.isJiraAdministrator() && !isProjectAdminAndHasAccess()){
            return toolsHelper.permissionViolation();
        }

        initValues();
        initializeDate();

        getContentBlock("Project Details");

        generateDocumentation();

        response.put("content", getConfluenceHtml());

        return Response.ok(response).build();
    }

    private void initializeDate() {
        boolean isJiraAdmin = toolsHelper.isJiraAdministrator();
        boolean isProjectAdmin = false;

        if(projectKey!=null && !projectKey.equals("")){
            project = this.projectManager.getProjectByCurrentKey(projectKey);
        } else {
            project = this.projectManager.getProjectObj(projectId);
        }

        if(project !=null){
            isProjectAdmin = isProjectAdminAndHasAccess();
        } else{
            isProjectAdmin = false;
        }

        if (!isJiraAdmin && !isProjectAdmin) {
            errorMessage = "<div class=\"aui-message aui-message-error\"><p class=\"title\"><strong>Error</strong></p><p>Permission violation. Please contact your Jira administrators</p></div>";
        } else if((projectKey==null || projectKey.equals("")) && projectId==-1) {
            errorMessage = WRONG_DATA;
        } else if (project == null) {
            errorMessage = "<div class=\"aui-message\"><p class=\"title\"><strong>:(</strong></p>" +
                    "<p>Project with key '<b>" + escapeHtml(projectKey) + "</b>' does not exist. Please contact your Jira administrators</p></div>";
        } else {
            renderDocumentation = true;
        }
    }

    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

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
