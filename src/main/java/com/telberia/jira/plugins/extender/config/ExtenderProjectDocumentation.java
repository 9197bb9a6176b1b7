/*
 * Documents the configuration of one Jira project and builds each section twice: once as HTML for
 * the documentation page and once in Confluence storage format. The Confluence parts accumulate in
 * confluenceHtml, which the REST method groupRemoveUsers returns. doExecute reads the page options
 * from the request and checks access through initializeDate; groupRemoveUsers runs the same checks
 * for a key and then calls initValues, the "Project Details" block and generateDocumentation.
 * generateDocumentation calls getContentBlockDiv once per section in a fixed order, and
 * getContentBlock hands each section to a builder that returns HTML and appends its Confluence
 * part to a shared StringBuilder. The builders share instance state (the menu strings,
 * usedScreens, usedGroups, projectCustomFieldsContext and the service management rows), so a
 * section that reads one of these must run after the sections that fill it.
 */
package com.telberia.jira.plugins.extender.config;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldConfigurationScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutSchemeEntity;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelPermission;
import com.atlassian.jira.issue.security.IssueSecurityLevelScheme;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.permission.PermissionSchemeAttributeManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.permission.ProjectPermission;
import com.atlassian.jira.permission.ProjectPermissionCategory;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowActionsBean;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.telberia.jira.plugins.extender.helper.ServiceManagementHelper;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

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
    // Key taken from the request or the REST path; when it is empty, initializeDate looks the
    // project up by projectId instead.
    private String projectKey = "";
    // Menu list items of the Jira sections, appended by addToStringMenu while each section is
    // built; generateDocumentation wraps them into the menu only after every section has run.
    private String stringMenu = "";
    // Menu items of the service management and automation sections, which appear in the right-hand
    // column of the menu.
    private String stringMenuAdditional = "";
    // HTML of the "Field Context Configurations" section, title included; getFieldsContent fills
    // it, so it stays empty until "Fields" has been built.
    private String stringFieldsContextTemp = "";
    // Confluence part of the same section; getContentBlock appends it to confluenceHtml right
    // after the "Fields" section.
    private String stringConfluenceFieldsContextTemp = "";
    // The hide and show options hold the raw request parameter. Each is compared with "true"
    // ignoring case, so any other value, empty included, leaves the option off.
    private String hideProjectSummary = "";
    private String hideEmptyConfigurations = "";
    private String hideFieldConfigurationFields = "";
    private String hideTranslations = "";
    // When "true", role members are listed in full instead of being cut to ROLE_USER_LIMIT.
    private String showMoreUsers = "";
    // Raw page width option from the request; getCustomPageWidth hands it out escaped.
    private String pageWidth = "";

    // -1 means no id was given; initializeDate reports WRONG_DATA only when this is -1 and
    // projectKey is also empty.
    private Long projectId = -1L;

    // Maps an issue type id to a list item with icon and name. Issue types outside the project
    // also get a "not used in project" lozenge. generateDocumentation fills it for every issue
    // type before any section runs.
    private Map<String, String> issueTypeMapHtml = new HashMap<>();
    // Maps an issue type id to its Confluence form: an image macro with the icon plus the escaped
    // name, without the lozenge.
    private Map<String, String> issueTypeConfluenceMapHtml = new HashMap<>();
    // Ids, as strings and without duplicates, of the screens named by screen schemes and workflow
    // transitions. The "Screens" section documents these ids, so it must be built after
    // "Workflows" and "Screen Schemes".
    private List<String> usedScreens = new ArrayList<>();
    // Trimmed group names without duplicates, collected from permissions, issue security,
    // notifications and role actors. "Roles" lists them after checking that each group still
    // exists.
    private List<String> usedGroups = new ArrayList<>();
    // Ids of the custom fields in the project's search scope, filled by "Fields". "Field
    // Configurations" leaves out any custom field missing from this list, so when the list is
    // empty no custom field appears there.
    private List<String> projectCustomFieldsContext = new ArrayList<>();

    // First service desk row of the project, keyed by column name. loadServiceManagementData takes
    // a non-empty map as the sign that the rows were already read.
    private Map<String, Object> AO_54307E_SERVICEDESK  = new HashMap<>();

    // Project being documented, set by groupRemoveUsers and initializeDate. getContentBlock
    // returns "" while it is null, so the builders it calls use it without checks.
    private Project project;

    // Confluence storage markup of the sections built so far, appended in section order;
    // getConfluenceHtml wraps it and escapes it for the REST response.
    public String confluenceHtml = "";

    // Attribute of the permission scheme read by getPermissionsContent; a value of "true" (any
    // case) shows extended project administration as yes.
    private static final String ADMIN_PROJECT = "ADMINISTER_PROJECTS.extended.enabled";
    // Custom field type key for which getOptionsList also lists the child options.
    private static final String CASCADING_SELECT_KEY =  "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect";
    // Help icon shown instead of a status badge when a request type maps a status that
    // StatusManager cannot find; it is the same markup getStatusBadge returns for a null status.
    private static final String EMPTY_STATUS = "<span class=\"aui-icon aui-icon-small aui-iconfont-help jira-issue-status-render-error\" title=\"No issue status information was provided\"></span>";

    // HTML message for the page when initializeDate refuses to render; it stays empty when
    // rendering is allowed.
    private String errorMessage = "";
    // Jira base URL set by initValues and prefixed to icon URLs and configuration links; it is
    // empty until initValues has run.
    private String baseUrl = "";
    // Set true by initializeDate only when the user may see an existing project; isProjectExist
    // exposes it.
    private boolean renderDocumentation = false;
    private boolean debug = true;
    // Set by loadServiceManagementData. While it is false the service management sections return
    // "" and stay out of both the page and the menu.
    private boolean isServiceManagementProject = false;

    // Maximum number of users listed per role unless showMoreUsers is "true"; the LIMIT_USERS
    // message quotes it.
    private static final int ROLE_USER_LIMIT = 50;
    private static final String PLUGIN_REMOVED = "<div class=\"aui-message aui-message-warning\">You are using the <b>Extender for Jira</b> trial license, " +
            "you can get a commercial license at <a target='_blank' href='https://marketplace.atlassian.com/1217643'>Atlassian Marketplace</a></div>";
    // Shown when the request gives neither a project key nor a project id.
    private static final String WRONG_DATA = "<div class=\"aui-message aui-message-error\"><p class=\"title\"><strong>:(</strong></p>" +
            "<p>Please provide correct data to generate the documentation or contact your Jira administrators</p></div>";

    // ID of the project's first customer portal (viewport) row. Request types, request type groups
    // and the portal link are looked up by it; it is empty when the project has no portal.
    private String customerPortalId = "";

    // Jira Service Desk
    private List<Map<String, Object>> AO_54307E_CAPABILITY  = new ArrayList<>();
    // Service management tables held as lists of rows, each row a map from column name to value as
    // ServiceManagementHelper returns them. The section builders and loadServiceManagementData
    // fill them when needed, and some are read by later sections: "Calendars" uses the calendars,
    // and several sections use the request types.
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
    // DEFAULT_LANGUAGE of the latest language support revision; it is compared, ignoring case,
    // with each language's locale to mark the default language.
    private String  AO_C7F17E_PROJECT_LANG_REV_DEFAULT  = "";
    private List<Map<String, Object>> AO_C7F17E_PROJECT_LANGUAGE  = new ArrayList<>();
    private List<Map<String, Object>> AO_C7F17E_LINGO  = new ArrayList<>();
    private List<Map<String, Object>> AO_C7F17E_LINGO_REVISION  = new ArrayList<>();
    private List<Map<String, Object>> AO_C7F17E_LINGO_TRANSLATION  = new ArrayList<>();

    // Names of the sections that can be hidden. A request parameter made of "hide" plus the name
    // without spaces (for example hideIssueTypeScreens) hides one section. doExecute only checks
    // whether any such parameter carries a value.
    private final String[]      documentationSections   = {"Issue Types","Priorities","Workflows","Issue Type Screens","Screen Schemes",
            "Screens","Fields","Field Context Configurations","Field Configuration Schemes","Field Configurations","Permissions","Issue Security",
            "Notifications","Versions","Components","Issue Links","Resolutions","Roles","Request Types","Knowledge Base","SLAs","Calendars","Queues","Language Support","Email Requests","Customer Notifications"};

    // The helpers come in through the constructor, and the Jira managers are looked up through
    // ComponentAccessor. The per-request fields are reset here and again in groupRemoveUsers and
    // doExecute.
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
        // Managers that have no ComponentAccessor shortcut are fetched by class.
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
        // Wraps one of the fixed messages in an AUI message box. The style "left-small" or
        // "left-long" only sets the left margin to 10px or 25px; any other style value, such as
        // "", adds no style. The key is matched ignoring case, and an unknown key gives an empty
        // paragraph.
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
        // Project administrators see the documentation only when the extender configuration flag
        // reads "true" and they hold ADMINISTER_PROJECTS on the current project, so the project
        // field must be set before this runs.
        return  extenderConfiguration.getProjectAdministratorsCanViewProjectDocumentation().equalsIgnoreCase("true") &&  userIsProjectAdministrator();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/project/{projectKey}")
    public Response groupRemoveUsers(
            @PathParam("projectKey") String projectKey
    ) {
        // REST export in Confluence storage format, served under
        // /documentation/project/{projectKey}. The license check runs first, then the project
        // lookup, then the permission check, so an unknown key returns its error message even to
        // users who could not view that project.
        if(!toolsHelper.isLicenseIsValid()){
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object>   response         = new HashMap<>();

        if(projectKey !=null && !projectKey.equals("")){
            project = this.projectManager.getProjectByCurrentKey(projectKey);
        }

        // A missing or unknown key returns status 500 with a JSON map holding "message"; the key
        // is put into the text unescaped.
        if(projectKey==null || projectKey.equals("") || project == null){
            response.put("message", "Project with key '"+ projectKey +"' does not exist. Please contact your Jira administrators");
            return Response.serverError().entity(response).build();
        }

        // Per-request state is reset before building, because the builders append to
        // confluenceHtml and read customerPortalId.
        this.projectKey = projectKey;
        this.confluenceHtml = "";
        this.customerPortalId  = "";
        this.isServiceManagementProject =  false;
        this.stringConfluenceFieldsContextTemp = "";
        // Only Jira administrators may export, plus administrators of this project when the
        // configuration allows it.
        if(! toolsHelper.isJiraAdministrator() && !isProjectAdminAndHasAccess()){
            return toolsHelper.permissionViolation();
        }

        // baseUrl must be set before any section builds links or icon URLs.
        initValues();
        // Resolves the project again from projectKey and sets renderDocumentation; the
        // errorMessage it may set is not used by this response.
        initializeDate();

        // Built first so that the Confluence page opens with the project details beside the table
        // of contents. It also loads the service management data. The HTML it returns is not used
        // here.
        getContentBlock("Project Details");

        // Only the side effect on confluenceHtml is used; the page HTML this returns is discarded.
        generateDocumentation();

        // A successful call returns a JSON map whose "content" entry holds the <ac:layout> markup.
        response.put("content", getConfluenceHtml());

        return Response.ok(response).build();
    }

    private void initializeDate() {
        // Resolves the project (by key when one is given, otherwise by projectId) and decides what
        // the page shows. The checks run in this order: permission, then missing key and id, then
        // unknown project. A null project makes isProjectAdmin false, so a non-administrator who
        // asks for an unknown key gets the permission message rather than the "does not exist"
        // one.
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
            // The key comes from the request, so it is escaped before it goes into the message.
            errorMessage = "<div class=\"aui-message\"><p class=\"title\"><strong>:(</strong></p>" +
                    "<p>Project with key '<b>" + escapeHtml(projectKey) + "</b>' does not exist. Please contact your Jira administrators</p></div>";
        } else {
            renderDocumentation = true;
        }
    }

    private static String escapeHtml(String value) {
        // Escapes the five HTML special characters and returns null for null. For example, a<b &
        // "c" becomes a&lt;b &amp; &quot;c&quot;. It is used for user names in getUserDate and for
        // the key in the not-found message.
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
        // Page entry point. It reads the display options, may redirect to the user's saved
        // settings, reads projectKey and projectId, and runs initializeDate. It builds no sections
        // itself.
        final HttpServletRequest httpServletRequest = getHttpRequest();
        // redirection to the login page for anonymous users
        if (!toolsHelper.isLoggedInUser()) {
            // Anonymous users are sent to the login page and the action returns NONE, so no view
            // is rendered.
            toolsHelper.redirectToLogin(httpServletRequest, getHttpResponse());
            return NONE;
        }
        hideProjectSummary = getString(httpServletRequest.getParameter("hideProjectSummary"));
        hideEmptyConfigurations = getString(httpServletRequest.getParameter("hideEmptyConfigurations"));
        hideFieldConfigurationFields = getString(httpServletRequest.getParameter("hideFieldConfigurationFields"));
        showMoreUsers = getString(httpServletRequest.getParameter("showMoreUsers"));
        pageWidth = getString(httpServletRequest.getParameter("pageWidth"));
        hideTranslations = getString(httpServletRequest.getParameter("hideTranslations"));
        // The saved settings are applied only when the request carries none of the display options
        // and no hide parameter; in that case the user is redirected to the stored settings.
        if (toolsHelper.isLoggedInUser()) {
            final String defaultSettings = extenderConfiguration.getProjectDocumentationConfiguration(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
            String hideSection = "";
            // Any non-empty hide parameter counts here, whereas isSectionHidden later requires the
            // exact value "true".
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
            // A projectId that is not a number makes Long.valueOf throw NumberFormatException.
            projectId = Long.valueOf(getString(httpServletRequest.getParameter("projectId")));
        }
        // renderDocumentation starts false on each request; only initializeDate sets it to true.
        renderDocumentation = false;
        if (httpServletRequest.getParameter("debug") != null) {
            debug = true;
        }
        initializeDate();
        // Confluence and service management state is reset here, as in groupRemoveUsers.
        confluenceHtml = "";
        customerPortalId = "";
        isServiceManagementProject = false;
        return "success";
    }

    private boolean userIsProjectAdministrator() {
        // Checks ADMINISTER_PROJECTS for the logged-in user on the current value of the project
        // field.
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
        // Escaped with toolsHelper because the value comes straight from a request parameter.
        return toolsHelper.easyEscapeHtml(pageWidth);
    }

    public String getProjectName() {
        // Returns an empty name when no project was resolved.
        return project != null ? toolsHelper.easyEscapeHtml(project.getName()) : "";
    }

    public String getProjectKey() {
        return toolsHelper.easyEscapeHtml(projectKey);
    }

    private String generateHelper(final String type, final String id) {
        // Side panel of a section: hidden with display none, absolutely positioned, showing the
        // section name and a link back to #menu_toc, which is the id of the menu div in
        // generateDocumentation. The element id helper_configuration_<id> and the data-id
        // attribute carry the section's anchor id, for example "issuetypes".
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
        // Reads jira.baseurl; every absolute URL in the documentation is built by prefixing this
        // value.
        baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    }

    public String generateDocumentation() {
        // Builds every section in a fixed order and returns the page HTML: the summary (unless
        // hidden), then the menu, then each section. The order matters. "Screens" reads
        // usedScreens from "Workflows" and "Screen Schemes", "Field Configurations" reads
        // projectCustomFieldsContext from "Fields", "Roles" lists the groups collected before it,
        // and "Calendars" reads the calendars loaded by "SLAs".
        final IssueTypeManager issueTypeManager = ComponentAccessor.getComponent(IssueTypeManager.class);
        final Collection<IssueType> projectIssueTypes = project.getIssueTypes();
        // Both maps cover every issue type of the instance, so a lookup for a scheme entry that
        // names an issue type outside the project still finds something; such entries carry the
        // "not used in project" lozenge.
        for (IssueType issueType : issueTypeManager.getIssueTypes()) {
            issueTypeMapHtml.put(issueType.getId(),
                    "<li style=\"padding: 0px 0 3px 20px;\"><img class=\"icon jira-icon-image\" src=\"" + baseUrl + issueType.getIconUrl() + "\">" +
                            toolsHelper.easyEscapeHtml(issueType.getName()) +
                            (projectIssueTypes.contains(issueType) ? "" : "&nbsp;&nbsp;<span class=\"extender-aui-lozenge aui-lozenge-error\">not used in project</span>") + "</li>");
            issueTypeConfluenceMapHtml.put(issueType.getId(),
                    "<ac:image ac:class=\"icon jira-icon-image\"><ri:url ri:value=\"" + baseUrl + issueType.getIconUrl() + "\"/></ac:image> " +
                            toolsHelper.easyEscapeHtml(issueType.getName()));
        }
        // Built even when it will be hidden, because it loads the service management data and sets
        // isServiceManagementProject, which the service management sections below depend on.
        final String summaryProject = getContentBlock("Summary of project configuration");
        final String stringIssueTypes = getContentBlockDiv("Issue Types");
        final String stringPriorities = getContentBlockDiv("Priorities");
        final String stringWorkflows = getContentBlockDiv("Workflows");
        final String stringIssueTypeScreens = getContentBlockDiv("Issue Type Screens");
        final String stringScreenSchemes = getContentBlockDiv("Screen Schemes");
        final String stringScreens = getContentBlockDiv("Screens");
        final String stringFields = getContentBlockDiv("Fields");
        // Takes the HTML that "Fields" left in stringFieldsContextTemp, so this line must stay
        // after the "Fields" line.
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
        // The menu is assembled last because each section added its own item while it was being
        // built. The left column holds the Jira sections and the right column the service
        // management and automation sections.
        final String fullStringMenu = "<div id=\"menu_toc\" style=\"padding: 20px 5px 20px 5px;\"><h1 id=\"Menu\">Menu</h1><hr><table class=\"aui\"><tbody><tr><td style=\"width: 50%; border: none;\">" +
                "<ul>" + stringMenu + "</ul></td><td style=\"width: 50%; border: none;\"><ul>" + stringMenuAdditional + "</ul></td></tr></tbody></table></div>";

        // The summary was computed above but is left out of the page when hideProjectSummary is
        // "true".
        return (!hideProjectSummary.equalsIgnoreCase("true") ? summaryProject : "") + fullStringMenu + stringIssueTypes + stringPriorities + stringWorkflows + stringIssueTypeScreens + stringScreenSchemes +
                stringScreens + stringFields + stringFieldsContext + stringFieldConfigurationSchemes + stringFieldConfigurations + stringPermissions
                + stringIssueSecurity + stringNotifications + stringVersions + stringComponents + stringIssueLinkTypes + stringResolutions + stringRoles + stringRequestTypes + stringKnowledgeBase + stringSlas + stringCalendars
                + stringQueues + stringLanguageSupport + stringEmailRequests + stringCustomerNotifications + stringAutomation;
    }

    private void addToStringMenu(final String type) {
        // The anchor is the section name lowercased with spaces removed. For example, "Issue Type
        // Screens" links to #issuetypescreens, which matches the div id that getContentBlockDiv
        // sets.
        if (!isSectionHidden(type)) {
            stringMenu += "<li><a href=\"#" + type.toLowerCase().replaceAll(" ", "") + "\"><b>" + type + "</b></a></li>";
        }
    }

    private void addToStringMenuAdditional(final String type) {
        // Uses the same anchor rule as addToStringMenu, for the right-hand menu column.
        if (!isSectionHidden(type)) {
            stringMenuAdditional += "<li><a href=\"#" + type.toLowerCase().replaceAll(" ", "") + "\"><b>" + type + "</b></a></li>";
        }
    }

    private String getStatusBadge(final Status status, final String cssStyle) {
        // A null status gets a help icon instead of a lozenge.
        if (status == null) {
            return "<span class=\"aui-icon aui-icon-small aui-iconfont-help jira-issue-status-render-error\" title=\"No issue status information was provided\"></span>";
        }
        // The colour name of the status category chooses the lozenge colour; a category coloured
        // "green", for example, gives jira-issue-status-lozenge-green. The status name is escaped.
        final String classStyle = "jira-issue-status-lozenge-" + status.getStatusCategory().getColorName().toLowerCase() + " jira-issue-status-lozenge extender-aui-lozenge aui-lozenge jira-issue-status-lozenge-indeterminate jira-issue-status-lozenge-max-width-medium";
        return "<span class=\"" + classStyle + "\" style=\"max-width: 100%; " + cssStyle + "\">" + toolsHelper.easyEscapeHtml(status.getName()) + "</span>";
    }

    /**
     * Returns the HTML of one section of the documentation, or "" when the section has nothing to show (getContentBlockDiv
     * then leaves it out). Besides the HTML it appends the section in Confluence storage format to confluenceHtml (what the
     * REST export returns), puts the section into the menu (the Jira sections into stringMenu, the service management and
     * automation sections into stringMenuAdditional) and fills what later sections read: the screens of the screen schemes
     * and transitions (usedScreens, read by "Screens"), the custom fields in the project's context (projectCustomFieldsContext,
     * read by "Field Configurations"), the "Field Context Configurations" section (stringFieldsContextTemp, built with
     * "Fields") and the groups met in permissions, issue security, notifications and roles (usedGroups, listed by "Roles").
     * A hidden section still collects that data, but adds nothing to the menu or to confluenceHtml.
     */
    public String getContentBlock(final String sectionName) {
        // Nothing is built without a project, so the builders below can use project freely.
        if (project == null) {
            return "";
        }
        // These two blocks write their own Confluence sections and skip the menu and the
        // empty-message handling below.
        if (sectionName.equals("Project Details")) {
            return getProjectDetailsBlock();
        }
        if (sectionName.equals("Summary of project configuration")) {
            return getProjectSummaryBlock();
        }
        // Each builder appends its Confluence markup to this buffer and returns its HTML, or ""
        // when it has nothing to show.
        final StringBuilder confluence = new StringBuilder();
        String configurationLink = "";
        // Message key used when the builder returns nothing; some sections override it below.
        String emptyMessage = "NO_CONFIG";
        boolean additionalMenu = false;
        String content;
        // The service management sections call their builder only for service projects; for other
        // projects their content is "" and they are dropped below.
        switch (sectionName) {
            case "Issue Types":
                content = getIssueTypesContent(confluence);
                break;
            case "Priorities":
                content = getPrioritiesContent(confluence);
                break;
            case "Workflows":
                content = getWorkflowsContent(confluence);
                break;
            case "Issue Type Screens":
                content = getIssueTypeScreensContent(confluence);
                break;
            case "Screen Schemes":
                content = getScreenSchemesContent(confluence);
                break;
            case "Screens":
                content = getScreensContent(confluence);
                break;
            case "Fields":
                content = getFieldsContent(confluence);
                break;
            case "Field Configuration Schemes":
                content = getFieldConfigurationSchemesContent(confluence);
                break;
            case "Field Configurations":
                content = getFieldConfigurationsContent(confluence);
                break;
            case "Permissions":
                emptyMessage = "NO_PERMISSION";
                content = getPermissionsContent(confluence);
                break;
            case "Issue Security":
                emptyMessage = "NO_SECURITY_SCHEME";
                content = getIssueSecurityContent(confluence);
                break;
            case "Notifications":
                emptyMessage = "NO_NOTIFICATION";
                content = getNotificationsContent(confluence);
                break;
            case "Versions":
                content = getVersionsContent(confluence);
                break;
            case "Components":
                content = getComponentsContent(confluence);
                break;
            case "Issue Links":
                content = getIssueLinksContent(confluence);
                break;
            case "Resolutions":
                content = getResolutionsContent(confluence);
                break;
            case "Roles":
                content = getRolesContent(confluence);
                break;
            case "Request Types":
                additionalMenu = true;
                configurationLink = "/servicedesk/admin/" + project.getKey() + "/request-types";
                content = isServiceManagementProject ? getRequestTypesContent(confluence) : "";
                break;
            case "Knowledge Base":
                additionalMenu = true;
                emptyMessage = "NO_KB";
                content = isServiceManagementProject ? getKnowledgeBaseContent(confluence) : "";
                break;
            case "SLAs":
                additionalMenu = true;
                content = isServiceManagementProject ? getSlasContent(confluence) : "";
                break;
            case "Calendars":
                additionalMenu = true;
                content = isServiceManagementProject ? getCalendarsContent(confluence) : "";
                break;
            case "Queues":
                additionalMenu = true;
                content = isServiceManagementProject ? getQueuesContent(confluence) : "";
                break;
            case "Language Support":
                additionalMenu = true;
                content = isServiceManagementProject ? getLanguageSupportContent(confluence) : "";
                break;
            case "Email Requests":
                additionalMenu = true;
                emptyMessage = "NO_EMAIL";
                content = isServiceManagementProject ? getEmailRequestsContent(confluence) : "";
                break;
            case "Customer Notifications":
                additionalMenu = true;
                content = isServiceManagementProject ? getCustomerNotificationsContent(confluence) : "";
                break;
            case "Automation":
                additionalMenu = true;
                content = isServiceManagementProject ? getAutomationContent(confluence) : "";
                break;
            // Unknown names return "" without touching the menu or confluenceHtml.
            default:
                return "";
        }
        if (content.equals("")) {
            // Service management sections of other projects are left out; an empty configuration shows a message
            // unless empty configurations are hidden.
            if (hideEmptyConfigurations.equalsIgnoreCase("true") || (additionalMenu && !isServiceManagementProject)) {
                return "";
            }
            // The empty-configuration message becomes the section's content, so the section still
            // appears and is still listed in the menu.
            content = getAuiMessage(emptyMessage, "");
            // The Confluence page receives the message text with every tag removed; "<div
            // class=...><p>There are currently no notifications for this project</p></div>"
            // becomes just the sentence.
            confluence.append("<p>").append(content.replaceAll("<[^>]+>", "")).append("</p>");
        }
        // A hidden section has already run its builder above, so the shared collections are
        // filled, but it adds nothing to confluenceHtml here.
        if (!isSectionHidden(sectionName)) {
            confluenceHtml += getConfluenceSingleSection(true) + getConfluenceTitleLvlOne(sectionName) + confluence + getConfluenceSingleSection(false);
        }
        if (additionalMenu) {
            addToStringMenuAdditional(sectionName);
        } else {
            addToStringMenu(sectionName);
        }
        if (sectionName.equals("Fields") && !stringFieldsContextTemp.equals("")) {
            // "Field Context Configurations" follows "Fields" (generateDocumentation takes its HTML from stringFieldsContextTemp).
            if (!isSectionHidden("Field Context Configurations")) {
                confluenceHtml += getConfluenceSingleSection(true) + getConfluenceTitleLvlOne("Field Context Configurations") + stringConfluenceFieldsContextTemp
                        + getConfluenceSingleSection(false);
            }
            addToStringMenu("Field Context Configurations");
        }
        // Only "Request Types" sets a configuration link for the title.
        return getTitle(sectionName, configurationLink) + content;
    }

    /**
     * Reads the service management data that several sections share: whether the project is a service project, its
     * service desk row (customerPortalId is the portal of the project) and its request types.
     */
    private void loadServiceManagementData() {
        // isServiceManagementProject is recomputed on every call. The rows are read only once
        // while a service desk row has been found; if none was found, the map stays empty and the
        // next call reads again.
        isServiceManagementProject = isServiceManagementProject();
        if (!isServiceManagementProject || !AO_54307E_SERVICEDESK.isEmpty()) {
            return;
        }
        final List<Map<String, Object>> serviceDesks = serviceManagementHelper.getAO_54307E_SERVICEDESK(project);
        if (!serviceDesks.isEmpty()) {
            // Only the first service desk row is used.
            AO_54307E_SERVICEDESK = serviceDesks.get(0);
        }
        AO_54307E_VIEWPORT = serviceManagementHelper.getAO_54307E_VIEWPORT(project);
        if (!AO_54307E_VIEWPORT.isEmpty()) {
            // The first viewport row is taken as the project's portal. Its request types are
            // sorted by FORM_ORDER, and every later request type lookup goes through this list.
            customerPortalId = getNotNull(AO_54307E_VIEWPORT.get(0).get("ID"));
            AO_54307E_VIEWPORTFORM = sortRows(serviceManagementHelper.getAO_54307E_VIEWPORTFORM(customerPortalId), "FORM_ORDER");
        }
    }

    private String getServiceDeskId() {
        // ID of the loaded service desk row, or "" when none was loaded; several service
        // management queries are keyed by it.
        return getNotNull(AO_54307E_SERVICEDESK.get("ID"));
    }

    /**
     * Joins the values of one column of the rows with commas, e.g. "10,11", for the "in" queries of the
     * ServiceManagementHelper; rows without a value are skipped.
     */
    private String getIds(final List<Map<String, Object>> rows, final String column) {
        // Keeps row order and lists each value once: rows with IDs 10, 11, 10 plus a row without
        // an ID give "10,11". No rows give "".
        final List<String> ids = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            final String id = getNotNull(row.get(column));
            if (!id.equals("") && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return String.join(",", ids);
    }

    /**
     * Sorts the rows by a numeric order column; rows without a number keep their place at the end.
     */
    private List<Map<String, Object>> sortRows(final List<Map<String, Object>> rows, final String column) {
        // Sorts a copy, so the input list is not changed. Missing or non-numeric values sort as
        // Long.MAX_VALUE, after every number. List.sort is stable, so those rows keep their
        // relative order: orders "2", "x", "1", "" become "1", "2", "x", "".
        final List<Map<String, Object>> sorted = new ArrayList<>(rows);
        sorted.sort((one, two) -> Long.compare(toolsHelper.isNumeric(getNotNull(one.get(column))) ? Long.parseLong(getNotNull(one.get(column))) : Long.MAX_VALUE,
                toolsHelper.isNumeric(getNotNull(two.get(column))) ? Long.parseLong(getNotNull(two.get(column))) : Long.MAX_VALUE));
        return sorted;
    }

    private String getFieldNameById(final String fieldId) {
        // Custom field ids and system field ids are resolved by different FieldService methods.
        return fieldService.isCustomField(fieldId) ? fieldService.getCustomFieldName(fieldId) : fieldService.getFieldName(fieldId);
    }

    /**
     * The project's details (only the REST export asks for them): the Confluence page starts with them, next to the menu.
     */
    private String getProjectDetailsBlock() {
        // Loads the service management data first, because isServiceManagementProject decides
        // whether the portal rows are added.
        loadServiceManagementData();
        // The lead is shown as display name plus user name; if the key resolves to no user, the
        // raw key is shown instead.
        final ApplicationUser lead = project.getLeadUserKey() != null ? toolsHelper.getUserByKey(project.getLeadUserKey()) : null;
        // LinkedHashMap keeps the rows in the order they are put.
        final Map<String, String> details = new LinkedHashMap<>();
        details.put("Name", project.getName());
        details.put("Key", project.getKey());
        details.put("Id", project.getId() + "");
        details.put("Project lead", lead != null ? lead.getDisplayName() + " (" + lead.getName() + ")" : getNotNull(project.getLeadUserKey()));
        details.put("Project type", project.getProjectTypeKey() != null ? project.getProjectTypeKey().getKey() : "");
        details.put("Archived", getYesOrNoString(project.isArchived()));
        details.put("Link", baseUrl + "/browse/" + project.getKey());
        final StringBuilder html = new StringBuilder("<table class=\"aui\"><tbody>");
        // The details open a two-column Confluence layout. Its closing part, from
        // getConfluenceDoubleSection(false), puts the table of contents into the right-hand cell.
        final StringBuilder confluence = new StringBuilder(getConfluenceDoubleSection(true) + getConfluenceTitleLvlOne("Project Details") + "<table><tbody>");
        for (Map.Entry<String, String> detail : details.entrySet()) {
            html.append(getProjectSummaryTr(detail.getKey(), detail.getValue()));
            confluence.append(getConfluenceProjectSummaryTr(detail.getKey(), detail.getValue()));
        }
        html.append("</tbody></table>");
        confluence.append("</tbody></table>");
        if (isServiceManagementProject) {
            // On the page the portal rows continue the table; on the Confluence page they get their own title.
            html.setLength(html.length() - "</tbody></table>".length());
            confluence.append(getConfluenceTitleLvlOne("Customer Portal Details")).append("<table><tbody>");
            for (Map.Entry<String, String> detail : getCustomerPortalDetails().entrySet()) {
                html.append(getProjectSummaryTr(detail.getKey(), detail.getValue()));
                confluence.append(getConfluenceProjectSummaryTr(detail.getKey(), detail.getValue()));
            }
            html.append("</tbody></table>");
            confluence.append("</tbody></table>");
        }
        // Written to confluenceHtml directly because this block bypasses getContentBlock; no hide
        // option is checked for it.
        confluenceHtml += confluence + getConfluenceDoubleSection(false);
        return getTitle("Project Details") + html;
    }

    private Map<String, String> getCustomerPortalDetails() {
        final Map<String, String> portal = new LinkedHashMap<>();
        // Missing viewport or participant rows are read as empty maps, so every value below falls
        // back to "" or "no".
        final Map<String, Object> viewport = AO_54307E_VIEWPORT.isEmpty() ? new HashMap<>() : AO_54307E_VIEWPORT.get(0);
        AO_54307E_PARTICIPANTSETTINGS = serviceManagementHelper.getAO_54307E_PARTICIPANTSETTINGS(getServiceDeskId());
        final Map<String, Object> participants = AO_54307E_PARTICIPANTSETTINGS.isEmpty() ? new HashMap<>() : AO_54307E_PARTICIPANTSETTINGS.get(0);
        portal.put("Customer portal", getNotNull(viewport.get("NAME")));
        portal.put("Portal description", getNotNull(viewport.get("DESCRIPTION")));
        // The link is built only when a portal was found, and it relies on baseUrl being set.
        portal.put("Portal link", customerPortalId.equals("") ? "" : baseUrl + "/servicedesk/customer/portal/" + customerPortalId);
        // getYesOrNoString turns a null column into "no".
        portal.put("Customers can sign up", getYesOrNoString(AO_54307E_SERVICEDESK.get("PUBLIC_SIGNUP")));
        portal.put("Open customer access", getYesOrNoString(AO_54307E_SERVICEDESK.get("OPEN_CUSTOMER_ACCESS")));
        portal.put("Request participants can be searched", getYesOrNoString(participants.get("AUTOCOMPLETE_ENABLED")));
        portal.put("Customers can share requests", getYesOrNoString(participants.get("MANAGE_ENABLED")));
        return portal;
    }

    /**
     * The summary above the menu: the schemes the project uses, one row each.
     */
    private String getProjectSummaryBlock() {
        // Loads the service management data because the summary adds the portal rows for service
        // projects. On the page path this block runs first, so this is where the service
        // management state gets set.
        loadServiceManagementData();
        final Map<String, String> summary = new LinkedHashMap<>();
        final ApplicationUser lead = project.getLeadUserKey() != null ? toolsHelper.getUserByKey(project.getLeadUserKey()) : null;
        summary.put("Project", project.getName() + " (" + project.getKey() + ")");
        summary.put("Project lead", lead != null ? lead.getDisplayName() + " (" + lead.getName() + ")" : getNotNull(project.getLeadUserKey()));
        summary.put("Project type", project.getProjectTypeKey() != null ? project.getProjectTypeKey().getKey() : "");
        final FieldConfigScheme issueTypeScheme = issueTypeSchemeManager.getConfigScheme(project);
        // The fallback names are shown when the manager returns no scheme.
        summary.put("Issue type scheme", issueTypeScheme != null ? issueTypeScheme.getName() : "Default Issue Type Scheme");
        summary.put("Issue types", project.getIssueTypes().size() + "");
        final FieldConfigScheme priorityScheme = prioritySchemeManager.getScheme(project);
        summary.put("Priority scheme", priorityScheme != null ? priorityScheme.getName() : "Default priority scheme");
        final AssignableWorkflowScheme workflowScheme = workflowSchemeManager.getWorkflowSchemeObj(project);
        summary.put("Workflow scheme", workflowScheme != null ? workflowScheme.getName() : "Default Workflow Scheme");
        final IssueTypeScreenScheme issueTypeScreenScheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(project);
        summary.put("Issue type screen scheme", issueTypeScreenScheme != null ? issueTypeScreenScheme.getName() : "");
        final FieldConfigurationScheme fieldConfigurationScheme = fieldLayoutManager.getFieldConfigurationScheme(project);
        summary.put("Field configuration scheme", fieldConfigurationScheme != null ? fieldConfigurationScheme.getName() : "System Default Field Configuration");
        final Scheme permissionScheme = permissionSchemeManager.getSchemeFor(project);
        summary.put("Permission scheme", permissionScheme != null ? permissionScheme.getName() : "None");
        final Scheme notificationScheme = notificationSchemeManager.getSchemeFor(project);
        summary.put("Notification scheme", notificationScheme != null ? notificationScheme.getName() : "None");
        final Scheme issueSecurityScheme = issueSecuritySchemeManager.getSchemeFor(project);
        summary.put("Issue security scheme", issueSecurityScheme != null ? issueSecurityScheme.getName() : "None");
        if (isServiceManagementProject) {
            summary.putAll(getCustomerPortalDetails());
        }
        final StringBuilder html = new StringBuilder("<table class=\"aui\"><tbody>");
        final StringBuilder confluence = new StringBuilder("<table><tbody>");
        for (Map.Entry<String, String> row : summary.entrySet()) {
            html.append(getProjectSummaryTr(row.getKey(), row.getValue()));
            confluence.append(getConfluenceProjectSummaryTr(row.getKey(), row.getValue()));
        }
        html.append("</tbody></table>");
        confluence.append("</tbody></table>");
        // The Confluence part follows the hide option. The HTML is always returned, and
        // generateDocumentation decides whether to show it.
        if (!hideProjectSummary.equalsIgnoreCase("true")) {
            confluenceHtml += getConfluenceSingleSection(true) + getConfluenceTitleLvlOne("Summary of project configuration") + confluence + getConfluenceSingleSection(false);
        }
        // The div id follows the section anchor rule: the name lowercased with spaces removed.
        return "<div id=\"summaryofprojectconfiguration\" style=\"padding: 20px 5px 20px 5px;\">" + getTitle("Summary of project configuration") + html + "</div>";
    }

    /**
     * The translations of a name for the installed languages, as list items ("" when translations are hidden or no
     * language has its own text).
     */
    private String getTranslations(final String name, final Function<String, String> translation) {
        // The translation function receives the locale's toString form, such as "de_DE", and
        // returns the text for that locale.
        if (hideTranslations.equalsIgnoreCase("true")) {
            return "";
        }
        final StringBuilder translations = new StringBuilder();
        for (Locale locale : localeManager.getInstalledLocales()) {
            final String translated = translation.apply(locale.toString());
            // Only real translations are listed. Null, empty, and texts equal to the name are
            // skipped, so a language without its own text adds no item.
            if (translated != null && !translated.equals("") && !translated.equals(name)) {
                translations.append("<li>").append(toolsHelper.easyEscapeHtml(locale.getDisplayName())).append(": ").append(toolsHelper.easyEscapeHtml(translated)).append("</li>");
            }
        }
        return translations.length() == 0 ? "" : "<ul>" + translations + "</ul>";
    }

    private String getIssueTypesContent(final StringBuilder confluence) {
        // Builds one row per project issue type, showing its workflow, screen scheme and field
        // configuration. The cells after the Id column are shared by the HTML and Confluence rows;
        // their @@yes@@ and @@no@@ markers become lozenges or status macros in
        // replaceAllYesNoBadge.
        final FieldConfigScheme issueTypeScheme = issueTypeSchemeManager.getConfigScheme(project);
        final String schemeName = issueTypeScheme != null ? issueTypeScheme.getName() : "Default Issue Type Scheme";
        final String header = "<tr><th>Issue type</th><th>Id</th><th>Sub-task</th><th>Workflow</th><th>Screen scheme</th><th>Field configuration</th><th>Description</th>"
                + (hideTranslations.equalsIgnoreCase("true") ? "" : "<th>Translations</th>") + "</tr>";
        final StringBuilder rows = new StringBuilder();
        final StringBuilder confluenceRows = new StringBuilder();
        for (IssueType issueType : project.getIssueTypes()) {
            final FieldLayout fieldLayout = getFieldLayout(project, issueType);
            String screenSchemeName = "";
            // getIssueTypeScreenScheme throws when the scheme has neither an entry for this issue
            // type nor a default entry; the cell is then left empty.
            try {
                screenSchemeName = getIssueTypeScreenScheme(project, issueType).getName();
            } catch (Exception e) {
                log.debug("No screen scheme for the issue type " + issueType.getId() + ": " + e.getMessage());
            }
            final String cells = "<td>@@" + getYesOrNoString(issueType.isSubTask()) + "@@</td>"
                    + "<td>" + toolsHelper.easyEscapeHtml(getNotNull(getWorkflow(project, issueType))) + "</td>"
                    + "<td>" + toolsHelper.easyEscapeHtml(screenSchemeName) + "</td>"
                    + "<td>" + toolsHelper.easyEscapeHtml(fieldLayout != null && fieldLayout.getName() != null ? fieldLayout.getName() : "Default Field Configuration") + "</td>"
                    + "<td>" + toolsHelper.easyEscapeHtml(getNotNull(issueType.getDescription())) + "</td>"
                    + (hideTranslations.equalsIgnoreCase("true") ? "" : "<td>" + getTranslations(issueType.getName(), issueType::getNameTranslation) + "</td>");
            rows.append("<tr><td><img class=\"icon jira-icon-image\" src=\"").append(baseUrl).append(issueType.getIconUrl()).append("\">&nbsp;")
                    .append(toolsHelper.easyEscapeHtml(issueType.getName())).append("</td><td>").append(getIdLozenge(issueType.getId())).append("</td>").append(cells).append("</tr>");
            // The Confluence row uses the image macro form of the issue type and the plain id.
            confluenceRows.append("<tr><td>").append(getNotNull(issueTypeConfluenceMapHtml.get(issueType.getId()))).append("</td><td>").append(issueType.getId()).append("</td>").append(cells).append("</tr>");
        }
        // A project without issue types yields "", so getContentBlock shows the empty message
        // instead.
        if (rows.length() == 0) {
            return "";
        }
        confluence.append(getConfluenceTitleLvlTwo("Issue type scheme: " + toolsHelper.easyEscapeHtml(schemeName)))
                .append("<table><tbody>").append(header).append(replaceAllYesNoBadge(confluenceRows.toString(), "confluence")).append("</tbody></table>");
        // A configuration link is given only when the project has its own issue type scheme.
        return getCategoryStartBlock("Issue type scheme: " + toolsHelper.easyEscapeHtml(schemeName), false, true,
                issueTypeScheme != null ? "/secure/admin/ConfigureOptionSchemes!default.jspa?fieldId=issuetype&schemeId=" + issueTypeScheme.getId() : "")
                + "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + replaceAllYesNoBadge(rows.toString(), "jira") + "</tbody></table>"
                + getCategoryEndBlock(true);
    }

    private String getPrioritiesContent(final StringBuilder confluence) {
        final FieldConfigScheme priorityScheme = prioritySchemeManager.getScheme(project);
        final String schemeName = priorityScheme != null ? priorityScheme.getName() : "Default priority scheme";
        final PriorityManager priorityManager = ComponentAccessor.getComponent(PriorityManager.class);
        final String header = "<tr><th>Priority</th><th>Id</th><th>Description</th>" + (hideTranslations.equalsIgnoreCase("true") ? "" : "<th>Translations</th>") + "</tr>";
        final StringBuilder rows = new StringBuilder();
        final StringBuilder confluenceRows = new StringBuilder();
        // With a scheme, the priorities come from the option ids of its default mapping, in that
        // order, skipping ids PriorityManager no longer knows. Without a scheme, every priority is
        // listed.
        final FieldConfig priorityConfig = priorityScheme != null ? prioritySchemeManager.getFieldConfigForDefaultMapping(priorityScheme) : null;
        final List<Priority> priorities = new ArrayList<>();
        if (priorityConfig != null) {
            for (String priorityId : prioritySchemeManager.getOptions(priorityConfig)) {
                final Priority schemePriority = priorityManager.getPriority(priorityId);
                if (schemePriority != null) {
                    priorities.add(schemePriority);
                }
            }
        } else {
            priorities.addAll(priorityManager.getPriorities());
        }
        for (Priority priority : priorities) {
            final String cells = "<td>" + toolsHelper.easyEscapeHtml(getNotNull(priority.getDescription())) + "</td>"
                    + (hideTranslations.equalsIgnoreCase("true") ? "" : "<td>" + getTranslations(priority.getName(), priority::getNameTranslation) + "</td>");
            // getCompleteIconUrl is used as it is, without baseUrl.
            rows.append("<tr><td><img class=\"icon jira-icon-image\" src=\"").append(getNotNull(priority.getCompleteIconUrl())).append("\">&nbsp;")
                    .append(toolsHelper.easyEscapeHtml(priority.getName())).append("</td><td>").append(getIdLozenge(priority.getId())).append("</td>").append(cells).append("</tr>");
            confluenceRows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(priority.getName())).append("</td><td>").append(priority.getId()).append("</td>").append(cells).append("</tr>");
        }
        if (rows.length() == 0) {
            return "";
        }
        confluence.append(getConfluenceTitleLvlTwo("Priority scheme: " + toolsHelper.easyEscapeHtml(schemeName)))
                .append("<table><tbody>").append(header).append(confluenceRows).append("</tbody></table>");
        return getCategoryStartBlock("Priority scheme: " + toolsHelper.easyEscapeHtml(schemeName), false, true,
                priorityScheme != null ? "/secure/admin/EditPriorityScheme!default.jspa?schemeId=" + priorityScheme.getId() : "")
                + "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + rows + "</tbody></table>"
                + getCategoryEndBlock(true);
    }

    private String getWorkflowsContent(final StringBuilder confluence) {
        // Documents each workflow the project's issue types use: its issue types, its statuses,
        // and its transitions together with their screens.
        final AssignableWorkflowScheme workflowScheme = workflowSchemeManager.getWorkflowSchemeObj(project);
        // The workflows the project's issue types use, each with its issue types.
        final Map<String, List<String>> workflows = new LinkedHashMap<>();
        for (IssueType issueType : project.getIssueTypes()) {
            final String workflowName = getWorkflow(project, issueType);
            // An issue type whose workflow name is null is left out.
            if (workflowName != null) {
                workflows.computeIfAbsent(workflowName, name -> new ArrayList<>()).add(issueType.getId());
            }
        }
        final StringBuilder html = new StringBuilder();
        if (workflowScheme != null) {
            html.append(getParagraph("Workflow scheme", toolsHelper.easyEscapeHtml(workflowScheme.getName())));
            confluence.append("<p>Workflow scheme: <strong>").append(toolsHelper.easyEscapeHtml(workflowScheme.getName())).append("</strong></p>");
        }
        // first controls both the separator (the first block gets no <hr>) and the result: if no
        // workflow could be loaded, the section is "".
        boolean first = true;
        for (Map.Entry<String, List<String>> entry : workflows.entrySet()) {
            final JiraWorkflow jiraWorkflow = ComponentAccessor.getWorkflowManager().getWorkflow(entry.getKey());
            // A name the workflow manager does not resolve is skipped.
            if (jiraWorkflow == null) {
                continue;
            }
            final StringBuilder issueTypes = new StringBuilder();
            final StringBuilder confluenceIssueTypes = new StringBuilder();
            for (String issueTypeId : entry.getValue()) {
                issueTypes.append(getNotNull(issueTypeMapHtml.get(issueTypeId)));
                confluenceIssueTypes.append("<li>").append(getNotNull(issueTypeConfluenceMapHtml.get(issueTypeId))).append("</li>");
            }
            final StringBuilder statuses = new StringBuilder();
            final StringBuilder confluenceStatuses = new StringBuilder();
            for (Status status : jiraWorkflow.getLinkedStatusObjects()) {
                statuses.append(getStatusBadge(status, "margin: 2px;")).append(" ");
                // On the Confluence page every status becomes a grey status macro, whatever its
                // category.
                confluenceStatuses.append(getConfluenceGenericStatus("Grey", toolsHelper.easyEscapeHtml(status.getName()))).append(" ");
            }
            final String header = "<tr><th>Transition</th><th>Id</th><th>Screen</th></tr>";
            final StringBuilder transitions = new StringBuilder();
            final StringBuilder confluenceTransitions = new StringBuilder();
            for (ActionDescriptor actionDescriptor : jiraWorkflow.getAllActions()) {
                String screenName = "";
                String screenId = "";
                try {
                    // A transition without a screen leaves name and id empty. Exceptions are
                    // logged at debug level and the row is still written.
                    final FieldScreen fieldScreen = new WorkflowActionsBean().getFieldScreenForView(actionDescriptor);
                    if (fieldScreen != null) {
                        screenName = fieldScreen.getName();
                        screenId = fieldScreen.getId() + "";
                        // The transition screens are documented in "Screens" too.
                        if (!usedScreens.contains(screenId)) {
                            usedScreens.add(screenId);
                        }
                    }
                } catch (Exception e) {
                    log.debug("No screen for the transition " + actionDescriptor.getId() + ": " + e.getMessage());
                }
                transitions.append("<tr><td>").append(toolsHelper.easyEscapeHtml(actionDescriptor.getName())).append("</td><td>").append(getIdLozenge(actionDescriptor.getId()))
                        .append("</td><td>").append(toolsHelper.easyEscapeHtml(screenName)).append(screenId.equals("") ? "" : " " + getIdLozenge(screenId)).append("</td></tr>");
                confluenceTransitions.append("<tr><td>").append(toolsHelper.easyEscapeHtml(actionDescriptor.getName())).append("</td><td>").append(actionDescriptor.getId())
                        .append("</td><td>").append(toolsHelper.easyEscapeHtml(screenName)).append("</td></tr>");
            }
            // Link to the ExtenderWorkflowDocumentation page, with the workflow name URL-encoded.
            final String documentationLink = baseUrl + "/secure/ExtenderWorkflowDocumentation.jspa?workflowName=" + toolsHelper.encodeURIComponent(jiraWorkflow.getName());
            html.append(getCategoryStartBlock(toolsHelper.easyEscapeHtml(jiraWorkflow.getName()), !first, true,
                    "/secure/admin/workflows/ViewWorkflowSteps.jspa?workflowMode=live&workflowName=" + toolsHelper.encodeURIComponent(jiraWorkflow.getName())))
                    .append(getParagraph("Description", toolsHelper.easyEscapeHtml(getNotNull(jiraWorkflow.getDescription()))))
                    .append(getParagraph("Issue types", "")).append("<ul style=\"list-style: none;\">").append(issueTypes).append("</ul>")
                    .append(getParagraph("Statuses", "")).append("<p>").append(statuses).append("</p>")
                    .append(getParagraph("Transitions", "")).append("<table class=\"aui\"><thead>").append(header).append("</thead><tbody>").append(transitions).append("</tbody></table>")
                    .append("<p><a target=\"_blank\" href=\"").append(documentationLink).append("\">Workflow documentation</a></p>")
                    .append(getCategoryEndBlock(true));
            // Each Confluence workflow block ends with an empty paragraph that serves as spacing.
            confluence.append(getConfluenceTitleLvlTwo(toolsHelper.easyEscapeHtml(jiraWorkflow.getName())))
                    .append("<p>").append(toolsHelper.easyEscapeHtml(getNotNull(jiraWorkflow.getDescription()))).append("</p>")
                    .append(getConfluenceTitleLvlThree("Issue types")).append("<ul>").append(confluenceIssueTypes).append("</ul>")
                    .append(getConfluenceTitleLvlThree("Statuses")).append("<p>").append(confluenceStatuses).append("</p>")
                    .append(getConfluenceTitleLvlThree("Transitions")).append("<table><tbody>").append(header).append(confluenceTransitions).append("</tbody></table>")
                    .append(getConfluenceEmptyTagP());
            first = false;
        }
        return first ? "" : html.toString();
    }

    private String getIssueTypeScreensContent(final StringBuilder confluence) {
        // Without an issue type screen scheme the section is "" and shows the empty message.
        final IssueTypeScreenScheme issueTypeScreenScheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(project);
        if (issueTypeScreenScheme == null) {
            return "";
        }
        final String header = "<tr><th>Issue type</th><th>Screen scheme</th></tr>";
        final StringBuilder rows = new StringBuilder();
        final StringBuilder confluenceRows = new StringBuilder();
        for (IssueType issueType : project.getIssueTypes()) {
            String screenScheme = "";
            // When the lookup fails, the HTML row keeps the issue type with an empty scheme cell,
            // and the Confluence row uses the still-empty screenScheme.
            try {
                final FieldScreenScheme fieldScreenScheme = getIssueTypeScreenScheme(project, issueType);
                screenScheme = toolsHelper.easyEscapeHtml(fieldScreenScheme.getName());
                rows.append("<tr><td><ul style=\"list-style: none; margin: 0;\">").append(getNotNull(issueTypeMapHtml.get(issueType.getId()))).append("</ul></td><td>")
                        .append(screenScheme).append(" ").append(getIdLozenge(fieldScreenScheme.getId())).append("</td></tr>");
            } catch (Exception e) {
                log.debug("No screen scheme for the issue type " + issueType.getId() + ": " + e.getMessage());
                rows.append("<tr><td><ul style=\"list-style: none; margin: 0;\">").append(getNotNull(issueTypeMapHtml.get(issueType.getId()))).append("</ul></td><td></td></tr>");
            }
            confluenceRows.append("<tr><td>").append(getNotNull(issueTypeConfluenceMapHtml.get(issueType.getId()))).append("</td><td>").append(screenScheme).append("</td></tr>");
        }
        confluence.append(getConfluenceTitleLvlTwo("Issue type screen scheme: " + toolsHelper.easyEscapeHtml(issueTypeScreenScheme.getName())))
                .append("<p>").append(toolsHelper.easyEscapeHtml(getNotNull(issueTypeScreenScheme.getDescription()))).append("</p>")
                .append("<table><tbody>").append(header).append(confluenceRows).append("</tbody></table>");
        return getCategoryStartBlock("Issue type screen scheme: " + toolsHelper.easyEscapeHtml(issueTypeScreenScheme.getName()), false, true,
                "/secure/admin/ConfigureIssueTypeScreenScheme.jspa?id=" + issueTypeScreenScheme.getId())
                + getParagraph("Description", toolsHelper.easyEscapeHtml(getNotNull(issueTypeScreenScheme.getDescription())))
                + "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + rows + "</tbody></table>"
                + getCategoryEndBlock(true);
    }

    private String getScreenSchemesContent(final StringBuilder confluence) {
        // Each screen scheme is collected once, by id, in the order the issue types first name it.
        final Map<Long, FieldScreenScheme> screenSchemes = new LinkedHashMap<>();
        for (IssueType issueType : project.getIssueTypes()) {
            try {
                final FieldScreenScheme fieldScreenScheme = getIssueTypeScreenScheme(project, issueType);
                screenSchemes.putIfAbsent(fieldScreenScheme.getId(), fieldScreenScheme);
            } catch (Exception e) {
                log.debug("No screen scheme for the issue type " + issueType.getId() + ": " + e.getMessage());
            }
        }
        final StringBuilder html = new StringBuilder();
        final String header = "<tr><th>Issue operation</th><th>Screen</th></tr>";
        boolean first = true;
        for (FieldScreenScheme fieldScreenScheme : screenSchemes.values()) {
            final StringBuilder rows = new StringBuilder();
            final StringBuilder confluenceRows = new StringBuilder();
            for (FieldScreenSchemeItem fieldScreenSchemeItem : fieldScreenScheme.getFieldScreenSchemeItems()) {
                // An item without an issue operation is the scheme's default entry; other items
                // show the translated operation name.
                final String operationName = fieldScreenSchemeItem.getIssueOperation() == null ? "Default"
                        : toolsHelper.getI18nHelper().getText(fieldScreenSchemeItem.getIssueOperation().getNameKey());
                final FieldScreen fieldScreen = fieldScreenSchemeItem.getFieldScreen();
                final String screenName = fieldScreen != null ? toolsHelper.easyEscapeHtml(fieldScreen.getName()) : "";
                // Every screen a scheme names goes into usedScreens for the "Screens" section.
                if (fieldScreenSchemeItem.getFieldScreenId() != null && !usedScreens.contains(fieldScreenSchemeItem.getFieldScreenId() + "")) {
                    usedScreens.add(fieldScreenSchemeItem.getFieldScreenId() + "");
                }
                rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(operationName)).append("</td><td>").append(screenName).append(" ")
                        .append(getIdLozenge(fieldScreenSchemeItem.getFieldScreenId())).append("</td></tr>");
                confluenceRows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(operationName)).append("</td><td>").append(screenName).append("</td></tr>");
            }
            html.append(getCategoryStartBlock(toolsHelper.easyEscapeHtml(fieldScreenScheme.getName()), !first, true,
                    "/secure/admin/ConfigureFieldScreenScheme.jspa?id=" + fieldScreenScheme.getId()))
                    .append(getParagraph("Description", toolsHelper.easyEscapeHtml(getNotNull(fieldScreenScheme.getDescription()))))
                    .append("<table class=\"aui\"><thead>").append(header).append("</thead><tbody>").append(rows).append("</tbody></table>")
                    .append(getCategoryEndBlock(true));
            confluence.append(getConfluenceTitleLvlTwo(toolsHelper.easyEscapeHtml(fieldScreenScheme.getName())))
                    .append("<table><tbody>").append(header).append(confluenceRows).append("</tbody></table>");
            first = false;
        }
        return html.toString();
    }

    private String getScreensContent(final StringBuilder confluence) {
        final StringBuilder html = new StringBuilder();
        final String header = "<tr><th>Tab</th><th>Fields</th></tr>";
        boolean first = true;
        // Walks usedScreens in the order earlier sections added them; ids that are not numeric or
        // no longer resolve to a screen are skipped.
        for (String screenId : usedScreens) {
            final FieldScreen fieldScreen = toolsHelper.isNumeric(screenId) ? fieldScreenManager.getFieldScreen(Long.valueOf(screenId)) : null;
            if (fieldScreen == null) {
                continue;
            }
            final StringBuilder rows = new StringBuilder();
            final StringBuilder confluenceRows = new StringBuilder();
            for (FieldScreenTab fieldScreenTab : fieldScreen.getTabs()) {
                final StringBuilder fields = new StringBuilder();
                for (FieldScreenLayoutItem fieldScreenLayoutItem : fieldScreenTab.getFieldScreenLayoutItems()) {
                    // Uses the raw field id when the item has no orderable field.
                    final String fieldName = fieldScreenLayoutItem.getOrderableField() != null ? fieldScreenLayoutItem.getOrderableField().getName() : fieldScreenLayoutItem.getFieldId();
                    fields.append("<li>").append(toolsHelper.easyEscapeHtml(getNotNull(fieldName))).append("</li>");
                }
                rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(fieldScreenTab.getName())).append("</td><td><ol>").append(fields).append("</ol></td></tr>");
                // The same escaped field list is used for both outputs.
                confluenceRows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(fieldScreenTab.getName())).append("</td><td><ol>").append(fields).append("</ol></td></tr>");
            }
            html.append(getCategoryStartBlock(toolsHelper.easyEscapeHtml(fieldScreen.getName()) + " " + getIdLozenge(fieldScreen.getId()), !first, true,
                    "/secure/admin/ConfigureFieldScreen.jspa?id=" + fieldScreen.getId()))
                    .append(getParagraph("Description", toolsHelper.easyEscapeHtml(getNotNull(fieldScreen.getDescription()))))
                    .append("<table class=\"aui\"><thead>").append(header).append("</thead><tbody>").append(rows).append("</tbody></table>")
                    .append(getCategoryEndBlock(true));
            confluence.append(getConfluenceTitleLvlTwo(toolsHelper.easyEscapeHtml(fieldScreen.getName())))
                    .append("<table><tbody>").append(header).append(confluenceRows).append("</tbody></table>");
            first = false;
        }
        return html.toString();
    }

    /**
     * The custom fields in the project's context. The contexts of the same fields make the section "Field Context
     * Configurations", which is built here into stringFieldsContextTemp (its Confluence part follows this section's).
     */
    private String getFieldsContent(final StringBuilder confluence) {
        // The project's issue type ids define the search scope tested below.
        final List<String> issueTypeIds = new ArrayList<>();
        for (IssueType issueType : project.getIssueTypes()) {
            issueTypeIds.add(issueType.getId());
        }
        final String header = "<tr><th>Field</th><th>Id</th><th>Type</th><th>Global</th><th>Locked</th><th>Description</th></tr>";
        final StringBuilder rows = new StringBuilder();
        final StringBuilder confluenceRows = new StringBuilder();
        final StringBuilder contexts = new StringBuilder();
        final StringBuilder confluenceContexts = new StringBuilder();
        for (CustomField customField : ComponentAccessor.getCustomFieldManager().getCustomFieldObjects()) {
            // Custom fields outside the project's scope are skipped and never enter
            // projectCustomFieldsContext.
            if (!customField.isInScopeForSearch(project, issueTypeIds)) {
                continue;
            }
            if (!projectCustomFieldsContext.contains(customField.getId())) {
                projectCustomFieldsContext.add(customField.getId());
            }
            final ManagedConfigurationItem managedConfigurationItem = managedConfigurationItemService.getManagedCustomField(customField);
            // A field counts as locked when its managed configuration item has the LOCKED access
            // level; fields without a managed item count as not locked.
            final boolean locked = managedConfigurationItem != null && managedConfigurationItem.getConfigurationItemAccessLevel() == ConfigurationItemAccessLevel.LOCKED;
            final String typeName = customField.getCustomFieldType() != null ? customField.getCustomFieldType().getName() : "";
            final String cells = "<td>" + toolsHelper.easyEscapeHtml(typeName) + "</td>"
                    + "<td>@@" + getYesOrNoString(customField.isGlobal()) + "@@</td>"
                    + "<td>@@" + getYesOrNoString(locked) + "@@</td>"
                    + "<td>" + toolsHelper.easyEscapeHtml(getNotNull(customField.getDescription())) + "</td>";
            rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(customField.getFieldName())).append("</td><td>").append(getIdLozenge(customField.getIdAsLong())).append("</td>").append(cells).append("</tr>");
            confluenceRows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(customField.getFieldName())).append("</td><td>").append(customField.getIdAsLong()).append("</td>").append(cells).append("</tr>");
            // The contexts of the field that apply to this project.
            for (FieldConfigScheme fieldConfigScheme : customField.getConfigurationSchemes()) {
                final List<Project> projects = fieldConfigScheme.getAssociatedProjectObjects();
                // Contexts tied to other projects are skipped; a context with a null or empty
                // project list is global and is kept.
                if (projects != null && !projects.isEmpty() && !projects.contains(project)) {
                    continue;
                }
                final StringBuilder issueTypes = new StringBuilder();
                if (fieldConfigScheme.getAssociatedIssueTypes() != null) {
                    for (IssueType issueType : fieldConfigScheme.getAssociatedIssueTypes()) {
                        if (issueType != null) {
                            issueTypes.append(issueTypes.length() == 0 ? "" : ", ").append(toolsHelper.easyEscapeHtml(issueType.getName()));
                        }
                    }
                }
                final StringBuilder projectKeys = new StringBuilder();
                if (projects != null) {
                    for (Project contextProject : projects) {
                        projectKeys.append(projectKeys.length() == 0 ? "" : ", ").append(toolsHelper.easyEscapeHtml(contextProject.getKey()));
                    }
                }
                final String options = getOptionsList(customField, fieldConfigScheme);
                final String contextDetails = getParagraph("Context", toolsHelper.easyEscapeHtml(fieldConfigScheme.getName()))
                        + getParagraph("Projects", projectKeys.length() == 0 ? "Global context (all projects)" : projectKeys.toString())
                        + getParagraph("Issue types", issueTypes.length() == 0 ? "All issue types" : issueTypes.toString())
                        + (options.equals("") ? "" : getParagraph("Options", "") + options);
                // contexts is still empty for the first block, so only that block is drawn without
                // an <hr>.
                contexts.append(getCategoryStartBlock(toolsHelper.easyEscapeHtml(customField.getFieldName()) + " " + getIdLozenge(customField.getIdAsLong()), contexts.length() > 0, true))
                        .append(contextDetails).append(getCategoryEndBlock(true));
                confluenceContexts.append(getConfluenceTitleLvlTwo(toolsHelper.easyEscapeHtml(customField.getFieldName()))).append(contextDetails);
            }
        }
        // Set before the empty check, so the context section is "" whenever no context matched.
        stringFieldsContextTemp = contexts.length() == 0 ? "" : getTitle("Field Context Configurations") + contexts;
        stringConfluenceFieldsContextTemp = confluenceContexts.toString();
        if (rows.length() == 0) {
            return "";
        }
        confluence.append("<table><tbody>").append(header).append(replaceAllYesNoBadge(confluenceRows.toString(), "confluence")).append("</tbody></table>");
        return "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + replaceAllYesNoBadge(rows.toString(), "jira") + "</tbody></table>";
    }

    /**
     * The options of a select field's context as a list, with the child options of a cascading select; "" for other
     * fields.
     */
    private String getOptionsList(final CustomField customField, final FieldConfigScheme fieldConfigScheme) {
        final FieldConfig fieldConfig;
        try {
            // Any exception from getOneAndOnlyConfig leaves this context without an options list.
            fieldConfig = fieldConfigScheme.getOneAndOnlyConfig();
        } catch (Exception e) {
            return "";
        }
        final Options options = fieldConfig != null ? ComponentAccessor.getOptionsManager().getOptions(fieldConfig) : null;
        if (options == null || options.getRootOptions().isEmpty()) {
            return "";
        }
        // Child options are listed only for cascading selects; disabled options get a "(disabled)"
        // suffix.
        final boolean cascading = customField.getCustomFieldType() != null && CASCADING_SELECT_KEY.equals(customField.getCustomFieldType().getKey());
        final StringBuilder list = new StringBuilder("<ul>");
        for (Option option : options.getRootOptions()) {
            list.append("<li>").append(toolsHelper.easyEscapeHtml(option.getValue()))
                    .append(Boolean.TRUE.equals(option.getDisabled()) ? " (disabled)" : "");
            if (cascading && option.getChildOptions() != null && !option.getChildOptions().isEmpty()) {
                list.append("<ul>");
                for (Option childOption : option.getChildOptions()) {
                    list.append("<li>").append(toolsHelper.easyEscapeHtml(childOption.getValue()))
                            .append(Boolean.TRUE.equals(childOption.getDisabled()) ? " (disabled)" : "").append("</li>");
                }
                list.append("</ul>");
            }
            list.append("</li>");
        }
        return list.append("</ul>").toString();
    }

    private String getFieldConfigurationSchemesContent(final StringBuilder confluence) {
        // This never returns "": without a scheme the project uses the default field
        // configuration, shown as a single row.
        final FieldConfigurationScheme fieldConfigurationScheme = fieldLayoutManager.getFieldConfigurationScheme(project);
        final String header = "<tr><th>Issue type</th><th>Field configuration</th></tr>";
        final StringBuilder rows = new StringBuilder();
        final StringBuilder confluenceRows = new StringBuilder();
        if (fieldConfigurationScheme == null) {
            rows.append("<tr><td>Default</td><td>Default Field Configuration</td></tr>");
            confluenceRows.append("<tr><td>Default</td><td>Default Field Configuration</td></tr>");
        } else {
            final FieldLayoutScheme fieldLayoutScheme = fieldLayoutManager.getMutableFieldLayoutScheme(fieldConfigurationScheme.getId());
            if (fieldLayoutScheme != null) {
                for (FieldLayoutSchemeEntity fieldLayoutSchemeEntity : fieldLayoutScheme.getEntities()) {
                    final FieldLayout fieldLayout = fieldLayoutSchemeEntity.getFieldLayoutId() != null ? fieldLayoutManager.getFieldLayout(fieldLayoutSchemeEntity.getFieldLayoutId()) : null;
                    final String fieldLayoutName = toolsHelper.easyEscapeHtml(fieldLayout != null && fieldLayout.getName() != null ? fieldLayout.getName() : "Default Field Configuration");
                    // A null issue type id marks the scheme's default entry.
                    final String issueTypeId = fieldLayoutSchemeEntity.getIssueTypeId();
                    rows.append("<tr><td>").append(issueTypeId == null ? "Default" : "<ul style=\"list-style: none; margin: 0;\">" + getNotNull(issueTypeMapHtml.get(issueTypeId)) + "</ul>")
                            .append("</td><td>").append(fieldLayoutName).append("</td></tr>");
                    confluenceRows.append("<tr><td>").append(issueTypeId == null ? "Default" : getNotNull(issueTypeConfluenceMapHtml.get(issueTypeId)))
                            .append("</td><td>").append(fieldLayoutName).append("</td></tr>");
                }
            }
        }
        final String schemeName = toolsHelper.easyEscapeHtml(fieldConfigurationScheme != null ? fieldConfigurationScheme.getName() : "System Default Field Configuration");
        confluence.append(getConfluenceTitleLvlTwo(schemeName)).append("<table><tbody>").append(header).append(confluenceRows).append("</tbody></table>");
        return getCategoryStartBlock(schemeName, false, true,
                fieldConfigurationScheme != null ? "/secure/admin/ConfigureFieldLayoutScheme.jspa?id=" + fieldConfigurationScheme.getId() : "/secure/admin/ViewIssueFields.jspa")
                + "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + rows + "</tbody></table>"
                + getCategoryEndBlock(true);
    }

    /**
     * The field configurations the project's issue types use. Custom fields out of the project's context are left out,
     * and the fields are not listed at all when hideFieldConfigurationFields is "true".
     */
    private String getFieldConfigurationsContent(final StringBuilder confluence) {
        // Groups the project's issue types by field configuration id, keeping the configurations
        // in first-seen order.
        final Map<String, FieldLayout> fieldLayouts = new LinkedHashMap<>();
        final Map<String, List<String>> fieldLayoutIssueTypes = new LinkedHashMap<>();
        for (IssueType issueType : project.getIssueTypes()) {
            final FieldLayout fieldLayout = getFieldLayout(project, issueType);
            if (fieldLayout != null) {
                fieldLayouts.putIfAbsent(fieldLayout.getId() + "", fieldLayout);
                fieldLayoutIssueTypes.computeIfAbsent(fieldLayout.getId() + "", id -> new ArrayList<>()).add(issueType.getId());
            }
        }
        final StringBuilder html = new StringBuilder();
        final String header = "<tr><th>Field</th><th>Required</th><th>Hidden</th><th>Renderer</th><th>Description</th></tr>";
        boolean first = true;
        for (Map.Entry<String, FieldLayout> entry : fieldLayouts.entrySet()) {
            final FieldLayout fieldLayout = entry.getValue();
            final String name = toolsHelper.easyEscapeHtml(fieldLayout.getName() != null ? fieldLayout.getName() : "Default Field Configuration");
            final StringBuilder issueTypes = new StringBuilder();
            final StringBuilder confluenceIssueTypes = new StringBuilder();
            for (String issueTypeId : fieldLayoutIssueTypes.get(entry.getKey())) {
                issueTypes.append(getNotNull(issueTypeMapHtml.get(issueTypeId)));
                confluenceIssueTypes.append("<li>").append(getNotNull(issueTypeConfluenceMapHtml.get(issueTypeId))).append("</li>");
            }
            final StringBuilder rows = new StringBuilder();
            if (!hideFieldConfigurationFields.equalsIgnoreCase("true")) {
                for (FieldLayoutItem fieldLayoutItem : fieldLayout.getFieldLayoutItems()) {
                    final OrderableField field = fieldLayoutItem.getOrderableField();
                    // Skips items without an orderable field, and custom fields that "Fields" did
                    // not record for this project. Since && binds tighter than ||, the test reads:
                    // null, or (custom and not in context).
                    if (field == null || fieldService.isCustomField(field) && !projectCustomFieldsContext.contains(field.getId())) {
                        continue;
                    }
                    rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(field.getName())).append("</td>")
                            .append("<td>@@").append(getYesOrNoString(fieldLayoutItem.isRequired())).append("@@</td>")
                            .append("<td>@@").append(getYesOrNoString(fieldLayoutItem.isHidden())).append("@@</td>")
                            .append("<td>").append(toolsHelper.easyEscapeHtml(getNotNull(fieldLayoutItem.getRendererType()))).append("</td>")
                            .append("<td>").append(toolsHelper.easyEscapeHtml(getNotNull(fieldLayoutItem.getFieldDescription()))).append("</td></tr>");
                }
            }
            // A configuration id of null or 10000 links to the general ViewIssueFields page; any
            // other id links to its own configuration page. Here the Jira rows use getYesNoLozenge
            // (third argument true), unlike the other tables.
            html.append(getCategoryStartBlock(name, !first, true,
                    fieldLayout.getId() == null || fieldLayout.getId() == 10000 ? "/secure/admin/ViewIssueFields.jspa" : "/secure/admin/ConfigureFieldLayout!default.jspa?id=" + fieldLayout.getId()))
                    .append(getParagraph("Issue types", "")).append("<ul style=\"list-style: none;\">").append(issueTypes).append("</ul>")
                    .append(rows.length() == 0 ? "" : "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + replaceAllYesNoBadge(rows.toString(), "jira", true) + "</tbody></table>")
                    .append(getCategoryEndBlock(true));
            // The Confluence table reuses the same rows, with status macros in place of the
            // markers.
            confluence.append(getConfluenceTitleLvlTwo(name))
                    .append(getConfluenceTitleLvlThree("Issue types")).append("<ul>").append(confluenceIssueTypes).append("</ul>")
                    .append(rows.length() == 0 ? "" : "<table><tbody>" + header + replaceAllYesNoBadge(rows.toString(), "confluence") + "</tbody></table>");
            first = false;
        }
        return html.toString();
    }

    /**
     * Who is granted something, grouped by kind ("Group", "Project Role", ...) with formatGrantedTo, which also collects
     * the groups into usedGroups.
     */
    private String getGrantedToHtml(final List<String> grantedTo) {
        // Groups texts of the form "Kind: value" by their kind; a text without ": " after its
        // first character forms its own group. For "Group: a", "Group: b" and "Reporter" the
        // result is a <dl> with a "Group" term and a list of a and b, followed by a "Reporter"
        // term.
        final Map<String, List<String>> grantedToByType = new LinkedHashMap<>();
        for (String value : grantedTo) {
            grantedToByType.computeIfAbsent(value.indexOf(": ") > 0 ? value.substring(0, value.indexOf(": ")) : value, type -> new ArrayList<>()).add(value);
        }
        final StringBuilder html = new StringBuilder("<dl>");
        for (List<String> values : grantedToByType.values()) {
            String finalValue = "";
            for (String value : values) {
                finalValue = formatGrantedTo(finalValue, value);
            }
            // Closes the list that formatGrantedTo opened for a kind that has values.
            html.append(finalValue).append(values.get(0).indexOf(": ") > 0 ? "</ul>" : "");
        }
        return html.append("</dl>").toString();
    }

    private String getHtmlList(final List<String> values) {
        // Values are inserted as given; callers escape them first.
        final StringBuilder list = new StringBuilder("<ul>");
        for (String value : values) {
            list.append("<li>").append(value).append("</li>");
        }
        return list.append("</ul>").toString();
    }

    /**
     * The grants of the project's permission scheme, by permission category, and its extended project administration.
     */
    private String getPermissionsContent(final StringBuilder confluence) {
        final Scheme permissionScheme = permissionSchemeManager.getSchemeFor(project);
        if (permissionScheme == null) {
            return "";
        }
        final Map<String, List<String>> grants = new HashMap<>();
        try {
            // The scheme's GenericValue is read by id so that its permission entities can be
            // fetched. A database error is logged and leaves the grants empty.
            final List<GenericValue> schemes = toolsHelper.getGenericValuesAnd("PermissionScheme",
                    Collections.singletonList(toolsHelper.getEntityExpr("id", EntityOperator.EQUALS, permissionScheme.getId())));
            if (!schemes.isEmpty()) {
                for (GenericValue permission : permissionSchemeManager.getEntities(schemes.get(0))) {
                    // Entries without a permission key are ignored.
                    if (permission.get("permissionKey") == null) {
                        continue;
                    }
                    // The holder goes to TextHelper as the type alone, or as type@@parameter when
                    // a parameter is set, for example "group@@admins".
                    final String grantedTo = permission.getString("type")
                            + (permission.get("parameter") != null && !permission.getString("parameter").equals("") ? "@@" + permission.getString("parameter") : "");
                    grants.computeIfAbsent(permission.getString("permissionKey"), key -> new ArrayList<>()).add(textHelper.getPropertyPermissionText(grantedTo));
                }
            }
        } catch (GenericEntityException e) {
            log.debug("Permissions of the scheme " + permissionScheme.getId() + ": " + e.getMessage());
        }
        final String header = "<tr><th>Permission</th><th>Granted to</th></tr>";
        final StringBuilder html = new StringBuilder();
        // Builds one table per permission category, listing each project permission in that
        // category.
        for (ProjectPermissionCategory projectPermissionCategory : ProjectPermissionCategory.values()) {
            final StringBuilder rows = new StringBuilder();
            final StringBuilder confluenceRows = new StringBuilder();
            for (ProjectPermission projectPermission : permissionManager.getAllProjectPermissions()) {
                if (!projectPermission.getCategory().equals(projectPermissionCategory)) {
                    continue;
                }
                final List<String> grantedTo = grants.getOrDefault(projectPermission.getKey(), new ArrayList<>());
                // With hideEmptyConfigurations, permissions granted to no one are dropped, and a
                // category left without rows is skipped.
                if (grantedTo.isEmpty() && hideEmptyConfigurations.equalsIgnoreCase("true")) {
                    continue;
                }
                final String permissionName = "<b>" + toolsHelper.easyEscapeHtml(toolsHelper.getI18nHelper().getText(projectPermission.getNameI18nKey())) + "</b><br>"
                        + toolsHelper.easyEscapeHtml(getNotNull(toolsHelper.getI18nHelper().getText(projectPermission.getDescriptionI18nKey())));
                rows.append("<tr><td>").append(permissionName).append("</td><td>").append(getGrantedToHtml(grantedTo)).append("</td></tr>");
                // The Confluence row uses strong tags and a plain list instead of
                // getGrantedToHtml, so only the HTML row collects groups.
                confluenceRows.append("<tr><td>").append(permissionName.replaceAll("<b>", "<strong>").replaceAll("</b>", "</strong>"))
                        .append("</td><td>").append(getHtmlList(grantedTo)).append("</td></tr>");
            }
            if (rows.length() == 0) {
                continue;
            }
            // Turns the enum name into a label: "TIME_TRACKING" becomes "Time tracking".
            final String categoryName = projectPermissionCategory.toString().charAt(0) + projectPermissionCategory.toString().substring(1).toLowerCase().replaceAll("_", " ");
            // html.length() > 0 puts an <hr> before every category block except the first.
            html.append(getCategoryStartBlock(categoryName, html.length() > 0, true))
                    .append("<table class=\"aui\"><thead>").append(header).append("</thead><tbody>").append(rows).append("</tbody></table>")
                    .append(getCategoryEndBlock(true));
            confluence.append(getConfluenceTitleLvlTwo(categoryName)).append("<table><tbody>").append(header).append(confluenceRows).append("</tbody></table>");
        }
        final Map<String, String> attributes = permissionSchemeAttributeManager.getAttributes(permissionScheme.getId());
        final String extendedAdministration = "<p>Extended project administration: @@"
                + getYesOrNoString(attributes != null && "true".equalsIgnoreCase(attributes.get(ADMIN_PROJECT))) + "@@</p>";
        // insert(0, ...) places the scheme name and the extended administration flag before the
        // category tables that were already appended.
        confluence.insert(0, "<p>Permission scheme: <strong>" + toolsHelper.easyEscapeHtml(permissionScheme.getName()) + "</strong></p>"
                + replaceAllYesNoBadge(extendedAdministration, "confluence"));
        // Once a scheme exists the section always has content, so the NO_PERMISSION message
        // appears only when there is no scheme.
        return getParagraph("Permission scheme", toolsHelper.easyEscapeHtml(permissionScheme.getName()))
                + " <a target=\"_blank\" href=\"" + baseUrl + "/secure/admin/EditPermissions!default.jspa?schemeId=" + permissionScheme.getId() + "\">"
                + getIdLozenge(permissionScheme.getId()) + "</a>"
                + replaceAllYesNoBadge(extendedAdministration, "jira")
                + html;
    }

    private String getIssueSecurityContent(final StringBuilder confluence) {
        final Scheme issueSecurityScheme = issueSecuritySchemeManager.getSchemeFor(project);
        if (issueSecurityScheme == null) {
            return "";
        }
        final IssueSecurityLevelScheme issueSecurityLevelScheme = issueSecuritySchemeManager.getIssueSecurityLevelScheme(issueSecurityScheme.getId());
        final String header = "<tr><th>Security level</th><th>Default</th><th>Members</th><th>Description</th></tr>";
        final StringBuilder rows = new StringBuilder();
        final StringBuilder confluenceRows = new StringBuilder();
        final List<IssueSecurityLevel> issueSecurityLevels = issueSecurityLevelManager.getIssueSecurityLevels(issueSecurityScheme.getId());
        if (issueSecurityLevels != null) {
            for (IssueSecurityLevel issueSecurityLevel : issueSecurityLevels) {
                final List<String> members = new ArrayList<>();
                final List<IssueSecurityLevelPermission> permissions = issueSecuritySchemeManager.getPermissionsBySecurityLevel(issueSecurityLevel.getId());
                if (permissions != null) {
                    for (IssueSecurityLevelPermission permission : permissions) {
                        // Members use the same type or type@@parameter form as the permission
                        // grants, and getGrantedToHtml collects their groups.
                        members.add(textHelper.getPropertyPermissionText(permission.getType()
                                + (permission.getParameter() != null && !permission.getParameter().equals("") ? "@@" + permission.getParameter() : "")));
                    }
                }
                // A level is marked as default when its id equals the scheme's default level id;
                // without a level scheme, every level shows no.
                final String isDefault = "<td>@@" + getYesOrNoString(issueSecurityLevelScheme != null && issueSecurityLevel.getId().equals(issueSecurityLevelScheme.getDefaultSecurityLevelId())) + "@@</td>";
                final String description = "<td>" + toolsHelper.easyEscapeHtml(getNotNull(issueSecurityLevel.getDescription())) + "</td>";
                rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(issueSecurityLevel.getName())).append(" ").append(getIdLozenge(issueSecurityLevel.getId())).append("</td>")
                        .append(isDefault).append("<td>").append(getGrantedToHtml(members)).append("</td>").append(description).append("</tr>");
                confluenceRows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(issueSecurityLevel.getName())).append("</td>")
                        .append(isDefault).append("<td>").append(getHtmlList(members)).append("</td>").append(description).append("</tr>");
            }
        }
        confluence.append(getConfluenceTitleLvlTwo("Issue security scheme: " + toolsHelper.easyEscapeHtml(issueSecurityScheme.getName())))
                .append("<table><tbody>").append(header).append(replaceAllYesNoBadge(confluenceRows.toString(), "confluence")).append("</tbody></table>");
        return getCategoryStartBlock("Issue security scheme: " + toolsHelper.easyEscapeHtml(issueSecurityScheme.getName()), false, true,
                "/secure/admin/EditIssueSecurities!default.jspa?schemeId=" + issueSecurityScheme.getId())
                + (issueSecurityLevelScheme != null ? getParagraph("Description", toolsHelper.easyEscapeHtml(getNotNull(issueSecurityLevelScheme.getDescription()))) : "")
                + "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + replaceAllYesNoBadge(rows.toString(), "jira") + "</tbody></table>"
                + getCategoryEndBlock(true);
    }

    private String getNotificationsContent(final StringBuilder confluence) {
        final Scheme notificationScheme = notificationSchemeManager.getSchemeFor(project);
        if (notificationScheme == null) {
            return "";
        }
        // TreeMap keeps the events ordered by numeric id.
        final Map<Long, List<String>> recipientsByEvent = new TreeMap<>();
        try {
            final List<GenericValue> schemes = toolsHelper.getGenericValuesAnd("NotificationScheme",
                    Collections.singletonList(toolsHelper.getEntityExpr("id", EntityOperator.EQUALS, notificationScheme.getId())));
            if (!schemes.isEmpty()) {
                for (GenericValue notification : notificationSchemeManager.getEntities(schemes.get(0))) {
                    final String eventTypeId = getNotNull(notification.get("eventTypeId"));
                    // Entries whose event type id is missing or not numeric are skipped.
                    if (!toolsHelper.isNumeric(eventTypeId)) {
                        continue;
                    }
                    final String type = getNotNull(notification.get("type"));
                    final String parameter = getNotNull(notification.get("parameter"));
                    // Groups named by a Group_Dropdown entry are collected for the "Roles"
                    // section.
                    if (type.equals("Group_Dropdown") && !parameter.equals("")) {
                        addGroupToCollection(parameter);
                    }
                    recipientsByEvent.computeIfAbsent(Long.valueOf(eventTypeId), id -> new ArrayList<>())
                            .add(textHelper.getNotificationPropertyText(type + (parameter.equals("") ? "" : "@@" + parameter)));
                }
            }
        } catch (GenericEntityException e) {
            log.debug("Notifications of the scheme " + notificationScheme.getId() + ": " + e.getMessage());
        }
        // Returns "" when the scheme has no usable entries, so the NO_NOTIFICATION message
        // appears.
        if (recipientsByEvent.isEmpty()) {
            return "";
        }
        final String header = "<tr><th>Event</th><th>Notifications</th></tr>";
        final StringBuilder rows = new StringBuilder();
        for (Map.Entry<Long, List<String>> entry : recipientsByEvent.entrySet()) {
            final EventType eventType = eventTypeManager.getEventType(entry.getKey());
            // An id without an event type is shown as the number itself.
            rows.append("<tr><td>").append(eventType != null ? toolsHelper.easyEscapeHtml(eventType.getName()) : entry.getKey() + "").append("</td><td>")
                    .append(getHtmlList(entry.getValue())).append("</td></tr>");
        }
        // The Confluence table reuses the HTML rows unchanged.
        confluence.append(getConfluenceTitleLvlTwo("Notification scheme: " + toolsHelper.easyEscapeHtml(notificationScheme.getName())))
                .append("<table><tbody>").append(header).append(rows).append("</tbody></table>");
        return getCategoryStartBlock("Notification scheme: " + toolsHelper.easyEscapeHtml(notificationScheme.getName()), false, true,
                "/secure/admin/EditNotifications!default.jspa?schemeId=" + notificationScheme.getId())
                + "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + rows + "</tbody></table>"
                + getCategoryEndBlock(true);
    }

    private String getVersionsContent(final StringBuilder confluence) {
        // Reads every version, archived ones included, then the unarchived ones; a version missing
        // from the second list is archived. With versions 1, 2, 3 and unarchived 1 and 3, only
        // version 2 is marked archived.
        final List<Version> versions = versionManager.getVersions(project.getId(), true);
        final List<Long> unarchivedVersionIds = new ArrayList<>();
        for (Version version : versionManager.getVersions(project.getId(), false)) {
            unarchivedVersionIds.add(version.getId());
        }
        final StringBuilder rows = new StringBuilder();
        final StringBuilder confluenceRows = new StringBuilder();
        for (Version version : versions) {
            final String archived = "<td>@@" + getYesOrNoString(!unarchivedVersionIds.contains(version.getId())) + "@@</td>";
            rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(version.getName())).append("</td><td>").append(getIdLozenge(version.getId())).append("</td>").append(archived).append("</tr>");
            confluenceRows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(version.getName())).append("</td><td>").append(version.getId()).append("</td>").append(archived).append("</tr>");
        }
        if (rows.length() == 0) {
            return "";
        }
        final String header = "<tr><th>Version</th><th>Id</th><th>Archived</th></tr>";
        confluence.append("<table><tbody>").append(header).append(replaceAllYesNoBadge(confluenceRows.toString(), "confluence")).append("</tbody></table>");
        return "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + replaceAllYesNoBadge(rows.toString(), "jira") + "</tbody></table>";
    }

    private String getComponentsContent(final StringBuilder confluence) {
        final StringBuilder rows = new StringBuilder();
        final StringBuilder confluenceRows = new StringBuilder();
        for (ProjectComponent projectComponent : projectComponentManager.findAllForProject(project.getId())) {
            // A lead key that resolves to no user is shown as the escaped key.
            final ApplicationUser lead = projectComponent.getLead() != null ? toolsHelper.getUserByKey(projectComponent.getLead()) : null;
            final String cells = "<td>" + (lead != null ? getUserDate(lead) : toolsHelper.easyEscapeHtml(getNotNull(projectComponent.getLead()))) + "</td>"
                    + "<td>@@" + getYesOrNoString(toolsHelper.componentIsArchived(projectComponent)) + "@@</td>"
                    + "<td>" + toolsHelper.easyEscapeHtml(getNotNull(projectComponent.getDescription())) + "</td>";
            rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(projectComponent.getName())).append("</td><td>").append(getIdLozenge(projectComponent.getId())).append("</td>").append(cells).append("</tr>");
            confluenceRows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(projectComponent.getName())).append("</td><td>").append(projectComponent.getId()).append("</td>").append(cells).append("</tr>");
        }
        if (rows.length() == 0) {
            return "";
        }
        final String header = "<tr><th>Component</th><th>Id</th><th>Lead</th><th>Archived</th><th>Description</th></tr>";
        confluence.append("<table><tbody>").append(header).append(replaceAllYesNoBadge(confluenceRows.toString(), "confluence")).append("</tbody></table>");
        return "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + replaceAllYesNoBadge(rows.toString(), "jira") + "</tbody></table>";
    }

    private String getIssueLinksContent(final StringBuilder confluence) {
        // When linking is off, the section's content is the DISABLED_CONFIG message rather than
        // "", so the section is still listed in the menu.
        if (!ComponentAccessor.getComponent(IssueLinkManager.class).isLinkingEnabled()) {
            confluence.append("<p>Issue linking is currently ").append(getConfluenceGenericStatus("Red", "OFF")).append("</p>");
            return getAuiMessage("DISABLED_CONFIG", "");
        }
        final StringBuilder rows = new StringBuilder();
        final StringBuilder confluenceRows = new StringBuilder();
        for (IssueLinkType issueLinkType : ComponentAccessor.getComponent(IssueLinkTypeManager.class).getIssueLinkTypes()) {
            final String cells = "<td>" + toolsHelper.easyEscapeHtml(getNotNull(issueLinkType.getOutward())) + "</td><td>" + toolsHelper.easyEscapeHtml(getNotNull(issueLinkType.getInward())) + "</td>";
            rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(issueLinkType.getName())).append("</td><td>").append(getIdLozenge(issueLinkType.getId())).append("</td>").append(cells).append("</tr>");
            confluenceRows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(issueLinkType.getName())).append("</td><td>").append(issueLinkType.getId()).append("</td>").append(cells).append("</tr>");
        }
        if (rows.length() == 0) {
            return "";
        }
        final String header = "<tr><th>Link type</th><th>Id</th><th>Outward description</th><th>Inward description</th></tr>";
        confluence.append("<table><tbody>").append(header).append(confluenceRows).append("</tbody></table>");
        return "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + rows + "</tbody></table>";
    }

    private String getResolutionsContent(final StringBuilder confluence) {
        final StringBuilder rows = new StringBuilder();
        final StringBuilder confluenceRows = new StringBuilder();
        // Lists every resolution of the instance, not filtered by project.
        for (Resolution resolution : ComponentAccessor.getComponent(ResolutionManager.class).getResolutions()) {
            final String cells = "<td>" + toolsHelper.easyEscapeHtml(getNotNull(resolution.getDescription())) + "</td>"
                    + (hideTranslations.equalsIgnoreCase("true") ? "" : "<td>" + getTranslations(resolution.getName(), resolution::getNameTranslation) + "</td>");
            rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(resolution.getName())).append("</td><td>").append(getIdLozenge(resolution.getId())).append("</td>").append(cells).append("</tr>");
            confluenceRows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(resolution.getName())).append("</td><td>").append(resolution.getId()).append("</td>").append(cells).append("</tr>");
        }
        if (rows.length() == 0) {
            return "";
        }
        final String header = "<tr><th>Resolution</th><th>Id</th><th>Description</th>" + (hideTranslations.equalsIgnoreCase("true") ? "" : "<th>Translations</th>") + "</tr>";
        confluence.append("<table><tbody>").append(header).append(confluenceRows).append("</tbody></table>");
        return "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + rows + "</tbody></table>";
    }

    /**
     * The members of the project roles (at most ROLE_USER_LIMIT users each, unless showMoreUsers is "true"), then the
     * groups the configuration of the project names (usedGroups).
     */
    private String getRolesContent(final StringBuilder confluence) {
        final StringBuilder rows = new StringBuilder();
        final StringBuilder confluenceRows = new StringBuilder();
        boolean limited = false;
        for (ProjectRole projectRole : projectRoleManager.getProjectRoles()) {
            List<String> users = new ArrayList<>();
            final List<String> groups = new ArrayList<>();
            // Role actors are read from the ProjectRoleActor entity for this project and this
            // role.
            final List<GenericValue> actors = toolsHelper.getGenericValuesAnd("ProjectRoleActor", Arrays.asList(
                    toolsHelper.getEntityExpr("pid", EntityOperator.EQUALS, project.getId()),
                    toolsHelper.getEntityExpr("projectroleid", EntityOperator.EQUALS, projectRole.getId())));
            for (GenericValue actor : actors) {
                final String parameter = getNotNull(actor.get("roletypeparameter"));
                // Group actors also go into usedGroups, and user actors are resolved by key; any
                // other actor type is ignored.
                if (getNotNull(actor.get("roletype")).equals("atlassian-group-role-actor")) {
                    addGroupToCollection(parameter);
                    groups.add(toolsHelper.easyEscapeHtml(parameter));
                } else if (getNotNull(actor.get("roletype")).equals("atlassian-user-role-actor")) {
                    final ApplicationUser user = toolsHelper.getUserByKey(parameter);
                    users.add(user != null ? getUserDate(user) : toolsHelper.easyEscapeHtml(parameter));
                }
            }
            if (users.isEmpty() && groups.isEmpty() && hideEmptyConfigurations.equalsIgnoreCase("true")) {
                continue;
            }
            // With 60 users and showMoreUsers off, the first 50 are kept, and limited adds the
            // LIMIT_USERS note below the table.
            if (!showMoreUsers.equalsIgnoreCase("true") && users.size() > ROLE_USER_LIMIT) {
                users = users.subList(0, ROLE_USER_LIMIT);
                limited = true;
            }
            final String cells = "<td>" + getHtmlList(users) + "</td><td>" + getHtmlList(groups) + "</td>";
            rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(projectRole.getName())).append(" ").append(getIdLozenge(projectRole.getId())).append("</td>").append(cells).append("</tr>");
            confluenceRows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(projectRole.getName())).append("</td>").append(cells).append("</tr>");
        }
        final List<String> groupsInUse = new ArrayList<>();
        // usedGroups holds the groups from the permission, issue security and notification
        // sections built earlier, plus the role groups just added; groups that no longer exist are
        // left out.
        for (String groupName : usedGroups) {
            if (toolsHelper.groupExist(groupName)) {
                groupsInUse.add(toolsHelper.easyEscapeHtml(groupName));
            }
        }
        // The names are sorted after escaping.
        Collections.sort(groupsInUse);
        // The section is empty only when there are neither role rows nor groups.
        if (rows.length() == 0 && groupsInUse.isEmpty()) {
            return "";
        }
        final String header = "<tr><th>Role</th><th>Users</th><th>Groups</th></tr>";
        final StringBuilder html = new StringBuilder();
        if (rows.length() > 0) {
            html.append("<table class=\"aui\"><thead>").append(header).append("</thead><tbody>").append(rows).append("</tbody></table>")
                    .append(limited ? getAuiMessage("LIMIT_USERS", "left-small") : "");
            confluence.append("<table><tbody>").append(header).append(confluenceRows).append("</tbody></table>");
        }
        if (!groupsInUse.isEmpty()) {
            html.append(getCategoryStartBlock("Groups used in the configuration of the project", rows.length() > 0, true))
                    .append(getHtmlList(groupsInUse)).append(getCategoryEndBlock(true));
            confluence.append(getConfluenceTitleLvlTwo("Groups used in the configuration of the project")).append(getHtmlList(groupsInUse));
        }
        return html.toString();
    }

    /**
     * The request types of the portal by request type group, then each request type with its fields and the status
     * names the customers see.
     */
    private String getRequestTypesContent(final StringBuilder confluence) {
        // Relies on the request types loaded by loadServiceManagementData; without them the
        // section is empty.
        if (AO_54307E_VIEWPORTFORM.isEmpty()) {
            return "";
        }
        final String requestTypeIds = getIds(AO_54307E_VIEWPORTFORM, "ID");
        // Reads the portal's groups, then the group-to-request-type links for those groups, then
        // the fields and their preset values by the id lists from getIds; each list is sorted by
        // its order column.
        AO_54307E_GROUP = sortRows(serviceManagementHelper.getAO_54307E_GROUP(customerPortalId), "ORDER");
        AO_54307E_GROUPTOREQUESTTYPE = sortRows(serviceManagementHelper.getAO_54307E_GROUPTOREQUESTTYPE(getIds(AO_54307E_GROUP, "ID")), "ORDER");
        AO_54307E_VIEWPORTFIELD = sortRows(serviceManagementHelper.getAO_54307E_VIEWPORTFIELD(requestTypeIds), "FIELD_ORDER");
        AO_54307E_VIEWPORTFIELDVALUE = sortRows(serviceManagementHelper.getAO_54307E_VIEWPORTFIELDVALUE(getIds(AO_54307E_VIEWPORTFIELD, "ID")), "VALUE_ORDER");
        AO_54307E_STATUSMAPPING = serviceManagementHelper.getAO_54307E_STATUSMAPPING(requestTypeIds);
        final StringBuilder html = new StringBuilder();
        // The groups of the portal and their request types.
        for (Map<String, Object> group : AO_54307E_GROUP) {
            final List<String> requestTypes = new ArrayList<>();
            for (Map<String, Object> groupToRequestType : AO_54307E_GROUPTOREQUESTTYPE) {
                // Request type names are looked up by REQUEST_TYPE_ID among the portal's request
                // types.
                if (getNotNull(groupToRequestType.get("GROUP_ID")).equals(getNotNull(group.get("ID")))) {
                    requestTypes.add(toolsHelper.easyEscapeHtml(getNotNull(serviceManagementHelper.findKeyInMapList(AO_54307E_VIEWPORTFORM, "ID",
                            getNotNull(groupToRequestType.get("REQUEST_TYPE_ID")), "NAME"))));
                }
            }
            final String groupName = toolsHelper.easyEscapeHtml(getNotNull(group.get("GROUP_NAME")));
            // Every block after the first gets an <hr>, because html is no longer empty.
            html.append(getCategoryStartBlock("Request type group: " + groupName, html.length() > 0, true))
                    .append(requestTypes.isEmpty() ? getAuiMessage("NO_REQUEST_TYPE_IN_GROUP", "left-small") : getHtmlList(requestTypes))
                    .append(getCategoryEndBlock(true));
            confluence.append(getConfluenceTitleLvlTwo("Request type group: " + groupName))
                    .append(requestTypes.isEmpty() ? "<p>No request types have been configured</p>" : getHtmlList(requestTypes));
        }
        // Each request type.
        final String fieldsHeader = "<tr><th>Field</th><th>Label</th><th>Required</th><th>Displayed</th><th>Preset values</th><th>Help text</th></tr>";
        final String statusesHeader = "<tr><th>Status</th><th>Name the customers see</th></tr>";
        for (Map<String, Object> requestType : AO_54307E_VIEWPORTFORM) {
            final String requestTypeId = getNotNull(requestType.get("ID"));
            final String issueTypeId = getNotNull(requestType.get("ISSUE_TYPE_ID"));
            final StringBuilder fields = new StringBuilder();
            // A field belongs to a request type through its FORM_ID.
            for (Map<String, Object> field : AO_54307E_VIEWPORTFIELD) {
                if (!getNotNull(field.get("FORM_ID")).equals(requestTypeId)) {
                    continue;
                }
                final List<String> values = new ArrayList<>();
                for (Map<String, Object> value : AO_54307E_VIEWPORTFIELDVALUE) {
                    if (getNotNull(value.get("FIELD_ID")).equals(getNotNull(field.get("ID")))) {
                        values.add(toolsHelper.easyEscapeHtml(getNotNull(value.get("VALUE"))));
                    }
                }
                fields.append("<tr><td>").append(toolsHelper.easyEscapeHtml(getFieldNameById(getNotNull(field.get("FIELD_ID"))))).append("</td>")
                        .append("<td>").append(toolsHelper.easyEscapeHtml(getNotNull(field.get("LABEL")))).append("</td>")
                        .append("<td>@@").append(getYesOrNoString(field.get("REQUIRED"))).append("@@</td>")
                        .append("<td>@@").append(getYesOrNoString(field.get("DISPLAYED"))).append("@@</td>")
                        .append("<td>").append(values.isEmpty() ? "" : getHtmlList(values)).append("</td>")
                        .append("<td>").append(toolsHelper.easyEscapeHtml(getNotNull(field.get("DESCRIPTION")))).append("</td></tr>");
            }
            final StringBuilder statuses = new StringBuilder();
            final StringBuilder confluenceStatuses = new StringBuilder();
            // Each status mapping shows the workflow status next to the name customers see; a
            // status id StatusManager cannot resolve shows EMPTY_STATUS.
            for (Map<String, Object> statusMapping : AO_54307E_STATUSMAPPING) {
                if (getNotNull(statusMapping.get("FORM_ID")).equals(requestTypeId)) {
                    final Status status = statusManager.getStatus(getNotNull(statusMapping.get("STATUS_ID")));
                    final String customerName = "<td>" + toolsHelper.easyEscapeHtml(getNotNull(statusMapping.get("STATUS_NAME"))) + "</td></tr>";
                    statuses.append("<tr><td>").append(status != null ? getStatusBadge(status, "") : EMPTY_STATUS).append("</td>").append(customerName);
                    confluenceStatuses.append("<tr><td>").append(status != null ? getConfluenceGenericStatus("Grey", toolsHelper.easyEscapeHtml(status.getName())) : "")
                            .append("</td>").append(customerName);
                }
            }
            final String title = "Request type configuration: " + toolsHelper.easyEscapeHtml(getNotNull(requestType.get("NAME")));
            final String details = getParagraph("Description", toolsHelper.easyEscapeHtml(getNotNull(requestType.get("DESCRIPTION"))))
                    + getParagraph("Help text", toolsHelper.easyEscapeHtml(getNotNull(requestType.get("INTRO"))))
                    + getParagraph("Key", toolsHelper.easyEscapeHtml(getNotNull(requestType.get("KEY"))));
            // The configuration link leads to the request form of this request type, under the
            // project key.
            html.append(getCategoryStartBlock(title, html.length() > 0, true, "/servicedesk/admin/" + project.getKey() + "/request-types/request-type/" + requestTypeId + "/request-form"))
                    .append(getParagraph("Id", getIdLozenge(requestTypeId)))
                    .append(getParagraph("Issue type", "")).append("<ul style=\"list-style: none;\">").append(getNotNull(issueTypeMapHtml.get(issueTypeId))).append("</ul>")
                    .append(details)
                    .append(fields.length() == 0 ? "" : "<table class=\"aui\"><thead>" + fieldsHeader + "</thead><tbody>" + replaceAllYesNoBadge(fields.toString(), "jira") + "</tbody></table>")
                    .append(statuses.length() == 0 ? getAuiMessage("NO_STATUS_MAPPING_CONFIG", "left-long")
                            : "<table class=\"aui\"><thead>" + statusesHeader + "</thead><tbody>" + statuses + "</tbody></table>")
                    .append(getCategoryEndBlock(true));
            // The Confluence version uses plain sentences where the page uses AUI message boxes.
            confluence.append(getConfluenceTitleLvlTwo(title))
                    .append("<p>Issue type: ").append(getNotNull(issueTypeConfluenceMapHtml.get(issueTypeId))).append("</p>")
                    .append(details)
                    .append(fields.length() == 0 ? "" : "<table><tbody>" + fieldsHeader + replaceAllYesNoBadge(fields.toString(), "confluence") + "</tbody></table>")
                    .append(statuses.length() == 0 ? "<p>There are no specific configuration for this request type</p>"
                            : "<table><tbody>" + statusesHeader + confluenceStatuses + "</tbody></table>");
        }
        return html.toString();
    }

    private String getKnowledgeBaseContent(final StringBuilder confluence) {
        // Empty when no Confluence space is linked, in which case the NO_KB message appears.
        AO_54307E_CONFLUENCEKB = serviceManagementHelper.getAO_54307E_CONFLUENCEKB(getServiceDeskId());
        if (AO_54307E_CONFLUENCEKB.isEmpty()) {
            return "";
        }
        AO_54307E_CONFLUENCEKBENABLED = serviceManagementHelper.getAO_54307E_CONFLUENCEKBENABLED(getServiceDeskId());
        AO_54307E_CONFLUENCEKBLABELS = serviceManagementHelper.getAO_54307E_CONFLUENCEKBLABELS(getServiceDeskId());
        final StringBuilder spaces = new StringBuilder();
        for (Map<String, Object> knowledgeBase : AO_54307E_CONFLUENCEKB) {
            spaces.append("<tr><td>").append(toolsHelper.easyEscapeHtml(getNotNull(knowledgeBase.get("SPACE_NAME")))).append(" (")
                    .append(toolsHelper.easyEscapeHtml(getNotNull(knowledgeBase.get("SPACE_KEY")))).append(")</td><td>")
                    .append(toolsHelper.easyEscapeHtml(getNotNull(knowledgeBase.get("APPLINK_NAME")))).append("</td><td>")
                    .append(toolsHelper.easyEscapeHtml(getNotNull(knowledgeBase.get("APPLINK_URL")))).append("</td></tr>");
        }
        final StringBuilder requestTypes = new StringBuilder();
        for (Map<String, Object> requestType : AO_54307E_VIEWPORTFORM) {
            final String requestTypeId = getNotNull(requestType.get("ID"));
            final List<String> labels = new ArrayList<>();
            for (Map<String, Object> label : AO_54307E_CONFLUENCEKBLABELS) {
                if (getNotNull(label.get("FORM_ID")).equals(requestTypeId)) {
                    labels.add(toolsHelper.easyEscapeHtml(getNotNull(label.get("LABEL"))));
                }
            }
            // Whether articles are suggested comes from the request type's ENABLED row, passed
            // through getYesOrNoString, which reads null as no.
            requestTypes.append("<tr><td>").append(toolsHelper.easyEscapeHtml(getNotNull(requestType.get("NAME")))).append("</td><td>@@")
                    .append(getYesOrNoString(serviceManagementHelper.findKeyInMapList(AO_54307E_CONFLUENCEKBENABLED, "FORM_ID", requestTypeId, "ENABLED")))
                    .append("@@</td><td>").append(labels.isEmpty() ? "" : getHtmlList(labels)).append("</td></tr>");
        }
        final String spacesHeader = "<tr><th>Space</th><th>Application link</th><th>Link</th></tr>";
        final String requestTypesHeader = "<tr><th>Request type</th><th>Articles suggested</th><th>Labels</th></tr>";
        confluence.append("<table><tbody>").append(spacesHeader).append(spaces).append("</tbody></table>")
                .append(requestTypes.length() == 0 ? "" : "<table><tbody>" + requestTypesHeader + replaceAllYesNoBadge(requestTypes.toString(), "confluence") + "</tbody></table>");
        return "<table class=\"aui\"><thead>" + spacesHeader + "</thead><tbody>" + spaces + "</tbody></table>"
                + (requestTypes.length() == 0 ? "" : "<table class=\"aui\"><thead>" + requestTypesHeader + "</thead><tbody>" + replaceAllYesNoBadge(requestTypes.toString(), "jira") + "</tbody></table>");
    }

    /**
     * The SLAs of the service desk: when each starts, pauses and stops, and its goals with their calendars (the calendars
     * are read here for the section "Calendars").
     */
    private String getSlasContent(final StringBuilder confluence) {
        // Without time metrics the section is empty and nothing is loaded for "Calendars".
        AO_54307E_TIMEMETRIC = serviceManagementHelper.getAO_54307E_TIMEMETRIC(getServiceDeskId());
        if (AO_54307E_TIMEMETRIC.isEmpty()) {
            return "";
        }
        final String timeMetricIds = getIds(AO_54307E_TIMEMETRIC, "ID");
        AO_54307E_METRICCONDITION = serviceManagementHelper.getAO_54307E_METRICCONDITION(timeMetricIds);
        // Goals are sorted by POS. The calendars they name are loaded here and reused by the
        // "Calendars" section, which therefore has to come after "SLAs".
        AO_54307E_GOAL = sortRows(serviceManagementHelper.getAO_54307E_GOAL(timeMetricIds), "POS");
        AO_7A2604_CALENDAR = serviceManagementHelper.getAO_7A2604_CALENDAR(getIds(AO_54307E_GOAL, "CALENDAR_ID"));
        final StringBuilder html = new StringBuilder();
        final String conditionsHeader = "<tr><th>Start</th><th>Pause on</th><th>Stop</th></tr>";
        final String goalsHeader = "<tr><th>Issues (JQL)</th><th>Goal</th><th>Calendar</th></tr>";
        for (Map<String, Object> timeMetric : AO_54307E_TIMEMETRIC) {
            final String timeMetricId = getNotNull(timeMetric.get("ID"));
            final Map<String, StringBuilder> conditions = new LinkedHashMap<>();
            conditions.put("start", new StringBuilder());
            conditions.put("pause", new StringBuilder());
            conditions.put("stop", new StringBuilder());
            for (Map<String, Object> condition : AO_54307E_METRICCONDITION) {
                // Only the condition types start, pause and stop (any case) are kept; other types
                // are ignored.
                final String typeName = getNotNull(condition.get("TYPE_NAME")).toLowerCase();
                if (getNotNull(condition.get("TIME_METRIC_ID")).equals(timeMetricId) && conditions.containsKey(typeName)) {
                    // A condition is identified as plugin key:factory key:condition id (for
                    // example "p:f:c") and translated into a readable step.
                    conditions.get(typeName).append("<li>").append(serviceManagementHelper.translateTimeMetricStep(getNotNull(condition.get("PLUGIN_KEY")) + ":"
                            + getNotNull(condition.get("FACTORY_KEY")) + ":" + getNotNull(condition.get("CONDITION_ID")), typeName)).append("</li>");
                }
            }
            final String conditionsRow = "<tr><td><ul>" + conditions.get("start") + "</ul></td><td><ul>" + conditions.get("pause") + "</ul></td><td><ul>" + conditions.get("stop") + "</ul></td></tr>";
            final StringBuilder goals = new StringBuilder();
            for (Map<String, Object> goal : AO_54307E_GOAL) {
                if (!getNotNull(goal.get("TIME_METRIC_ID")).equals(timeMetricId)) {
                    continue;
                }
                final String targetDuration = getNotNull(goal.get("TARGET_DURATION"));
                // A default goal covers the issues the other goals do not match; a non-numeric
                // target duration shows "No target".
                goals.append("<tr><td>").append(ifTrueValue(goal.get("DEFAULT_GOAL")) ? "All remaining issues" : toolsHelper.easyEscapeHtml(getNotNull(goal.get("JQL_QUERY"))))
                        .append("</td><td>").append(toolsHelper.isNumeric(targetDuration) ? serviceManagementHelper.getDefaultShortFormat(Long.parseLong(targetDuration), "duration") : "No target")
                        .append("</td><td>").append(toolsHelper.easyEscapeHtml(getNotNull(serviceManagementHelper.findKeyInMapList(AO_7A2604_CALENDAR, "ID", getNotNull(goal.get("CALENDAR_ID")), "NAME"))))
                        .append("</td></tr>");
            }
            final String name = toolsHelper.easyEscapeHtml(getNotNull(timeMetric.get("NAME")));
            // The visibility line appears only when the row has the CUSTOMER_VISIBLE column.
            final String customerVisible = timeMetric.containsKey("CUSTOMER_VISIBLE") ? "<p>Visible to customers: @@" + getYesOrNoString(timeMetric.get("CUSTOMER_VISIBLE")) + "@@</p>" : "";
            html.append(getCategoryStartBlock(name, html.length() > 0, true))
                    .append(replaceAllYesNoBadge(customerVisible, "jira"))
                    .append("<table class=\"aui\"><thead>").append(conditionsHeader).append("</thead><tbody>").append(conditionsRow).append("</tbody></table>")
                    .append(goals.length() == 0 ? "" : "<table class=\"aui\"><thead>" + goalsHeader + "</thead><tbody>" + goals + "</tbody></table>")
                    .append(getCategoryEndBlock(true));
            // In the Confluence copy, every <br/> in the condition texts becomes a space.
            confluence.append(getConfluenceTitleLvlTwo(name)).append(replaceAllYesNoBadge(customerVisible, "confluence"))
                    .append("<table><tbody>").append(conditionsHeader).append(conditionsRow.replaceAll("<br/>", " ")).append("</tbody></table>")
                    .append(goals.length() == 0 ? "" : "<table><tbody>" + goalsHeader + goals + "</tbody></table>");
        }
        return html.toString();
    }

    /**
     * The calendars the SLA goals use, with their working hours and holidays.
     */
    private String getCalendarsContent(final StringBuilder confluence) {
        // Only the calendars used by SLA goals are documented; if "SLAs" found none, this section
        // is empty.
        if (AO_7A2604_CALENDAR.isEmpty()) {
            return "";
        }
        final String calendarIds = getIds(AO_7A2604_CALENDAR, "ID");
        AO_7A2604_WORKINGTIME = serviceManagementHelper.getAO_7A2604_WORKINGTIME(calendarIds);
        AO_7A2604_HOLIDAY = serviceManagementHelper.getAO_7A2604_HOLIDAY(calendarIds);
        final StringBuilder html = new StringBuilder();
        final String workingTimeHeader = "<tr><th>Day</th><th>From</th><th>To</th><th>Disabled</th></tr>";
        final String holidaysHeader = "<tr><th>Holiday</th><th>Date</th><th>Repeats every year</th></tr>";
        for (Map<String, Object> calendar : AO_7A2604_CALENDAR) {
            final String calendarId = getNotNull(calendar.get("ID"));
            final StringBuilder workingTime = new StringBuilder();
            for (Map<String, Object> time : AO_7A2604_WORKINGTIME) {
                if (getNotNull(time.get("CALENDAR_ID")).equals(calendarId)) {
                    final String startTime = getNotNull(time.get("START_TIME"));
                    final String endTime = getNotNull(time.get("END_TIME"));
                    // Numeric start and end times are formatted by getDefaultShortFormat in "time"
                    // mode; any other value is shown escaped.
                    workingTime.append("<tr><td>").append(toolsHelper.easyEscapeHtml(getNotNull(time.get("DAY")))).append("</td><td>")
                            .append(toolsHelper.isNumeric(startTime) ? serviceManagementHelper.getDefaultShortFormat(Long.parseLong(startTime), "time") : toolsHelper.easyEscapeHtml(startTime))
                            .append("</td><td>")
                            .append(toolsHelper.isNumeric(endTime) ? serviceManagementHelper.getDefaultShortFormat(Long.parseLong(endTime), "time") : toolsHelper.easyEscapeHtml(endTime))
                            .append("</td><td>@@").append(getYesOrNoString(time.get("DISABLED"))).append("@@</td></tr>");
                }
            }
            final StringBuilder holidays = new StringBuilder();
            for (Map<String, Object> holiday : AO_7A2604_HOLIDAY) {
                if (getNotNull(holiday.get("CALENDAR_ID")).equals(calendarId)) {
                    holidays.append("<tr><td>").append(toolsHelper.easyEscapeHtml(getNotNull(holiday.get("NAME")))).append("</td><td>")
                            .append(toolsHelper.easyEscapeHtml(getNotNull(holiday.get("DATE_STRING")))).append("</td><td>@@")
                            .append(getYesOrNoString(holiday.get("RECURRING"))).append("@@</td></tr>");
                }
            }
            final String name = toolsHelper.easyEscapeHtml(getNotNull(calendar.get("NAME")));
            final String details = getParagraph("Description", toolsHelper.easyEscapeHtml(getNotNull(calendar.get("DESCRIPTION"))))
                    + getParagraph("Time zone", toolsHelper.easyEscapeHtml(getNotNull(calendar.get("TIMEZONE"))));
            html.append(getCategoryStartBlock(name, html.length() > 0, true)).append(details)
                    .append(workingTime.length() == 0 ? "" : "<table class=\"aui\"><thead>" + workingTimeHeader + "</thead><tbody>" + replaceAllYesNoBadge(workingTime.toString(), "jira") + "</tbody></table>")
                    .append(holidays.length() == 0 ? getAuiMessage("NO_HOLIDAYS_CONFIG", "left-small")
                            : "<table class=\"aui\"><thead>" + holidaysHeader + "</thead><tbody>" + replaceAllYesNoBadge(holidays.toString(), "jira") + "</tbody></table>")
                    .append(getCategoryEndBlock(true));
            confluence.append(getConfluenceTitleLvlTwo(name)).append(details)
                    .append(workingTime.length() == 0 ? "" : "<table><tbody>" + workingTimeHeader + replaceAllYesNoBadge(workingTime.toString(), "confluence") + "</tbody></table>")
                    .append(holidays.length() == 0 ? "<p>You don't have any holidays in this calendar</p>"
                            : "<table><tbody>" + holidaysHeader + replaceAllYesNoBadge(holidays.toString(), "confluence") + "</tbody></table>");
        }
        return html.toString();
    }

    private String getQueuesContent(final StringBuilder confluence) {
        // Queues are sorted by QUEUE_ORDER and their columns by COLUMN_ORDER.
        AO_54307E_QUEUE = sortRows(serviceManagementHelper.getAO_54307E_QUEUE(project), "QUEUE_ORDER");
        if (AO_54307E_QUEUE.isEmpty()) {
            return "";
        }
        AO_54307E_QUEUECOLUMN = sortRows(serviceManagementHelper.getAO_54307E_QUEUECOLUMN(getIds(AO_54307E_QUEUE, "ID")), "COLUMN_ORDER");
        final StringBuilder rows = new StringBuilder();
        for (Map<String, Object> queue : AO_54307E_QUEUE) {
            final List<String> columns = new ArrayList<>();
            for (Map<String, Object> column : AO_54307E_QUEUECOLUMN) {
                if (getNotNull(column.get("QUEUE_ID")).equals(getNotNull(queue.get("ID")))) {
                    // Columns hold field ids, which are shown as field names.
                    columns.add(toolsHelper.easyEscapeHtml(getFieldNameById(getNotNull(column.get("COLUMN_ID")))));
                }
            }
            rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(getNotNull(queue.get("NAME")))).append("</td><td>")
                    .append(toolsHelper.easyEscapeHtml(getNotNull(queue.get("JQL")))).append("</td><td>").append(getHtmlList(columns)).append("</td></tr>");
        }
        final String header = "<tr><th>Queue</th><th>Issues (JQL)</th><th>Columns</th></tr>";
        confluence.append("<table><tbody>").append(header).append(rows).append("</tbody></table>");
        return "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + rows + "</tbody></table>";
    }

    /**
     * The languages of the portal (the default one of the latest revision) and, unless translations are hidden, the
     * translated texts.
     */
    private String getLanguageSupportContent(final StringBuilder confluence) {
        // Uses the first language configuration row. Its revisions are sorted by numeric ID, and
        // the last one, with the highest ID, is taken as current.
        AO_C7F17E_PROJECT_LANG_CONFIG = serviceManagementHelper.getAO_C7F17E_PROJECT_LANG_CONFIG(project);
        if (AO_C7F17E_PROJECT_LANG_CONFIG.isEmpty()) {
            return "";
        }
        AO_C7F17E_PROJECT_LANG_REV = sortRows(serviceManagementHelper.getAO_C7F17E_PROJECT_LANG_REV(getNotNull(AO_C7F17E_PROJECT_LANG_CONFIG.get(0).get("ID"))), "ID");
        if (AO_C7F17E_PROJECT_LANG_REV.isEmpty()) {
            return "";
        }
        final Map<String, Object> revision = AO_C7F17E_PROJECT_LANG_REV.get(AO_C7F17E_PROJECT_LANG_REV.size() - 1);
        AO_C7F17E_PROJECT_LANG_REV_DEFAULT = getNotNull(revision.get("DEFAULT_LANGUAGE"));
        AO_C7F17E_PROJECT_LANGUAGE = serviceManagementHelper.getAO_C7F17E_PROJECT_LANGUAGE(getNotNull(revision.get("ID")));
        final StringBuilder languages = new StringBuilder();
        for (Map<String, Object> language : AO_C7F17E_PROJECT_LANGUAGE) {
            final String locale = getNotNull(language.get("LOCALE"));
            final Locale javaLocale = localeManager.getLocale(locale);
            languages.append("<tr><td>").append(toolsHelper.easyEscapeHtml(javaLocale != null ? javaLocale.getDisplayName() : locale)).append("</td><td>")
                    .append(toolsHelper.easyEscapeHtml(locale)).append("</td><td>@@").append(getYesOrNoString(language.get("ACTIVE"))).append("@@</td><td>@@")
                    .append(getYesOrNoString(locale.equalsIgnoreCase(AO_C7F17E_PROJECT_LANG_REV_DEFAULT))).append("@@</td></tr>");
        }
        final StringBuilder translations = new StringBuilder();
        if (!hideTranslations.equalsIgnoreCase("true")) {
            AO_C7F17E_LINGO = serviceManagementHelper.getAO_C7F17E_LINGO(project);
            AO_C7F17E_LINGO_REVISION = serviceManagementHelper.getAO_C7F17E_LINGO_REVISION(getIds(AO_C7F17E_LINGO, "ID"));
            AO_C7F17E_LINGO_TRANSLATION = serviceManagementHelper.getAO_C7F17E_LINGO_TRANSLATION(getIds(AO_C7F17E_LINGO_REVISION, "ID"));
            for (Map<String, Object> lingo : AO_C7F17E_LINGO) {
                // The latest revision of each text holds its current translations.
                String revisionId = "";
                // The loop keeps the last matching revision in ID order, so a text with revisions
                // 3 and 7 uses 7.
                for (Map<String, Object> lingoRevision : sortRows(AO_C7F17E_LINGO_REVISION, "ID")) {
                    if (getNotNull(lingoRevision.get("LINGO_ID")).equals(getNotNull(lingo.get("ID")))) {
                        revisionId = getNotNull(lingoRevision.get("ID"));
                    }
                }
                for (Map<String, Object> translation : AO_C7F17E_LINGO_TRANSLATION) {
                    // A text without a revision adds no rows.
                    if (!revisionId.equals("") && getNotNull(translation.get("LINGO_REVISION_ID")).equals(revisionId)) {
                        translations.append("<tr><td>").append(toolsHelper.easyEscapeHtml(getNotNull(lingo.get("CATEGORY")))).append("</td><td>")
                                .append(toolsHelper.easyEscapeHtml(getNotNull(lingo.get("LOGICAL_ID")))).append("</td><td>")
                                .append(toolsHelper.easyEscapeHtml(getNotNull(translation.get("LOCALE")))).append("</td><td>")
                                .append(toolsHelper.easyEscapeHtml(getNotNull(translation.get("CONTENT")))).append("</td></tr>");
                    }
                }
            }
        }
        final String languagesHeader = "<tr><th>Language</th><th>Locale</th><th>Active</th><th>Default</th></tr>";
        final String translationsHeader = "<tr><th>Category</th><th>Text</th><th>Locale</th><th>Translation</th></tr>";
        confluence.append("<table><tbody>").append(languagesHeader).append(replaceAllYesNoBadge(languages.toString(), "confluence")).append("</tbody></table>")
                .append(translations.length() == 0 ? "" : getConfluenceTitleLvlTwo("Translations") + "<table><tbody>" + translationsHeader + translations + "</tbody></table>");
        return "<table class=\"aui\"><thead>" + languagesHeader + "</thead><tbody>" + replaceAllYesNoBadge(languages.toString(), "jira") + "</tbody></table>"
                + (translations.length() == 0 ? "" : getCategoryStartBlock("Translations", true, true)
                + "<table class=\"aui\"><thead>" + translationsHeader + "</thead><tbody>" + translations + "</tbody></table>" + getCategoryEndBlock(true));
    }

    /**
     * The email channels of the service desk with the mail server each reads (the password of the connection is never
     * shown).
     */
    private String getEmailRequestsContent(final StringBuilder confluence) {
        // Without email channels the section is empty and shows the NO_EMAIL message.
        AO_54307E_EMAILCHANNELSETTING = serviceManagementHelper.getAO_54307E_EMAILCHANNELSETTING(getServiceDeskId());
        if (AO_54307E_EMAILCHANNELSETTING.isEmpty()) {
            return "";
        }
        AO_2C4E5C_MAILCONNECTION = serviceManagementHelper.getAO_2C4E5C_MAILCONNECTION();
        final StringBuilder rows = new StringBuilder();
        for (Map<String, Object> emailChannel : AO_54307E_EMAILCHANNELSETTING) {
            final String emailAddress = getNotNull(emailChannel.get("EMAIL_ADDRESS"));
            // The mail connection is matched by the channel's email address; each column below is
            // looked up the same way.
            final Object hostName = serviceManagementHelper.findKeyInMapList(AO_2C4E5C_MAILCONNECTION, "EMAIL_ADDRESS", emailAddress, "HOST_NAME");
            final Object protocol = serviceManagementHelper.findKeyInMapList(AO_2C4E5C_MAILCONNECTION, "EMAIL_ADDRESS", emailAddress, "PROTOCOL");
            final Object port = serviceManagementHelper.findKeyInMapList(AO_2C4E5C_MAILCONNECTION, "EMAIL_ADDRESS", emailAddress, "PORT");
            final Object folder = serviceManagementHelper.findKeyInMapList(AO_2C4E5C_MAILCONNECTION, "EMAIL_ADDRESS", emailAddress, "FOLDER");
            final Object userName = serviceManagementHelper.findKeyInMapList(AO_2C4E5C_MAILCONNECTION, "EMAIL_ADDRESS", emailAddress, "USER_NAME");
            final Object tls = serviceManagementHelper.findKeyInMapList(AO_2C4E5C_MAILCONNECTION, "EMAIL_ADDRESS", emailAddress, "TLS");
            rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(emailAddress)).append("</td><td>")
                    .append(toolsHelper.easyEscapeHtml(getNotNull(serviceManagementHelper.findKeyInMapList(AO_54307E_VIEWPORTFORM, "ID",
                            getNotNull(emailChannel.get("REQUEST_TYPE_ID")), "NAME")))).append("</td><td>")
                    .append(toolsHelper.easyEscapeHtml(getNotNull(protocol) + (getNotNull(hostName).equals("") ? "" : "://" + getNotNull(hostName))
                            + (getNotNull(port).equals("") ? "" : ":" + getNotNull(port)))).append("</td><td>")
                    .append(toolsHelper.easyEscapeHtml(getNotNull(folder))).append("</td><td>")
                    .append(toolsHelper.easyEscapeHtml(getNotNull(userName))).append("</td><td>@@")
                    .append(getYesOrNoString(tls)).append("@@</td><td>@@")
                    .append(getYesOrNoString(emailChannel.get("ON_DEMAND"))).append("@@</td></tr>");
        }
        final String header = "<tr><th>Email address</th><th>Request type</th><th>Mail server</th><th>Folder</th><th>User name</th><th>TLS</th><th>On demand</th></tr>";
        confluence.append("<table><tbody>").append(header).append(replaceAllYesNoBadge(rows.toString(), "confluence")).append("</tbody></table>");
        return "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + replaceAllYesNoBadge(rows.toString(), "jira") + "</tbody></table>";
    }

    /**
     * Whether the portal sends email notifications to the customers, and the settings of the service desk's capabilities.
     */
    private String getCustomerNotificationsContent(final StringBuilder confluence) {
        // The first row is the portal's own email setting; the remaining rows are the service
        // desk's capability settings.
        if (AO_54307E_VIEWPORT.isEmpty()) {
            return "";
        }
        AO_54307E_CAPABILITY = serviceManagementHelper.getAO_54307E_CAPABILITY(getServiceDeskId());
        final StringBuilder rows = new StringBuilder("<tr><td>Send email notifications to customers</td><td>@@"
                + getYesOrNoString(AO_54307E_VIEWPORT.get(0).get("SEND_EMAIL_NOTIFICATIONS")) + "@@</td><td></td></tr>");
        for (Map<String, Object> capability : AO_54307E_CAPABILITY) {
            final String userKey = getNotNull(capability.get("USER_KEY"));
            final ApplicationUser user = userKey.equals("") ? null : toolsHelper.getUserByKey(userKey);
            final String value = getNotNull(capability.get("CAPABILITY_VALUE"));
            // Only the values true and false become yes/no badges; any other value is shown as
            // text.
            rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(getNotNull(capability.get("CAPABILITY_NAME")))).append("</td><td>")
                    .append(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false") ? "@@" + getYesOrNoString(value) + "@@" : toolsHelper.easyEscapeHtml(value))
                    .append("</td><td>").append(user != null ? getUserDate(user) : toolsHelper.easyEscapeHtml(userKey)).append("</td></tr>");
        }
        final String header = "<tr><th>Setting</th><th>Value</th><th>User</th></tr>";
        confluence.append("<table><tbody>").append(header).append(replaceAllYesNoBadge(rows.toString(), "confluence")).append("</tbody></table>");
        return "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + replaceAllYesNoBadge(rows.toString(), "jira") + "</tbody></table>";
    }

    /**
     * The automation rule sets of the project, in their active revision.
     */
    private String getAutomationContent(final StringBuilder confluence) {
        // Without rule set contexts for the project the section is empty.
        AO_9B2E3B_RSETREV_PROJ_CONTEXT = serviceManagementHelper.getAO_9B2E3B_RSETREV_PROJ_CONTEXT(project);
        if (AO_9B2E3B_RSETREV_PROJ_CONTEXT.isEmpty()) {
            return "";
        }
        // Rule set revisions are read from the project contexts, then their rule sets, then their
        // rules.
        AO_9B2E3B_RULESET_REVISION = serviceManagementHelper.getAO_9B2E3B_RULESET_REVISION(getIds(AO_9B2E3B_RSETREV_PROJ_CONTEXT, "RULESET_REVISION_ID"));
        AO_9B2E3B_RULESET = serviceManagementHelper.getAO_9B2E3B_RULESET(getIds(AO_9B2E3B_RULESET_REVISION, "RULE_SET_ID"));
        AO_9B2E3B_RULE = serviceManagementHelper.getAO_9B2E3B_RULE(getIds(AO_9B2E3B_RULESET_REVISION, "ID"));
        final StringBuilder rows = new StringBuilder();
        for (Map<String, Object> revision : AO_9B2E3B_RULESET_REVISION) {
            final String revisionId = getNotNull(revision.get("ID"));
            final Object activeRevisionId = serviceManagementHelper.findKeyInMapList(AO_9B2E3B_RULESET, "ID", getNotNull(revision.get("RULE_SET_ID")), "ACTIVE_REVISION_ID");
            // A revision is kept when it is the active revision of its rule set, or when the rule
            // set has no active revision id.
            if (activeRevisionId != null && !activeRevisionId.toString().equals(revisionId)) {
                continue;
            }
            final Object enabled = serviceManagementHelper.findKeyInMapList(AO_9B2E3B_RULE, "RULESET_REVISION_ID", revisionId, "ENABLED");
            final String createdBy = getNotNull(revision.get("CREATED_BY"));
            final ApplicationUser author = createdBy.equals("") ? null : toolsHelper.getUserByKey(createdBy);
            // CREATED_TIMESTAMP_MILLIS is formatted only when it is numeric; otherwise the cell
            // stays empty.
            final String created = getNotNull(revision.get("CREATED_TIMESTAMP_MILLIS"));
            rows.append("<tr><td>").append(toolsHelper.easyEscapeHtml(getNotNull(revision.get("NAME")))).append("</td><td>")
                    .append(toolsHelper.easyEscapeHtml(getNotNull(revision.get("DESCRIPTION")))).append("</td><td>@@")
                    .append(getYesOrNoString(enabled)).append("@@</td><td>@@")
                    .append(getYesOrNoString(revision.get("IS_SYSTEM_RULE_SET"))).append("@@</td><td>")
                    .append(author != null ? getUserDate(author) : toolsHelper.easyEscapeHtml(createdBy)).append("</td><td>")
                    .append(toolsHelper.isNumeric(created) ? textHelper.getTimePerformedCompleteHtml(Long.valueOf(created)) : "").append("</td></tr>");
        }
        if (rows.length() == 0) {
            return "";
        }
        final String header = "<tr><th>Rule</th><th>Description</th><th>Enabled</th><th>System rule</th><th>Created by</th><th>Created</th></tr>";
        confluence.append("<table><tbody>").append(header).append(replaceAllYesNoBadge(rows.toString(), "confluence")).append("</tbody></table>");
        return "<table class=\"aui\"><thead>" + header + "</thead><tbody>" + replaceAllYesNoBadge(rows.toString(), "jira") + "</tbody></table>";
    }

    public String getContentBlockDiv(final String type) {
        // getContentBlock runs before the hidden check, so a hidden section still fills the shared
        // collections that later sections read; only its output is dropped.
        final String content = getContentBlockDiv(type, getContentBlock(type));
        if (isSectionHidden(type)) {
            return "";
        }
        return content;
    }

    public String getContentBlockDiv(final String type, final String contentString) {
        // Empty content leaves the section out entirely, wrapper included.
        if (contentString.equals("")) {
            return "";
        }
        // The id is the anchor the menu links to; "Screen Schemes", for example, gets the id
        // screenschemes.
        final String id = type.toLowerCase().replaceAll(" ", "");
        final String content = "<div id=\"" + id + "\" style=\"padding: 20px 5px 20px 5px;\">" + generateHelper(type, id) + contentString + "</div>";
        // Also covers direct calls that pass content in, as generateDocumentation does for "Field
        // Context Configurations".
        if (isSectionHidden(type)) {
            return "";
        }
        return content;
    }

    private boolean isSectionHidden(final String sectionName) {
        // Only the exact value "true" hides a section: hideIssueTypes=true hides "Issue Types",
        // but hideIssueTypes=TRUE does not.
        return getString(getHttpRequest().getParameter("hide" + sectionName.replace(" ", ""))).equals("true");
    }

    // Wraps confluenceHtml in <ac:layout> after a chain of replacements. Each backslash becomes
    // four (the replacement literal holds eight backslashes, read as four literal ones). Every &
    // becomes &amp;, and the next steps undo the doubling for entities the builders had already
    // produced: &amp;amp;, &amp;lt; and &amp;gt; return to &amp;, &lt; and &gt;.
    public String getConfluenceHtml() {
        // A < followed by a space or =, a <>, a > preceded by a space, and => are escaped, but " >
        // is restored after an attribute. So "a < b" becomes "a &lt; b" and "x => y" becomes "x
        // =&gt; y". The forms of br become <br/>, <p/> becomes </p>, and newlines and tabs become
        // spaces.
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
        // Opens or closes a one-column Confluence layout section; every section in confluenceHtml
        // is wrapped in one such pair.
        if (startTag) {
            return "<ac:layout-section ac:type=\"single\"><ac:layout-cell>";
        } else {
            return "</ac:layout-cell></ac:layout-section>";
        }
    }

    private String getConfluenceTitleLvlOne(final String title) {
        // Level-one headings are what the table of contents macro lists; the title is inserted
        // unescaped, so callers escape it.
        return "<h1><strong>" + title + "</strong></h1>";
    }

    private String getConfluenceTitleLvlTwo(final String title) {
        return "<h2>" + title + "</h2>";
    }

    private String getConfluenceDoubleSection(final boolean startTag) {
        // Two-column section used by "Project Details". Its closing part fills the right column
        // with a table of contents macro limited to level-one headings, excluding Menu, Project
        // Details and Customer Portal Details.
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
        // An empty paragraph holding a line break, used as spacing after each workflow.
        return "<p><br/></p>";
    }

    private String getConfluenceStatusYes() {
        return getConfluenceStatus("yes");
    }

    private String getConfluenceStatusNo() {
        return getConfluenceStatus("no");
    }

    private String getConfluenceStatus(String value) {
        // true, 1 and T become yes, and false, 0 and F become no, ignoring case. yes is shown blue
        // and everything else grey; any other value keeps its own text.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("T")) {
            value = "yes";
        } else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0") || value.equalsIgnoreCase("F")) {
            value = "no";
        }
        return getConfluenceGenericStatus(value.equalsIgnoreCase("yes") ? "Blue" : "Grey", value);
    }

    private String getConfluenceGenericStatus(final String color, final String value) {
        // Builds a subtle Confluence status macro with the given colour and title; the value is
        // inserted as given.
        return "<ac:structured-macro ac:name=\"status\" ac:schema-version=\"1\">" +
                "<ac:parameter ac:name=\"subtle\">true</ac:parameter>" +
                "<ac:parameter ac:name=\"colour\">" + color + "</ac:parameter>" +
                "<ac:parameter ac:name=\"title\">" + value + "</ac:parameter>" +
                "<ac:parameter ac:name=\"\"/></ac:structured-macro>";
    }

    private String getConfluenceProjectSummaryTr(final String name, final String value) {
        // The value is escaped and the name is not; the names are the fixed labels of the summary
        // and details blocks.
        return "<tr><td class=\"highlight-grey\" data-highlight-colour=\"grey\"><strong>" + name + "</strong></td><td>" + toolsHelper.easyEscapeHtml(value) + "</td></tr>";

    }

    private String getProjectSummaryTr(final String name, final String value) {
        // Page version of the summary row, with the same escaping as the Confluence one.
        return "<tr style=\"font-size: 12px;\"><td style=\"font-weight: bold\">" + name + "</td><td>" + toolsHelper.easyEscapeHtml(value) + "</td></tr>";
    }

	private String replaceAllYesNoBadge(String text, String type) {
		// Uses the neutral id lozenge for yes and no on the Jira side.
		return replaceAllYesNoBadge(text, type, false);
	}

	private String replaceAllYesNoBadge(String text, String type, boolean redOrGrey) {
		// The builders write the markers as @@yes@@ or @@no@@ around the result of
		// getYesOrNoString. A null text returns "TO DO". Any type other than "jira" (case ignored)
		// produces Confluence status macros.
		if (text == null) {
			return "TO DO";
		}
		if (type.equalsIgnoreCase("jira")) {
			if (redOrGrey) {
				// redOrGrey uses getYesNoLozenge, where yes carries aui-lozenge-removed and no
				// reads "No"; otherwise both values use getIdLozenge.
				return text.replaceAll("@@yes@@", getYesNoLozenge("yes")).replaceAll("@@no@@", getYesNoLozenge("no"));
			}
			return text.replaceAll("@@yes@@", getIdLozenge("yes", true)).replaceAll("@@no@@", getIdLozenge("no", true));
		}
		return text.replaceAll("@@yes@@", getConfluenceStatusYes()).replaceAll("@@no@@", getConfluenceStatusNo());
	}

	private String getUserDate(ApplicationUser applicationUser) {
		// User name and display name are escaped with escapeHtml, and inactive users are struck
		// through. The span has the user-hover class and carries the user name in rel.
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
		// Returns "" for null and toString() for anything else, so numeric ids come out as their
		// digits.
		if (object == null) {
			return "";
		}
		return object.toString();
	}

	private String getParagraph(String title, String description) {
		// The description goes in bold and unescaped; callers escape it, and some pass markup such
		// as an id lozenge.
		return "<p style=\"margin: 10px 0 0;\">" + title + ": <b>" + description + "</b></p>";
	}

	private String getTitle(String title) {
		return getTitle(title, "");
	}

	private String getTitle(String title, String configurationLink) {
		// The heading's anchor id is h_ plus the title, lowercased with spaces removed. The link
		// appears for Jira administrators, and for everyone else only when it has no "/secure/":
		// "/servicedesk/admin/KEY/request-types" shows for project administrators, while
		// "/secure/admin/..." does not. It opens through openNewPage. When
		// toolsHelper.isPluginRemoved() returns false, a trial license warning follows the
		// heading.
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
		// Overloads without an icon use the info icon; those without a link pass "".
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
		// The id keeps only letters and digits: "Issue type scheme: Default" gives
		// IssuetypeschemeDefault. Titles that carry markup, such as an id lozenge, also contribute
		// the letters of their tags.
		String id = title.replaceAll("[\\W]|_", "");
		// With addTab the block opens three divs (outer, tabs, padded body), which
		// getCategoryEndBlock(true) closes. Without addTab only the outer div is opened, so the
		// start and the end call must use the same addTab.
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
		// Closes the two tab divs when addTab is true, then the outer div.
		return (addTab ? "</div></div>" : "") + "</div>";
	}

	public boolean isLicenseIsValid() {
		// Passes the license state of ToolsHelper through as a public getter.
		return toolsHelper.isLicenseIsValid();
	}

	public boolean isPluginRemoved() {
		return toolsHelper.isPluginRemoved();
	}

	private String getString(Object param) {
		// Returns "" for a null parameter, so the option comparisons never see null.
		if (param == null) {
			return "";
		}
		return param.toString();
	}

	private boolean ifTrueValue(Object value) {
		// Counts true, yes, 1 and t, ignoring case, as true; null and every other value count as
		// false.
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
		// Non-string ids are turned into text with + "", so a null id shows "null".
		return getIdLozenge(id + "", false);
	}

	private String getIdLozenge(long id) {
		return getIdLozenge(id + "", false);
	}

	private String getIdLozenge(String id, boolean yesNo) {
		// With yesNo, true, 1 and T become yes and false, 0 and F become no (case ignored); any
		// other value is shown as given.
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
		// A null value is shown as the "No" lozenge.
		if (yesOrNot == null) {
			return getYesNoLozenge("no");
		}
		return getYesNoLozenge(yesOrNot.toString());
	}

	private String getYesOrNoString(Object yesOrNot) {
		// A null value gives "no"; other objects are judged by their toString().
		if (yesOrNot == null) {
			return "no";
		}
		return getYesOrNoString(yesOrNot.toString());
	}

	private String getYesOrNoString(String yesOrNot) {
		// yes, true, 1 and T (case ignored) give "yes" and anything else "no", so "t" gives yes
		// and "Y" gives no.
		if (yesOrNot.equalsIgnoreCase("yes") || yesOrNot.equalsIgnoreCase("true") || yesOrNot.equalsIgnoreCase("1") || yesOrNot.equalsIgnoreCase("T")) {
			return "yes";
		}
		return "no";
	}

	private String getYesNoLozenge(String yesOrNot) {
		// Uses the same truth values as getYesOrNoString, turned into a lozenge.
		if (yesOrNot == null) {
			return "no";
		}
		if (yesOrNot.equalsIgnoreCase("yes") || yesOrNot.equalsIgnoreCase("true") || yesOrNot.equalsIgnoreCase("1") || yesOrNot.equalsIgnoreCase("T")) {
			return getYesNoLozenge(true);
		}
		return getYesNoLozenge(false);
	}

	private String getYesNoLozenge(boolean yesOrNot) {
		// yes gets the aui-lozenge-removed class; no gets only the subtle style and the text "No".
		if (yesOrNot) {
			return "<span class=\"aui-lozenge extender-aui-lozenge aui-lozenge-subtle aui-lozenge-removed\">yes</span>";
		}
		return "<span class=\"aui-lozenge extender-aui-lozenge aui-lozenge-subtle\">No</span>";
	}

	private String formatGrantedTo(String finalValue, String value) {
		// Called once for each value of a kind. The first value opens a <dt> with the kind and,
		// for "Kind: name", a <ul> whose first item is the name; later values add only their name
		// as another item. For kinds that contain "group" in any case, the names also go into
		// usedGroups.
		if (!finalValue.equals("")) {
			String tempValue = value.substring(value.indexOf(": ") + 2);
			if (value.toLowerCase().contains("group")) {
				addGroupToCollection(tempValue);
			}
			finalValue += "<li>" + tempValue + "</li>";
		} else {
			// indexOf(": ") > 0 requires text before the separator, which is the same test
			// getGrantedToHtml uses for grouping and for closing the list.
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
		// Names are trimmed before the duplicate check, so " admins" and "admins" count as one
		// group.
		if (!usedGroups.contains(groupName.trim())) {
			usedGroups.add(groupName.trim());
		}
	}

	private FieldLayout getFieldLayout(Project project, IssueType issueType) {
		// Returns the field configuration this project uses for the issue type, looked up by issue
		// type id.
		return fieldLayoutManager.getFieldLayout(project, issueType.getId());
	}

	private FieldScreenScheme getIssueTypeScreenScheme(Project project, IssueType issueType) {
		// Uses the scheme's entry for the issue type, or else its default entry (null key). If
		// neither exists it throws IllegalStateException; callers catch any exception from here
		// and leave the scheme out.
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
		// Returns the workflow name the project's workflow scheme assigns to the issue type;
		// getWorkflowsContent skips a null name.
		return workflowSchemeManager.getWorkflowName(project, issueType.getId());
	}

	public boolean isServiceManagementProject() {
		// True only for a project whose type key is service_desk (case ignored) while
		// ServiceManagementHelper reports service management as enabled.
		return project != null &&
				project.getProjectTypeKey().getKey().equalsIgnoreCase("service_desk") &&
				serviceManagementHelper.isServiceManagementEnabled();
	}
}
