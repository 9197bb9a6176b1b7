/*
 * Exposes an admin-only REST lookup that reports where one group name is referenced across Jira:
 * agile board tables, service desk queues, project roles, notification, issue security and
 * permission schemes, share permissions, filter subscriptions, comment and worklog visibility,
 * saved JQL, global permissions, license roles, workflows, group picker values, memberships,
 * plugin REST settings and saved function templates. search checks the caller and parameters, then
 * delegates to getValuesByType, which runs one block per category and records a count and elapsed
 * time for each. Type "all" runs every block but skips building per-item details, while a named
 * type runs only its block and also returns a paged "details" list. The blocks share the start
 * timer field and the local total and iterator counters, and read plugin tables through
 * DataBaseConnector and core entities through getValues.
 */
package com.telberia.jira.plugins.extender.helper.group;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelScheme;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.permission.GlobalPermissionType;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.permission.ProjectPermission;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.DataBaseConnector;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplate;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplateContainer;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

@Path("/groupUsage")
public class GroupUsage {
    /**
     * Callers check isDebugEnabled before building debug strings, so query text and row dumps cost
     * nothing when debug logging is off.
     */
    private static final Logger log = Logger.getLogger(GroupUsage.class);

    // Tables
    private static final String AGILE_BOARDADMIN_TABLE = "AO_60DB71_BOARDADMINS";
    /**
     * Each name is passed as raw table text to DataBaseConnector's query builders; the rapid view
     * table supplies the board ID, NAME and OWNER_USER_NAME used to label results from the other
     * agile tables.
     */
    private static final String AGILE_RAPIDVIEW_TABLE = "AO_60DB71_RAPIDVIEW";
    /**
     * Swimlane and quick filter rows are found by a LIKE match of the group name inside their
     * LONG_QUERY column.
     */
    private static final String AGILE_SWIMLANE_TABLE = "AO_60DB71_SWIMLANE";
    private static final String AGILE_QUICKFILTER_TABLE = "AO_60DB71_QUICKFILTER";
    /**
     * Card colour rows are matched on their VAL column, but only COLOR and RAPID_VIEW_ID are read
     * back.
     */
    private static final String AGILE_CARDCOLOR_TABLE = "AO_60DB71_CARDCOLOR";
    /**
     * Queue rows are matched by a LIKE search of the group name inside their JQL column and carry
     * the owning PROJECT_ID.
     */
    private static final String SD_QUEUE_TABLE = "AO_54307E_QUEUE";

    /**
     * These managers are static and are overwritten by every constructor call, so all instances
     * and all requests use the components passed to the most recent construction.
     */
    private static PermissionSchemeManager permissionSchemeManager;
    private static PermissionManager permissionManager;
    private static ProjectRoleManager projectRoleManager;
    private static ProjectManager projectManager;
    private static PortalPageManager portalPageManager;
    private static SearchRequestManager searchRequestManager;
    private static IssueManager issueManager;
    private static GlobalPermissionManager globalPermissionManager;
    private static CustomFieldManager customFieldManager;
    private static NotificationSchemeManager notificationSchemeManager;
    private static EventTypeManager eventTypeManager;
    private static IssueSecurityLevelManager issueSecurityLevelManager;
    private static IssueSecuritySchemeManager issueSecuritySchemeManager;
    private static WorkflowManager workflowManager;
    private static CommentManager commentManager;
    private static WorklogManager worklogManager;
    /**
     * Supplies the admin and license checks, user and plugin lookups, saved templates and the I18n
     * helper used for permission names.
     */
    private final ToolsHelper toolsHelper;
    /**
     * Source of the two group lists checked by the ExtenderRestAPI category.
     */
    private final ExtenderConfiguration extenderConfiguration;
    /**
     * Start of the category currently being timed; getValuesByType sets it once, and getExecTime
     * resets it after each category, so each "...Time" value covers only its own block.
     */
    private long start;

    public GroupUsage(@JiraImport PermissionSchemeManager permissionSchemeManager,
                      @JiraImport PermissionManager permissionManager, @JiraImport ProjectRoleManager projectRoleManager,
                      @JiraImport ProjectManager projectManager, @JiraImport PortalPageManager portalPageManager,
                      @JiraImport SearchRequestManager searchRequestManager, @JiraImport IssueManager issueManager,
                      @JiraImport GlobalPermissionManager globalPermissionManager, @JiraImport CustomFieldManager customFieldManager,
                      @JiraImport NotificationSchemeManager notificationSchemeManager, @JiraImport EventTypeManager eventTypeManager, @JiraImport IssueSecurityLevelManager issueSecurityLevelManager, @JiraImport IssueSecuritySchemeManager issueSecuritySchemeManager, @JiraImport WorkflowManager workflowManager,
                      @JiraImport CommentManager commentManager, @JiraImport WorklogManager worklogManager,
                      ToolsHelper toolsHelper, ExtenderConfiguration extenderConfiguration) {
        // Storing into static fields makes the components reachable from every instance, including
        // ones built before this call.
        GroupUsage.permissionSchemeManager = permissionSchemeManager;
        GroupUsage.permissionManager = permissionManager;
        GroupUsage.projectRoleManager = projectRoleManager;
        GroupUsage.projectManager = projectManager;
        GroupUsage.portalPageManager = portalPageManager;
        GroupUsage.searchRequestManager = searchRequestManager;
        GroupUsage.issueManager = issueManager;
        GroupUsage.globalPermissionManager = globalPermissionManager;
        GroupUsage.customFieldManager = customFieldManager;
        GroupUsage.notificationSchemeManager = notificationSchemeManager;
        GroupUsage.eventTypeManager = eventTypeManager;
        GroupUsage.issueSecurityLevelManager = issueSecurityLevelManager;
        GroupUsage.issueSecuritySchemeManager = issueSecuritySchemeManager;
        GroupUsage.workflowManager = workflowManager;
        this.toolsHelper = toolsHelper;
        this.extenderConfiguration = extenderConfiguration;
        GroupUsage.commentManager = commentManager;
        GroupUsage.worklogManager = worklogManager;
    }

    /**
     * Answers GET /groupUsage/search with a JSON map of counts, timings and paging data. A missing
     * startAt or maxResults query parameter binds to 0 because both are primitive ints, and with
     * maxResults 0 no details are added and pages is 0.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/search")
    public Response search(@QueryParam("type") final String type, @QueryParam("groupName") final String groupName, @QueryParam("startAt") final int startAt, @QueryParam("maxResults") final int maxResults) throws SQLException {
        // The administrator check runs before the license check, so a non-admin always gets the
        // permission response even when the license is also invalid.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // A null type or groupName gets a bare server error with no body rather than a client
        // error.
        if (type == null || groupName == null) {
            return Response.serverError().build();
        }
        // Details are always requested from this endpoint, so the details flag only changes
        // behaviour for other callers of getValuesByType.
        return Response.ok(getValuesByType(type, groupName, maxResults, startAt, true)).build();
    }

    /**
     * Builds the response map, adding a count key and a matching "...Time" key for every category
     * that type selects. When type names one category and details is true, it also adds a
     * "details" list holding only the rows whose position falls inside [startAt, startAt +
     * maxResults). An unrecognised type matches no block and returns only the paging keys.
     */
    private HashMap<String, Object> getValuesByType(String type, String groupName, int maxResults, int startAt, boolean details) throws SQLException {
        HashMap<String, Object> response = new HashMap<>();

        // Starts the timer for the first category; later blocks are timed from the previous
        // getExecTime reset.
        start = System.currentTimeMillis();
        // iterator is the zero-based position of the current row across the selected category and
        // decides paging, while total counts every row seen so the page count can be derived; both
        // start at 0 and are only advanced inside detail loops.
        int total = 0, iterator = 0;
        // A page size of exactly 100 is widened to 1000, for example startAt 0 with maxResults 100
        // returns rows 0 to 999, and the widened value is what gets reported back and used for
        // pages.
        if (maxResults == 100){
            maxResults = 1000;
        }
        String query = null;
        ArrayList<Map<String, String>> adminsArray;

        // Board rows are loaded on every call, whatever the type, because four agile categories
        // need them to add board names and owners.
        logValue("Agile Boards - Admins", "");
        DataBaseConnector dataBaseConnector = new DataBaseConnector();
        // The null match value and null key column ask for a plain select of ID, NAME and
        // OWNER_USER_NAME; runQueryHashMap then returns one map per row, keyed by the listed
        // column names as the lookups below expect.
        query = dataBaseConnector.generateGetQueryEquals(null, AGILE_RAPIDVIEW_TABLE, "ID,NAME,OWNER_USER_NAME", null);
        if (log.isDebugEnabled()) {
            log.debug(query);
        }
        ArrayList<Map<String, String>> agileBoards = dataBaseConnector.runQueryHashMap(query, "ID,NAME,OWNER_USER_NAME");
        if (log.isDebugEnabled()) {
            log.debug(agileBoards);
        }
        // Board administrators are rows of the board admin table whose KEY equals the group name
        // exactly; only RAPID_VIEW_ID is read.
        if (type.equals("all") || type.equals("AgileBoardAdministrator")) {
            query = dataBaseConnector.generateGetQueryEquals(groupName, AGILE_BOARDADMIN_TABLE, "RAPID_VIEW_ID", "KEY");
            if (log.isDebugEnabled()) {
                log.debug(query);
            }
            adminsArray = dataBaseConnector.runQueryHashMap(query, "RAPID_VIEW_ID");
            if (log.isDebugEnabled()) {
                log.debug(adminsArray);
            }
            // Details are built only for a single named type; in "all" mode this and every similar
            // loop is skipped, so total and iterator stay 0.
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, String> board : adminsArray) {
                    // Paging window: with startAt 20 and maxResults 10, only rows at positions 20
                    // to 29 get detail maps, while every row still advances the counters.
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        detailsMap.put("boardId", board.get("RAPID_VIEW_ID"));
                        // Linear scan of all boards for the matching ID; if no board matches, the
                        // entry keeps only boardId, without name or owner.
                        for (Map<String, String> boardData : agileBoards) {
                            if (boardData.get("ID").equals(board.get("RAPID_VIEW_ID"))) {
                                detailsMap.put("boardName", boardData.get("NAME"));
                                detailsMap.put("boardOwnerName", boardData.get("OWNER_USER_NAME"));
                                break;
                            }
                        }
                        list.add(detailsMap);
                    }
                    // total grows for every row, not just those on the page, so it ends equal to
                    // adminsArray.size() for this category.
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            // Elapsed time since the previous reset, formatted by getExecTime, which also restarts
            // the timer for the next block.
            response.put("AgileBoardAdministratorTime", getExecTime(start));
            response.put("AgileBoardAdministrator", adminsArray.size());
        }

        logValue("Agile Boards - Swimlanes", "");
        if (type.equals("all") || type.equals("AgileBoardSwimlane")) {
            // The pattern wraps the group name in % wildcards, so it is a substring match: a group
            // called "dev" also matches queries mentioning "developers".
            query = dataBaseConnector.generateGetQueryLike("%" + groupName + "%", AGILE_SWIMLANE_TABLE, "NAME,LONG_QUERY,RAPID_VIEW_ID", "LONG_QUERY");
            if (log.isDebugEnabled()) {
                log.debug(query);
            }
            adminsArray = dataBaseConnector.runQueryHashMap(query, "NAME,LONG_QUERY,RAPID_VIEW_ID");
            if (log.isDebugEnabled()) {
                log.debug(adminsArray);
            }
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, String> board : adminsArray) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        detailsMap.put("boardId", board.get("RAPID_VIEW_ID"));
                        // Swimlane entries carry the swimlane name and its full query so the
                        // caller can see where the group text appears.
                        detailsMap.put("boardSwimlaneName", board.get("NAME"));
                        detailsMap.put("boardSwimlaneQuery", board.get("LONG_QUERY"));
                        for (Map<String, String> boardData : agileBoards) {
                            if (boardData.get("ID").equals(board.get("RAPID_VIEW_ID"))) {
                                detailsMap.put("boardName", boardData.get("NAME"));
                                detailsMap.put("boardOwnerName", boardData.get("OWNER_USER_NAME"));
                                break;
                            }
                        }
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("AgileBoardSwimlaneTime", getExecTime(start));
            response.put("AgileBoardSwimlane", adminsArray.size());
        }

        logValue("Agile Boards - Quick Filter", "");
        if (type.equals("all") || type.equals("AgileBoardQuickFilter")) {
            // Same substring match as swimlanes, applied to quick filter queries.
            query = dataBaseConnector.generateGetQueryLike("%" + groupName + "%", AGILE_QUICKFILTER_TABLE, "NAME,LONG_QUERY,RAPID_VIEW_ID", "LONG_QUERY");
            if (log.isDebugEnabled()) {
                log.debug(query);
            }
            adminsArray = dataBaseConnector.runQueryHashMap(query, "NAME,LONG_QUERY,RAPID_VIEW_ID");
            if (log.isDebugEnabled()) {
                log.debug(adminsArray);
            }
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, String> board : adminsArray) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        detailsMap.put("boardId", board.get("RAPID_VIEW_ID"));
                        detailsMap.put("boardQuickFilterName", board.get("NAME"));
                        detailsMap.put("boardQuickFilterQuery", board.get("LONG_QUERY"));
                        for (Map<String, String> boardData : agileBoards) {
                            if (boardData.get("ID").equals(board.get("RAPID_VIEW_ID"))) {
                                detailsMap.put("boardName", boardData.get("NAME"));
                                detailsMap.put("boardOwnerName", boardData.get("OWNER_USER_NAME"));
                                break;
                            }
                        }
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("AgileBoardQuickFilterTime", getExecTime(start));
            response.put("AgileBoardQuickFilter", adminsArray.size());
        }

        logValue("Agile Boards - Card Color", "");
        if (type.equals("all") || type.equals("AgileBoardCardColor")) {
            // The group name is searched inside VAL, while the detail only shows the COLOR and the
            // board it belongs to.
            query = dataBaseConnector.generateGetQueryLike("%" + groupName + "%", AGILE_CARDCOLOR_TABLE, "COLOR,RAPID_VIEW_ID", "VAL");
            if (log.isDebugEnabled()) {
                log.debug(query);
            }
            adminsArray = dataBaseConnector.runQueryHashMap(query, "COLOR,RAPID_VIEW_ID");
            if (log.isDebugEnabled()) {
                log.debug(adminsArray);
            }
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, String> board : adminsArray) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        detailsMap.put("boardId", board.get("RAPID_VIEW_ID"));
                        detailsMap.put("boardCardColor", board.get("COLOR"));
                        for (Map<String, String> boardData : agileBoards) {
                            if (boardData.get("ID").equals(board.get("RAPID_VIEW_ID"))) {
                                detailsMap.put("boardName", boardData.get("NAME"));
                                detailsMap.put("boardOwnerName", boardData.get("OWNER_USER_NAME"));
                                break;
                            }
                        }
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("AgileBoardCardColorTime", getExecTime(start));
            response.put("AgileBoardCardColor", adminsArray.size());
        }

        logValue("Service Desk - Queue", "");
        if (type.equals("all") || type.equals("ServiceDeskQueue")) {
            // Queue JQL is searched with the same substring pattern; the project is resolved
            // separately from PROJECT_ID.
            query = dataBaseConnector.generateGetQueryLike("%" + groupName + "%", SD_QUEUE_TABLE, "ID,NAME,JQL,PROJECT_ID", "JQL");
            if (log.isDebugEnabled()) {
                log.debug(query);
            }
            adminsArray = dataBaseConnector.runQueryHashMap(query, "ID,NAME,JQL,PROJECT_ID");
            if (log.isDebugEnabled()) {
                log.debug(adminsArray);
            }
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, String> board : adminsArray) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        detailsMap.put("queueId", board.get("ID"));
                        detailsMap.put("queueName", board.get("NAME"));
                        detailsMap.put("queueJql", board.get("JQL"));
                        detailsMap.put("projectId", board.get("PROJECT_ID"));
                        // PROJECT_ID is parsed as a long; when no project has that id, projectKey
                        // and projectName are left out but the queue is still listed.
                        Project project = projectManager.getProjectObj(Long.parseLong(board.get("PROJECT_ID")));
                        if (project != null) {
                            detailsMap.put("projectKey", project.getKey());
                            detailsMap.put("projectName", project.getName());
                        }
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("ServiceDeskQueueTime", getExecTime(start));
            response.put("ServiceDeskQueue", adminsArray.size());
        }

        logValue("Project Roles", "");
        if (type.equals("all") || type.equals("ProjectRoleActor")) {
            // Filters project role actors to rows with a project, whose actor type is the group
            // role actor and whose parameter equals the group; getValues joins the three
            // expressions with AND.
            EntityExpr entityExprNotNull = getEntityExpr("pid", EntityOperator.NOT_EQUAL, null);
            EntityExpr entityExprUniq = getEntityExpr("roletype", EntityOperator.EQUALS, "atlassian-group-role-actor");
            EntityExpr entityExprGroup = getEntityExpr("roletypeparameter", EntityOperator.EQUALS, groupName);
            List<GenericValue> values = getValues("ProjectRoleActor", UtilMisc.toList(entityExprNotNull, entityExprUniq, entityExprGroup));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        logValue(type, value);
                        // pid and projectroleid are read through toString and parsed as longs to
                        // look up the project and the role for each row on the page.
                        Project project = projectManager.getProjectObj(Long.parseLong(value.get("pid").toString()));
                        ProjectRole projectRole = projectRoleManager.getProjectRole(Long.parseLong(value.get("projectroleid").toString()));
                        detailsMap.put("projectKey", project.getKey());
                        detailsMap.put("projectName", project.getName());
                        detailsMap.put("roleId", projectRole.getId());
                        detailsMap.put("roleName", projectRole.getName());
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("ProjectRoleActorTime", getExecTime(start));
            response.put("ProjectRoleActor", values.size());
        }

        logValue("Notification", "");
        if (type.equals("all") || type.equals("Notification")) {
            // Notification rows count when their type is Group_Dropdown and their parameter is
            // exactly the group name.
            EntityExpr entityExprUniq = getEntityExpr("type", EntityOperator.EQUALS, "Group_Dropdown");
            EntityExpr entityExprGroup = getEntityExpr("parameter", EntityOperator.EQUALS, groupName);
            List<GenericValue> values = getValues("Notification", UtilMisc.toList(entityExprUniq, entityExprGroup));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        logValue(type, value);
                        // Each row links a notification scheme and an event type, resolved here by
                        // their numeric ids for display.
                        Scheme scheme = notificationSchemeManager.getSchemeObject(Long.parseLong(value.get("scheme").toString()));
                        EventType eventType = eventTypeManager.getEventType(Long.parseLong(value.get("eventTypeId").toString()));
                        detailsMap.put("schemeId", scheme.getId());
                        detailsMap.put("schemeName", scheme.getName());
                        detailsMap.put("eventTypeId", eventType.getId());
                        detailsMap.put("eventTypeName", eventType.getName());
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("NotificationTime", getExecTime(start));
            response.put("Notification", values.size());
        }

        logValue("Issue Securities", "");
        if (type.equals("all") || type.equals("SchemeIssueSecurities")) {
            // Issue security entries count when their type is "group" and their parameter equals
            // the group name.
            EntityExpr entityExprUniq = getEntityExpr("type", EntityOperator.EQUALS, "group");
            EntityExpr entityExprGroup = getEntityExpr("parameter", EntityOperator.EQUALS, groupName);
            List<GenericValue> values = getValues("SchemeIssueSecurities", UtilMisc.toList(entityExprUniq, entityExprGroup));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        logValue(type, value);
                        // The security field holds the level id and the scheme field holds the
                        // issue security scheme id.
                        IssueSecurityLevel issueSecurityLevel = issueSecurityLevelManager.getSecurityLevel(Long.parseLong(value.get("security").toString()));
                        IssueSecurityLevelScheme issueSecurityLevelScheme = issueSecuritySchemeManager.getIssueSecurityLevelScheme(Long.parseLong(value.get("scheme").toString()));
                        detailsMap.put("levelId", issueSecurityLevel.getId());
                        detailsMap.put("levelName", issueSecurityLevel.getName());
                        detailsMap.put("schemeId", issueSecurityLevelScheme.getId());
                        detailsMap.put("schemeName", issueSecurityLevelScheme.getName());
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("SchemeIssueSecuritiesTime", getExecTime(start));
            response.put("SchemeIssueSecurities", values.size());
        }

        logValue("Scheme Permissions", "");
        if (type.equals("all") || type.equals("SchemePermissions")) {
            // Permission grants with no scheme are excluded; the rest must be of type "group" with
            // the group as parameter.
            EntityExpr entityExprNotNull = getEntityExpr("scheme", EntityOperator.NOT_EQUAL, null);
            EntityExpr entityExprUniq = getEntityExpr("type", EntityOperator.EQUALS, "group");
            EntityExpr entityExprGroup = getEntityExpr("parameter", EntityOperator.EQUALS, groupName);
            List<GenericValue> values = getValues("SchemePermissions", UtilMisc.toList(entityExprNotNull, entityExprUniq, entityExprGroup));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        logValue(type, value);
                        Scheme scheme = permissionSchemeManager.getSchemeObject(Long.parseLong(value.get("scheme").toString()));
                        String permissionKey = value.get("permissionKey").toString();
                        detailsMap.put("schemeId", scheme.getId());
                        detailsMap.put("schemeName", scheme.getName());
                        detailsMap.put("permissionKey", permissionKey);
                        // The display name comes from the project permission's I18n key, looked up
                        // by getI18nPermissionKey and translated through toolsHelper.
                        detailsMap.put("permissionName", getTranslation(getI18nPermissionKey(permissionKey)));
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("SchemePermissionsTime", getExecTime(start));
            response.put("SchemePermissions", values.size());
        }

        logValue("Share Permissions - JQL", "");
        if (type.equals("all") || type.equals("SharePermissions")) {
            EntityExpr entityExprUniq = getEntityExpr("type", EntityOperator.EQUALS, "group");
            EntityExpr entityExprGroup = getEntityExpr("param1", EntityOperator.EQUALS, groupName);
            // Only filter shares are selected here (entityType SearchRequest); dashboard shares
            // are counted in the next block.
            List<GenericValue> values = getValues("SharePermissions", UtilMisc.toList(entityExprUniq, entityExprGroup, getEntityExpr("entityType", EntityOperator.EQUALS, "SearchRequest")));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        logValue(type, value);
                        String shareType = value.get("entityType").toString();
                        detailsMap.put("shareType", shareType);
                        // Each non-portal share row is resolved as a saved filter through entityId
                        // to report its name, JQL string and owner.
                        if (!shareType.equalsIgnoreCase("portalpage")) {
                            SearchRequest searchRequest = searchRequestManager.getSearchRequestById(Long.parseLong(value.get("entityId").toString()));
                            detailsMap.put("searchRequestId", searchRequest.getId());
                            detailsMap.put("searchRequestName", searchRequest.getName());
                            detailsMap.put("searchRequestBody", searchRequest.getQuery().getQueryString());
                            // An ownerless filter reports " - " for both author fields instead of
                            // leaving them out.
                            if (searchRequest.getOwner() != null) {
                                detailsMap.put("searchRequestAuthorName", searchRequest.getOwner().getName());
                                detailsMap.put("searchRequestAuthorKey", searchRequest.getOwner().getKey());
                            } else {
                                detailsMap.put("searchRequestAuthorName", " - ");
                                detailsMap.put("searchRequestAuthorKey", " - ");
                            }
                        }
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("SharePermissionsTime", getExecTime(start));
            response.put("SharePermissions", values.size());
        }

        logValue("Share Permissions - Portal", "");
        if (type.equals("all") || type.equals("SharePermissionsPortal")) {
            EntityExpr entityExprUniq = getEntityExpr("type", EntityOperator.EQUALS, "group");
            EntityExpr entityExprGroup = getEntityExpr("param1", EntityOperator.EQUALS, groupName);
            // Same group share match as above, limited to shares whose entityType is PortalPage.
            List<GenericValue> values = getValues("SharePermissions", UtilMisc.toList(entityExprUniq, entityExprGroup, getEntityExpr("entityType", EntityOperator.EQUALS, "PortalPage")));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        logValue(type, value);
                        String shareType = value.get("entityType").toString();
                        detailsMap.put("shareType", shareType);
                        if (shareType.equalsIgnoreCase("portalpage")) {
                            // entityId is the dashboard id, resolved to show the dashboard id and
                            // name.
                            PortalPage portalPage = portalPageManager.getPortalPageById(Long.parseLong(value.get("entityId").toString()));
                            detailsMap.put("portalPageId", portalPage.getId());
                            detailsMap.put("portalPageName", portalPage.getName());
                        }
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("SharePermissionsPortalTime", getExecTime(start));
            response.put("SharePermissionsPortal", values.size());
        }

        logValue("Filter Subscription", "");
        if (type.equals("all") || type.equals("FilterSubscription")) {
            // Filter subscriptions count when their group column equals the group name; filterID
            // points to the subscribed saved filter.
            EntityExpr entityExprGroup = getEntityExpr("group", EntityOperator.EQUALS, groupName);
            List<GenericValue> values = getValues("FilterSubscription", UtilMisc.toList(entityExprGroup));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        logValue(type, value);
                        SearchRequest searchRequest = searchRequestManager.getSearchRequestById(Long.parseLong(value.get("filterID").toString()));
                        detailsMap.put("searchRequestId", searchRequest.getId());
                        detailsMap.put("searchRequestName", searchRequest.getName());
                        detailsMap.put("searchRequestBody", searchRequest.getQuery().getQueryString());
                        if (searchRequest.getOwner() != null) {
                            detailsMap.put("searchRequestAuthorName", searchRequest.getOwner().getName());
                            detailsMap.put("searchRequestAuthorKey", searchRequest.getOwner().getKey());
                        } else {
                            detailsMap.put("searchRequestAuthorName", " - ");
                            detailsMap.put("searchRequestAuthorKey", " - ");
                        }
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("FilterSubscriptionTime", getExecTime(start));
            response.put("FilterSubscription", values.size());
        }

        logValue("Comment Restrictions", "");
        if (type.equals("all") || type.equals("Action")) {
            // Rows of the Action entity whose level equals the group name, the level that
            // restricts who may see a comment; each is resolved as a comment through its id.
            EntityExpr entityExprGroup = getEntityExpr("level", EntityOperator.EQUALS, groupName);
            List<GenericValue> values = getValues("Action", UtilMisc.toList(entityExprGroup));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        logValue(type, value);
                        // The issue is loaded from the row's issue id, and the comment separately
                        // from the same row's id, to get its author.
                        Issue issue = issueManager.getIssueObject(Long.parseLong(value.get("issue").toString()));
                        Comment comment = commentManager.getCommentById(Long.parseLong(value.get("id").toString()));
                        detailsMap.put("issueId", issue.getId());
                        detailsMap.put("issueKey", issue.getKey());
                        detailsMap.put("commentId", value.get("id").toString());
                        ApplicationUser applicationUser = comment.getAuthorApplicationUser();
                        if (applicationUser != null) {
                            detailsMap.put("commentAuthorKey", applicationUser.getKey());
                            detailsMap.put("commentAuthorName", applicationUser.getName());
                        } else {
                            detailsMap.put("commentAuthorKey", " - ");
                            detailsMap.put("commentAuthorName", " - ");
                        }
                        // A new formatter per row turns the created timestamp into yyyy-MM-dd
                        // HH:mm:ss in the server's default time zone.
                        SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        detailsMap.put("commentCreatedDate", sdfOutput.format(value.get("created")));
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("ActionTime", getExecTime(start));
            response.put("Action", values.size());
        }

        logValue("Worklogs", "");
        if (type.equals("all") || type.equals("Worklog")) {
            // Worklogs count when their grouplevel visibility equals the group name.
            EntityExpr entityExprGroup = getEntityExpr("grouplevel", EntityOperator.EQUALS, groupName);
            List<GenericValue> values = getValues("Worklog", UtilMisc.toList(entityExprGroup));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        logValue(type, value);
                        Issue issue = issueManager.getIssueObject(Long.parseLong(value.get("issue").toString()));
                        Worklog worklog = worklogManager.getById(Long.parseLong(value.get("id").toString()));
                        detailsMap.put("issueId", issue.getId());
                        detailsMap.put("issueKey", issue.getKey());
                        // The worklog id is stored as read from the row, unlike commentId above,
                        // which is converted to a string.
                        detailsMap.put("worklogId", value.get("id"));
                        ApplicationUser applicationUser = worklog.getAuthorObject();
                        if (applicationUser != null) {
                            detailsMap.put("worklogAuthorKey", applicationUser.getKey());
                            detailsMap.put("worklogAuthorName", applicationUser.getName());
                        } else {
                            detailsMap.put("worklogAuthorKey", " - ");
                            detailsMap.put("worklogAuthorName", " - ");
                        }
                        SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        detailsMap.put("worklogCreatedDate", sdfOutput.format(value.get("created")));
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("WorklogTime", getExecTime(start));
            response.put("Worklog", values.size());
        }

        logValue("JQLs", "");
        if (type.equals("all") || type.equals("SearchRequest")) {
            // Saved filters count when their stored request text contains the group name anywhere,
            // using the same substring rule as the agile queries.
            EntityExpr entityExprGroup = getEntityExpr("request", EntityOperator.LIKE, "%" + groupName + "%");
            List<GenericValue> values = getValues("SearchRequest", UtilMisc.toList(entityExprGroup));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        logValue(type, value);
                        // Each matching row is reloaded through SearchRequestManager by id to
                        // report its name, query string and owner.
                        SearchRequest searchRequest = searchRequestManager.getSearchRequestById(Long.parseLong(value.get("id").toString()));
                        detailsMap.put("searchRequestId", searchRequest.getId());
                        detailsMap.put("searchRequestName", searchRequest.getName());
                        detailsMap.put("searchRequestBody", searchRequest.getQuery().getQueryString());
                        if (searchRequest.getOwner() != null) {
                            detailsMap.put("searchRequestAuthorName", searchRequest.getOwner().getName());
                            detailsMap.put("searchRequestAuthorKey", searchRequest.getOwner().getKey());
                        } else {
                            detailsMap.put("searchRequestAuthorName", " - ");
                            detailsMap.put("searchRequestAuthorKey", " - ");
                        }
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("SearchRequestTime", getExecTime(start));
            response.put("SearchRequest", values.size());
        }

        logValue("Global Permissions", "");
        if (type.equals("all") || type.equals("GlobalPermissionEntry")) {
            // Global permission entries count when group_id equals the group name exactly.
            EntityExpr entityExprGroup = getEntityExpr("group_id", EntityOperator.EQUALS, groupName);
            List<GenericValue> values = getValues("GlobalPermissionEntry", UtilMisc.toList(entityExprGroup));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        logValue(type, value);
                        detailsMap.put("permissionId", value.get("id"));
                        // The stored permission value is resolved to a global permission type
                        // twice, once for the key and once for the I18n name key that is then
                        // translated.
                        detailsMap.put("permissionKey", globalPermissionManager.getGlobalPermission(value.get("permission").toString()).get().getKey());
                        detailsMap.put("permissionName", getTranslation(globalPermissionManager.getGlobalPermission(value.get("permission").toString()).get().getNameI18nKey()));
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("GlobalPermissionEntryTime", getExecTime(start));
            response.put("GlobalPermissionEntry", values.size());
        }

        logValue("License Roles", "");
        if (type.equals("all") || type.equals("LicenseRoleGroup")) {
            // License role rows whose groupId equals the group name; each names an application
            // role and whether this group is its primary group.
            EntityExpr entityExprGroup = getEntityExpr("groupId", EntityOperator.EQUALS, groupName);
            List<GenericValue> values = getValues("LicenseRoleGroup", UtilMisc.toList(entityExprGroup));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        logValue(type, value);
                        String appName = value.get("licenseRoleName").toString();
                        String appPrimary = value.get("primaryGroup").toString();
                        // Role names are turned into product labels: jira-servicedesk depends on
                        // the installed plugin version, jira-software becomes Jira Software, and
                        // any other role name becomes Jira Core.
                        if (appName.equalsIgnoreCase("jira-servicedesk")) {
                            if (toolsHelper.isPluginEnabled("com.atlassian.servicedesk")) {
                                String version = toolsHelper.getPluginVersion("com.atlassian.servicedesk");
                                String[] versions = version.split("\\.");
                                // The label switches after 4.13: version "4.13.2" gives Service
                                // Desk, "4.14.0" or "5.0.0" give Service Management, and "3.16.1"
                                // gives Service Desk. Only the first two dot-separated parts are
                                // parsed.
                                if (Integer.parseInt(versions[0]) >= 4 && !(Integer.parseInt(versions[0]) == 4 && Integer.parseInt(versions[1]) <= 13)) {
                                    appName = "Jira Service Management";
                                } else {
                                    appName = "Jira Service Desk";
                                }
                            } else appName = "Jira Service Desk/Management (not installed)";
                        } else if (appName.equalsIgnoreCase("jira-software")) {
                            appName = "Jira Software";
                        } else {
                            appName = "Jira Core";
                        }
                        detailsMap.put("application", appName);
                        // The primary flag reads "n" or "0" in any case as No; every other stored
                        // value, including "1" or "Y", reads as Yes.
                        detailsMap.put("primary", (appPrimary.equalsIgnoreCase("n") || appPrimary.equalsIgnoreCase("0") ? "No" : "Yes"));
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("LicenseRoleGroupTime", getExecTime(start));
            response.put("LicenseRoleGroup", values.size());
        }

        logValue("Workflows", "");
        if (type.equals("all") || type.equals("Workflow")) {
            // Workflows are preselected by a substring match of the group name inside their stored
            // descriptor XML, then inspected transition by transition.
            EntityExpr entityExprGroup = getEntityExpr("descriptor", EntityOperator.LIKE, "%" + groupName + "%");
            List<GenericValue> values = getValues("Workflow", UtilMisc.toList(entityExprGroup));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        logValue(type, value);
                        // The workflow is loaded by name; when none is found, nothing is added to
                        // the list but the row still counts toward total and the page position.
                        JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(value.get("name").toString());
                        if (jiraWorkflow != null) {
                            HashMap<String, Object> detailsMap = new HashMap<>();
                            List<HashMap<String, Object>> transitions = new ArrayList<>();
                            for (ActionDescriptor actionDescriptor : jiraWorkflow.getAllActions()) {
                                String actionDescriptorString = actionDescriptor.asXML();
                                // A transition is examined when its XML contains the group name or
                                // the marker string isScriptRunnerFunction looks for, but entries
                                // are added only where the condition, validator or post-function
                                // XML itself contains the group name.
                                if (actionDescriptorString.contains(groupName) || isScriptRunnerFunction(actionDescriptorString)) {
                                    // Adds at most one "condition" entry per transition, taken
                                    // from the whole conditions descriptor XML.
                                    if (actionDescriptor.getRestriction() != null && actionDescriptor.getRestriction().getConditionsDescriptor() != null) {
                                        String conditionsDescriptor = actionDescriptor.getRestriction().getConditionsDescriptor().asXML();
                                        if (conditionsDescriptor.contains(groupName)) {
                                            HashMap<String, Object> transition = new HashMap<>();
                                            transition.put("name", actionDescriptor.getName());
                                            transition.put("id", actionDescriptor.getId());
                                            transition.put("type", "condition");
                                            transitions.add(transition);
                                        } else if (isScriptRunnerFunction(conditionsDescriptor)) {

                                        }
                                    }

                                    // Validators are checked one by one, and the break keeps it to
                                    // a single "validator" entry per transition even when several
                                    // validators mention the group.
                                    if (actionDescriptor.getValidators() != null) {
                                        for (Object object : actionDescriptor.getValidators()) {
                                            ValidatorDescriptor descriptor = (ValidatorDescriptor) object;
                                            if (descriptor.asXML().contains(groupName)) {
                                                HashMap<String, Object> transition = new HashMap<>();
                                                transition.put("name", actionDescriptor.getName());
                                                transition.put("id", actionDescriptor.getId());
                                                transition.put("type", "validator");
                                                transitions.add(transition);
                                                break;
                                            } else if (isScriptRunnerFunction(descriptor.asXML())) {

                                            }
                                        }
                                    }

                                    // A post-function entry needs post functions to be present,
                                    // but the whole unconditional result XML is searched, not just
                                    // the post functions.
                                    if (actionDescriptor.getUnconditionalResult() != null && actionDescriptor.getUnconditionalResult().getPostFunctions() != null) {
                                        String unconditionalResult = actionDescriptor.getUnconditionalResult().asXML();
                                        if (unconditionalResult.contains(groupName)) {
                                            HashMap<String, Object> transition = new HashMap<>();
                                            transition.put("name", actionDescriptor.getName());
                                            transition.put("id", actionDescriptor.getId());
                                            transition.put("type", "postFunction");
                                            transitions.add(transition);
                                        } else if (isScriptRunnerFunction(unconditionalResult)) {

                                        }
                                    }
                                }
                            }
                            // The workflow is listed even when no transition qualified, in which
                            // case its transitions list is empty.
                            detailsMap.put("workflowName", jiraWorkflow.getName());
                            detailsMap.put("transitions", transitions);
                            list.add(detailsMap);
                        }
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("WorkflowTime", getExecTime(start));
            response.put("Workflow", values.size());
        }

        logValue("Custom Fields Values", "");
        if (type.equals("all") || type.equals("CustomFieldValue")) {
            // Collects the ids of every multi-group picker and single group picker custom field,
            // since only their stored values can hold a group name.
            EntityExpr entityExprGroup = getEntityExpr("customfieldtypekey", EntityOperator.EQUALS, "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker");
            List<GenericValue> values = getValues("CustomField", UtilMisc.toList(entityExprGroup));
            entityExprGroup = getEntityExpr("customfieldtypekey", EntityOperator.EQUALS, "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker");
            values.addAll(getValues("CustomField", UtilMisc.toList(entityExprGroup)));
            List<Long> ids = new ArrayList<>();
            for (GenericValue value : values) {
                ids.add(Long.parseLong(value.get("id").toString()));
            }
            // An empty id list skips the value query, so there is no IN clause with no values; the
            // category then reports 0 and an empty details list, even in "all" mode.
            if (!ids.isEmpty()) {
                // Values count when stringvalue equals the group name exactly and the field is one
                // of the group picker fields found above.
                entityExprGroup = getEntityExpr("stringvalue", EntityOperator.EQUALS, groupName);
                EntityExpr entityExprUniq = getEntityExpr("customfield", EntityOperator.IN, ids);
                values = getValues("CustomFieldValue", UtilMisc.toList(entityExprGroup, entityExprUniq));
                if (!type.equals("all") && details) {
                    List<Map<String, Object>> list = new ArrayList<>();
                    List<String> addedIssueAndCf = new ArrayList<>();
                    for (GenericValue value : values) {
                        boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                        if (addToResults) {
                            HashMap<String, Object> detailsMap = new HashMap<>();
                            logValue(type, value);
                            Issue issue = issueManager.getIssueObject(Long.parseLong(value.get("issue").toString()));
                            CustomField customField = customFieldManager.getCustomFieldObject(Long.parseLong(value.get("customfield").toString()));
                            if (issue != null && customField != null) {
                                // Repeated issue and field pairs are added only once, keyed as
                                // issueId@@fieldId; skipped duplicates and rows with no issue or
                                // field still advance total and iterator, so a page can hold fewer
                                // than maxResults entries.
                                if (!addedIssueAndCf.contains(issue.getId().toString() + "@@" + customField.getId())) {
                                    detailsMap.put("issueId", issue.getId());
                                    detailsMap.put("issueKey", issue.getKey());
                                    detailsMap.put("customFieldId", customField.getId());
                                    detailsMap.put("customFieldName", customField.getFieldName());
                                    addedIssueAndCf.add(issue.getId().toString() + "@@" + customField.getId());
                                    list.add(detailsMap);
                                }
                            }
                        }
                        total = total + 1;
                        iterator = iterator + 1;
                    }
                    response.put("details", list);
                }
            } else {
                values = new ArrayList<>();
                List<Map<String, Object>> list = new ArrayList<>();
                response.put("details", list);
            }
            response.put("CustomFieldValueTime", getExecTime(start));
            response.put("CustomFieldValue", values.size());
        }

        logValue("Group Membership", "");
        if (type.equals("all") || type.equals("Membership")) {
            // Membership rows whose parentName is the group; each childName is then looked up as a
            // user.
            EntityExpr entityExprGroup = getEntityExpr("parentName", EntityOperator.EQUALS, groupName);
            List<GenericValue> values = getValues("Membership", UtilMisc.toList(entityExprGroup));
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (GenericValue value : values) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        HashMap<String, Object> detailsMap = new HashMap<>();
                        logValue(type, value);
                        String userNameMembership = value.get("childName").toString();
                        ApplicationUser applicationUser = toolsHelper.getUserByName(userNameMembership);
                        // A child name with no matching user is still listed as "Unknown user",
                        // keeping the raw name and " - " as its key.
                        if (applicationUser == null) {
                            detailsMap.put("userDisplayName", "Unknown user");
                            detailsMap.put("userName", userNameMembership);
                            detailsMap.put("userKey", " - ");
                        } else {
                            detailsMap.put("userDisplayName", applicationUser.getDisplayName());
                            detailsMap.put("userName", applicationUser.getName());
                            detailsMap.put("userKey", applicationUser.getKey());
                        }
                        list.add(detailsMap);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", list);
            }
            response.put("MembershipTime", getExecTime(start));
            response.put("Membership", values.size());
        }

        logValue("Extender - REST API Configuration", "");
        if (type.equals("all") || type.equals("ExtenderRestAPI")) {
            // Counts how many of the two configured group lists (the one fetched with an empty key
            // and the "allRestApiGroup" one) contain the group, giving 0, 1 or 2.
            ArrayList<String> groupsList = (ArrayList<String>) extenderConfiguration.getGroupsList("");
            int count = 0;
            if (groupsList.contains(groupName)) {
                count ++;
            }
            groupsList = (ArrayList<String>) extenderConfiguration.getGroupsList("allRestApiGroup");
            if (groupsList.contains(groupName)) {
                count ++;
            }
            if (!type.equals("all") && details) {
                List<Map<String, Object>> list = new ArrayList<>();
                HashMap<String, Object> detailsMap = new HashMap<>();
                // In detail mode the count is rebuilt from total: count is reset to 0 so unmatched
                // flags read 0, each matching list adds 1 to total, and count then takes total's
                // value. For example, a group in both lists gives allRest 1, basicRest 1 and a
                // count of 2.
                count = 0;
                groupsList = (ArrayList<String>) extenderConfiguration.getGroupsList("");
                if (groupsList.contains(groupName)) {
                    detailsMap.put("allRest", 1);
                    detailsMap.put("allRestGroups", String.join(", ", groupsList));
                    // The iterator is not used here, so startAt and maxResults do not limit this
                    // single details entry.
                    total = total + 1;
                }  else {
                    detailsMap.put("allRest", count);
                }
                groupsList = (ArrayList<String>) extenderConfiguration.getGroupsList("allRestApiGroup");
                if (groupsList.contains(groupName)) {
                    total = total + 1;
                    detailsMap.put("basicRest", 1);
                    detailsMap.put("basicRestGroups", String.join(", ", groupsList));
                } else {
                    detailsMap.put("basicRest", count);
                }
                list.add(detailsMap);
                response.put("details", list);
                count = total;
            }
            response.put("ExtenderRestAPITime", getExecTime(start));
            response.put("ExtenderRestAPI", count);
        }

        logValue("Extender - Templates", "");
        if (type.equals("all") || type.equals("ExtenderTemplates")) {
            // Counts saved post-function, validator and condition templates whose stored XML
            // contains the group name.
            int equalTemplates = 0;
            FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();
            equalTemplates += templateContains(functionTemplateContainer.getPostFunctionsTemplates(), groupName);
            equalTemplates += templateContains(functionTemplateContainer.getValidatorsTemplates(), groupName);
            equalTemplates += templateContains(functionTemplateContainer.getConditionsTemplates(), groupName);
            if (!type.equals("all") && details) {
                List<Object> templateDetails = new ArrayList<>();
                // Detail entries are gathered in the same order, post functions then validators
                // then conditions, and then sliced by the same paging window as the other
                // categories.
                templateDetails.addAll(getTemplateDetails(functionTemplateContainer.getPostFunctionsTemplates(), groupName));
                templateDetails.addAll(getTemplateDetails(functionTemplateContainer.getValidatorsTemplates(), groupName));
                templateDetails.addAll(getTemplateDetails(functionTemplateContainer.getConditionsTemplates(), groupName));
                List<Object> lastList = new ArrayList<>();
                for (Object template : templateDetails) {
                    boolean addToResults = startAt <= iterator && iterator < startAt + maxResults;
                    if (addToResults) {
                        lastList.add(template);
                    }
                    total = total + 1;
                    iterator = iterator + 1;
                }
                response.put("details", lastList);
            }
            response.put("ExtenderTemplatesTime", getExecTime(start));
            // The reported count comes from templateContains, while total comes from the detail
            // loop; both use the same XML substring rule, so they agree.
            response.put("ExtenderTemplates", equalTemplates);
        }

        // In "all" mode total is 0, because only the detail loops add to it, so pages is also 0
        // and the per-category counts are the only totals.
        response.put("total", total);
        // Reports the page size actually used, which is 1000 when the caller passed 100.
        response.put("maxResults", maxResults);
        response.put("startAt", startAt);
        // Ceiling division: total 2500 with maxResults 1000 gives 2 plus 1 for the remainder, so 3
        // pages; maxResults 0 or less gives 0 and avoids dividing by zero.
        response.put("pages", maxResults > 0 ? total / maxResults + (total % maxResults > 0 ? 1 : 0) : 0);

        return response;
    }

    /**
     * Plain substring test for one fixed marker string in a descriptor's XML.
     */
    private boolean isScriptRunnerFunction(String actionDescriptorString) {
        return actionDescriptorString.contains("FIELD_SCRIPT_FILE_OR_SCRIPT");
    }

    /**
     * Looks up each saved template by a "type.id" key and returns name, id and type for every
     * template whose XML contains the group name, in list order.
     */
    private List<HashMap<String, Object>> getTemplateDetails(List<Template> templates, String groupName) {
        List<HashMap<String, Object>> templatesList = new ArrayList<>();
        for (int i = 0; i < templates.size(); i++) {
            Template template = templates.get(i);
            FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(template.getType() + "." + template.getId());
            // The match is case-sensitive and a plain substring, so one template can match on any
            // text containing the name.
            if (functionTemplate.getXml().contains(groupName)) {
                HashMap<String, Object> templateDetail = new HashMap<>();
                templateDetail.put("name", template.getName());
                templateDetail.put("id", template.getId());
                templateDetail.put("type", template.getType());
                templatesList.add(templateDetail);
            }
        }
        return templatesList;
    }

    /**
     * Applies the same lookup and substring rule as getTemplateDetails but only counts the
     * matches, so changing one without the other would make the count and the details disagree.
     */
    private int templateContains(List<Template> templates, String groupName) {
        int count = 0;
        for (int i = 0; i < templates.size(); i++) {
            Template template = templates.get(i);
            FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(template.getType() + "." + template.getId());
            if (functionTemplate.getXml().contains(groupName)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes "label - value" at debug level; the block headings pass an empty value to mark where
     * each category starts in the log.
     */
    private void logValue(String type, Object entry) {
        if (log.isDebugEnabled()) {
            log.debug(type + " - " + entry);
        }
    }

    /**
     * Wraps one field, operator and value into an entity condition; a null value with NOT_EQUAL
     * acts as an is-not-null test.
     */
    private EntityExpr getEntityExpr(String fieldName, EntityOperator operator, Object fieldValue) {
        return new EntityExpr(fieldName, operator, fieldValue);
    }

    /**
     * Runs findByAnd on the named entity, so every given expression must hold. A null result or
     * any exception becomes an empty list, so an unknown entity or field name shows up as zero
     * usage, with the message logged only at debug level.
     */
    private List<GenericValue> getValues(String entityName, List<EntityExpr> entityExprs) {
        try {
            // The entity delegator is fetched from ComponentAccessor on each call rather than
            // being injected.
            List<GenericValue> values = ComponentAccessor.getComponent(DelegatorInterface.class).findByAnd(entityName, entityExprs);
            if (values != null) {
                return values;
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("getEntityExpr:exception " + e.getMessage());
            }
        }
        return new ArrayList<>();
    }

    /**
     * Turns a stored project permission key into its I18n name key when the permission is defined;
     * otherwise it returns an empty key.
     */
    private String getI18nPermissionKey(String permissionKey) {
        ProjectPermissionKey projectPermissionKey = new ProjectPermissionKey(permissionKey);
        if (permissionManager.getProjectPermission(projectPermissionKey).isDefined()) {
            return permissionManager.getProjectPermission(projectPermissionKey).get().getNameI18nKey();
        }
        return "";
    }

    /**
     * Formats the milliseconds elapsed since the given start as seconds and milliseconds with a
     * literal trailing s, so 1234 ms becomes "1.234s", and restarts the shared timer.
     */
    private String getExecTime(long start) {
        long elapsed = System.currentTimeMillis() - start;
        DateFormat dateFormat = new SimpleDateFormat("s.SSS's'");
        // The reset happens after elapsed is computed from the parameter, so the next category's
        // time is measured from this moment.
        this.start = System.currentTimeMillis();
        return dateFormat.format(new Date(elapsed));
    }

    /**
     * Translates an I18n key through toolsHelper's I18n helper, used for project and global
     * permission names.
     */
    private String getTranslation(String key) {
        return toolsHelper.getI18nHelper().getText(key);
    }

}
