package com.telberia.jira.plugins.extender.config;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.permission.PermissionSchemeAttributeManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.telberia.jira.plugins.extender.helper.ServiceManagementHelper;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.apache.log4j.Logger;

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

}
