/*
 * Exposes administrator REST endpoints under /agileBoard that read agile board rows directly from
 * the database tables named in the constants. The listing endpoints filter boards by owner, by
 * board administrator, by a missing saved filter, or not at all, and return them as paged JSON.
 * Another endpoint rewrites the saved filter of chosen boards, and two share a board message
 * stored in ExtenderConfiguration. Every endpoint checks the license through ToolsHelper, and all
 * except checkOwnerStatus also require a Jira administrator. The listing endpoints only resolve
 * users and pass a filter mode to getBoardsData, which loads every board row, narrows the list,
 * then runs per-board queries for admins, columns, swimlanes and other settings through a fresh
 * DataBaseConnector. Jira managers turn stored ids into status, issue type, priority, filter and
 * user names, with fixed placeholder text when a lookup returns null.
 */
package com.telberia.jira.plugins.extender.agileboard;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.DataBaseConnector;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Every endpoint path below is relative to this resource path. Besides the injected components,
 * only the message kept in ExtenderConfiguration lasts from one request to the next.
 */
@Path("/agileBoard")
public class AgileBoardRestApi {
    /**
     * Queries and intermediate row lists are logged at debug level, mostly behind isDebugEnabled
     * so the strings are only built when debug output is on.
     */
    private static final Logger log = Logger.getLogger(AgileBoardRestApi.class);

//    agile
    private static final String AGILE_BOARDADMIN_TABLE           = "AO_60DB71_BOARDADMINS";
    /**
     * Main board table: one row per board with its id, name, owner value, saved filter id and
     * strategy flags. Most of the other tables are matched to it in the queries below through
     * RAPID_VIEW_ID against the board id.
     */
    private static final String AGILE_GENERAL_TABLE              = "AO_60DB71_RAPIDVIEW";
    private static final String AGILE_SUBQUERY_TABLE             = "AO_60DB71_SUBQUERY";
    private static final String AGILE_COLUMN_TABLE               = "AO_60DB71_COLUMN";
    /**
     * Matched to a column row through COLUMN_ID rather than to the board, so it is queried once
     * per column.
     */
    private static final String AGILE_STATUSCOLUMN_TABLE         = "AO_60DB71_COLUMNSTATUS";
    private static final String AGILE_SWIMLANE_TABLE             = "AO_60DB71_SWIMLANE";
    private static final String AGILE_QUICKFILTER_TABLE          = "AO_60DB71_QUICKFILTER";
    private static final String AGILE_CARDCOLOR_TABLE            = "AO_60DB71_CARDCOLOR";
    private static final String AGILE_CARDLAYOUT_TABLE           = "AO_60DB71_CARDLAYOUT";
    private static final String AGILE_WORKINGDAYS_TABLE          = "AO_60DB71_WORKINGDAYS";
    /**
     * Matched through WORKING_DAYS_ID to a row of the working-days table rather than to the board
     * itself.
     */
    private static final String AGILE_NONWORKINGDAY_TABLE        = "AO_60DB71_NONWORKINGDAY";
    private static final String AGILE_DETAILVIEWFIELD_TABLE      = "AO_60DB71_DETAILVIEWFIELD";
    private static final String AGILE_ESTIMATESTATISTIC_TABLE    = "AO_60DB71_ESTIMATESTATISTIC";
    private static final String AGILE_TRACKINGSTATISTIC_TABLE    = "AO_60DB71_TRACKINGSTATISTIC";

//    fields
    private static final String FIELD_RAPID_VIEW_ID              = "RAPID_VIEW_ID";
    /**
     * Each column name is passed to the connector when a query is built and is read back as the
     * key of the returned row maps, so a spelling change has to match the table and every get call
     * at once.
     */
    private static final String FIELD_KEY                        = "KEY";
    private static final String FIELD_ID                         = "ID";
    private static final String FIELD_CARD_COLOR_STRATEGY        = "CARD_COLOR_STRATEGY";
    private static final String FIELD_KAN_PLAN_ENABLED           = "KAN_PLAN_ENABLED";
    private static final String FIELD_NAME                       = "NAME";
    private static final String FIELD_OWNER_USER_NAME            = "OWNER_USER_NAME";
    private static final String FIELD_SAVED_FILTER_ID            = "SAVED_FILTER_ID";
    private static final String FIELD_SHOW_DAYS_IN_COLUMN        = "SHOW_DAYS_IN_COLUMN";
    private static final String FIELD_SPRINTS_ENABLED            = "SPRINTS_ENABLED";
    private static final String FIELD_SWIMLANE_STRATEGY          = "SWIMLANE_STRATEGY";
    private static final String FIELD_LONG_QUERY                 = "LONG_QUERY";
    private static final String FIELD_MAXIM                      = "MAXIM";
    private static final String FIELD_MINIM                      = "MINIM";
    private static final String FIELD_POS                        = "POS";
    private static final String FIELD_STATUS_ID                  = "STATUS_ID";
    private static final String FIELD_COLUMN_ID                  = "COLUMN_ID";
    private static final String FIELD_DEFAULT_LANE               = "DEFAULT_LANE";
    private static final String FIELD_DESCRIPTION                = "DESCRIPTION";
    private static final String FIELD_COLOR                      = "COLOR";
    private static final String FIELD_VAL                        = "VAL";
    private static final String FIELD_STRATEGY                   = "STRATEGY";
    private static final String FIELD_FIELD_ID                   = "FIELD_ID";
    private static final String FIELD_FRIDAY                     = "FRIDAY";
    private static final String FIELD_MONDAY                     = "MONDAY";
    private static final String FIELD_SATURDAY                   = "SATURDAY";
    private static final String FIELD_SUNDAY                     = "SUNDAY";
    private static final String FIELD_THURSDAY                   = "THURSDAY";
    private static final String FIELD_TIMEZONE                   = "TIMEZONE";
    private static final String FIELD_TUESDAY                    = "TUESDAY";
    private static final String FIELD_WEDNESDAY                  = "WEDNESDAY";
    private static final String FIELD_ISO8601_DATE               = "ISO8601_DATE";
    private static final String FIELD_WORKING_DAYS_ID            = "WORKING_DAYS_ID";
    private static final String FIELD_TYPE                       = "TYPE";
    private static final String FIELD_MODE_NAME                  = "MODE_NAME";
    private static final String FIELD_TYPE_ID                    = "TYPE_ID";

    /**
     * Only its ID column is used, as the inner list of the query that finds boards whose saved
     * filter id is missing from it.
     */
    private static final String SEARCH_REQUEST_TABLE             = "SEARCHREQUEST";

    /**
     * Resolves a board's SAVED_FILTER_ID to a filter. A null result marks the filter as missing,
     * both in the zombie re-check and in the jqlFilterQuery text.
     */
    private final SearchRequestManager searchRequestManager;
    private final StatusManager statusManager;
    private final IssueTypeManager issueTypeManager;
    private final PriorityManager priorityManager;
    /**
     * Supplies a user's group names for the key set in getBoardsData and checks membership for
     * group-type board admin rows.
     */
    private final GroupManager groupManager;
    /**
     * Provides the permission and license checks, the user lookups by name or key, and the
     * ready-made error responses returned by the endpoints.
     */
    private final ToolsHelper toolsHelper;

    /**
     * Holds the board message written by setMessage and read by checkOwnerStatus, so both
     * endpoints see the same value across requests.
     */
    private final ExtenderConfiguration extenderConfiguration;

    public AgileBoardRestApi(@JiraImport GroupManager groupManager,
                        @JiraImport PriorityManager priorityManager,
                        @JiraImport IssueTypeManager issueTypeManager,
                        @JiraImport StatusManager statusManager,
                        @JiraImport SearchRequestManager searchRequestManager,
                        ToolsHelper toolsHelper,
                        ExtenderConfiguration extenderConfiguration) {
        this.groupManager = groupManager;
        this.priorityManager = priorityManager;
        this.issueTypeManager = issueTypeManager;
        this.statusManager = statusManager;
        this.toolsHelper = toolsHelper;
        this.searchRequestManager = searchRequestManager;
        this.extenderConfiguration = extenderConfiguration;
    }

    /**
     * Replaces the stored board message with the message field of the JSON body. A body that is
     * not valid JSON makes the JSONObject constructor throw JSONException. A missing message key
     * stores an empty string. The response echoes what was stored, so {"message":"Ask IT"} gives
     * status done with message Ask IT.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/setMessage")
    public Response setMessage(String jsonString) throws SQLException, JSONException {
        log.debug("AgileBoardRestApi - setMessage - borderId: " + jsonString);

        // Permission is checked before the license, so a non-administrator gets the permission
        // error even when the license is also invalid. The same order is used in every
        // administrator endpoint below.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        String message = "";

        JSONObject jsonObject     = new JSONObject(jsonString);

        // has is tested first because getString throws JSONException for an absent key. Only in
        // that case is the stored message cleared.
        if(jsonObject.has("message") && jsonObject.getString("message") != null) {
            message = jsonObject.getString("message");
            this.extenderConfiguration.setAgileBoardMessage(message);
        } else {
            this.extenderConfiguration.setAgileBoardMessage("");
        }

        Map<String, String> response = new HashMap<>();
        response.put("status", "done");
        response.put("message", message);
        return Response.ok(response).build();
    }

    /**
     * Reports whether the owner of a board is an active user, together with the stored board
     * message. Only the license is checked before the lookup. The HTTP status is always 200, and
     * the status field carries empty, active or inactive.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/checkOwnerStatus/{borderId}")
    public Response checkOwnerStatus(
            @PathParam("borderId") String borderId) throws SQLException {
            log.debug("AgileBoardRestApi - checkOwnerStatus - borderId: " + borderId);
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // A new connector is created for each request. Nothing is shared between calls.
        DataBaseConnector dataBaseConnector = new DataBaseConnector();

        Map<String, String> response = new HashMap<>();

        // Parsing first turns any non-numeric id into the same empty answer as a missing board.
        // The query then receives the id back from Long.toString, so "007" is looked up as "7".
        long boardId;
        try {
            boardId = Long.parseLong(borderId);
        } catch (NumberFormatException e) {
            response.put("status", "empty");
            response.put("message", "Board (Id: " + borderId + ") does not exist");

            return Response.ok(response).build();
        }

        String filterBoardIdQuery = dataBaseConnector.generateGetQueryEquals(Long.toString(boardId), AGILE_GENERAL_TABLE, FIELD_OWNER_USER_NAME, FIELD_ID);
        // Only the owner column is requested, so each returned map holds just
        // FIELD_OWNER_USER_NAME.
        ArrayList<Map<String, String>> boardsArray = dataBaseConnector.runQueryHashMap(filterBoardIdQuery, FIELD_OWNER_USER_NAME);

        // No matching row gives exactly the same answer as an id that does not parse.
        if(boardsArray.isEmpty()) {
            response.put("status", "empty");
            response.put("message", "Board (Id: " + borderId + ") does not exist");

            return Response.ok(response).build();
        }

        // The owner value is resolved with getUserByKey, so it is treated as a user key. If
        // several rows come back, only the first is used.
        String userKey = boardsArray.get(0).get(FIELD_OWNER_USER_NAME);
        ApplicationUser applicationUser = toolsHelper.getUserByKey(userKey);

        // A key that resolves to no user counts as inactive, the same as a deactivated account.
        // Both cases still return the stored message.
        if(applicationUser != null && applicationUser.isActive()) {
            response.put("status", "active");
            response.put("message", this.extenderConfiguration.getAgileBoardMessage());
        } else {
            response.put("status", "inactive");
            response.put("message", this.extenderConfiguration.getAgileBoardMessage());
        }

        return Response.ok(response).build();
    }

    /**
     * Lists boards owned by the named user, who is looked up by name. Missing startAt or
     * maxResults query parameters arrive as 0, which getBoardsData turns into the first page of
     * 100 boards.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/owner/{userName}")
    public Response getOwnerBoard(
            @PathParam("userName")                      String userName,
            @QueryParam("startAt")                      int startAt,
            @QueryParam("maxResults")                   int maxResults,
                         @Context HttpServletRequest request) throws SQLException
    {
        log.debug("AgileBoardRestApi - getOwnerBoard - owner: " + userName);

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        ApplicationUser applicationUser = toolsHelper.getUserByName(userName);
        if (!toolsHelper.userExist(applicationUser)) {
            return toolsHelper.userNotFound(userName);
        }

        // Arrays.asList wraps the single user so the one-user branch of getBoardsData runs.
        // Because simpleData is false, that branch also adds the user's group names to the key set
        // that owner values are compared against.
        return getBoardsData(FIELD_OWNER_USER_NAME, Arrays.asList(applicationUser), startAt, maxResults, false, null);
    }

    /**
     * Lists boards whose saved filter no longer exists. No user is involved, so the user list is
     * null. The zombieFilter marker selects a two-stage check in getBoardsData: a database query
     * against the search-request table, then a per-board lookup through SearchRequestManager.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/withDeletedFilter")
    public Response getDeletedFilters(
                           @QueryParam("startAt")    int startAt,
                           @QueryParam("maxResults") int maxResults,
                           @Context             HttpServletRequest request) throws SQLException
    {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        return getBoardsData("zombieFilter", null, startAt, maxResults, false, null);
    }


    /**
     * Lists boards owned by any inactive user. With more than one user, getBoardsData adds each
     * user's key and group names. With exactly one, it adds that user's key and groups. With none,
     * the key set stays empty and no board matches.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/inactiveUsers/owner")
    public Response getInactiveUsersOwnerBoard(
                                @QueryParam("startAt")    int startAt,
                                @QueryParam("maxResults") int maxResults,
                             @Context             HttpServletRequest request) throws SQLException
    {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        return getBoardsData(FIELD_OWNER_USER_NAME, toolsHelper.getAllInactiveUsers(), startAt, maxResults, false, null);
    }

    /**
     * Lists boards on which the named user is an administrator, directly or through a group.
     * simpleData switches to a short, unpaged answer with board ids, names and admin keys, plus
     * the user's key and the key of userTo when a user with that name exists; otherwise userTo is
     * unused. With simpleData the user's groups are left out of the key set, so only admin rows
     * keyed by the user's own key are fetched, and boards administered only through a group are
     * not listed.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/administrator/{userName}")
    public Response getAdministratorBoard(
            @PathParam("userName")                      String userName,
            @QueryParam("startAt")                      int startAt,
            @QueryParam("maxResults")                   int maxResults,
            @QueryParam("simpleData")                   boolean simpleData,
            @QueryParam("userTo")                       String userTo,
                         @Context HttpServletRequest request) throws SQLException
    {
        log.debug("AgileBoardRestApi - getAdministratorBoard - admin: " + userName);
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        ApplicationUser applicationUser = toolsHelper.getUserByName(userName);
        if (!toolsHelper.userExist(applicationUser)) {
            return toolsHelper.userNotFound(userName);
        }

        // The table name doubles as the filter mode, which getBoardsData compares
        // case-insensitively.
        return getBoardsData(AGILE_BOARDADMIN_TABLE, Arrays.asList(applicationUser), startAt, maxResults, simpleData, userTo);
    }


    /**
     * Lists boards administered by any inactive user. With several users, the multi-user branch of
     * getBoardsData adds group names for every user regardless of simpleData.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/inactiveUsers/administrators")
    public Response getInactiveUsersAdministratorBoard(
                                      @QueryParam("startAt")    int startAt,
                                      @QueryParam("maxResults") int maxResults,
                                   @Context             HttpServletRequest request) throws SQLException
    {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        return getBoardsData(AGILE_BOARDADMIN_TABLE, toolsHelper.getAllInactiveUsers(), startAt, maxResults, false, null);
    }

    /**
     * Lists every board. A null filter field makes getBoardsData keep all rows of the board table
     * before paging.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/all")
    @SuppressWarnings("Duplicates")
    public Response getAllBoard(
            @QueryParam("startAt")                      int startAt,
            @QueryParam("maxResults")                   int maxResults,
                         @Context HttpServletRequest request) throws SQLException
    {
        log.debug("AgileBoardRestApi - getAllBoard - all");

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        return getBoardsData(null, null, startAt, maxResults, false, null);
    }

    /**
     * Points the saved filter of each listed board at one filter id. For example,
     * {"filterId":10100,"boards":[1,2,3]} updates the boards with ids 1, 2 and 3. filterId and
     * boards are both required; a missing one returns the fieldRequired response before anything
     * is written.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/changeFilter")
    public Response changeFilter(String jsonString) throws SQLException, JSONException
    {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        JSONObject jsonObject     = new JSONObject(jsonString);

        // These initial values are always replaced before use, since a missing field returns
        // early.
        long filterId = -1L;

        JSONArray boards = new JSONArray();

        if(!jsonObject.has("filterId")) {
            return toolsHelper.fieldRequired("filterId");
        } else {
            filterId = jsonObject.getLong("filterId");
        }

        if(!jsonObject.has("boards")) {
            return toolsHelper.fieldRequired("boards");
        } else {
            boards = jsonObject.getJSONArray("boards");
        }

        StringBuilder boardIds = new StringBuilder();

        // Builds a comma list with no trailing comma by adding the separator only once the builder
        // is non-empty, so [1,2,3] becomes "1,2,3". Each entry is read with getLong, so the text
        // holds the decimal form Long gives each number.
        for (int i = 0; i < boards.length(); i++) {
            if (!boardIds.toString().equals("")) {
                boardIds.append(",");
            }
            boardIds.append(boards.getLong(i));
        }

        DataBaseConnector dataBaseConnector = new DataBaseConnector();

        // The connector receives the table, the column to set, the new filter id, the key column
        // ID, the operator in and the comma list, so every board row whose ID is in the list gets
        // the new SAVED_FILTER_ID.
        String dbQuery = dataBaseConnector.getUpdateQuery(AGILE_GENERAL_TABLE, FIELD_SAVED_FILTER_ID, Long.toString(filterId), FIELD_ID, "in", boardIds.toString());

        if (log.isDebugEnabled()) {
            log.debug("query: " + dbQuery);
        }

        // A database failure propagates as SQLException, so the done response below is only
        // reached after the update ran without error.
        dataBaseConnector.runQuery(dbQuery);

        Map<String, String> response = new HashMap<>();
        response.put("status", "done");
        response.put("message", "filter for Agile Boards has changed");
        return Response.ok(response).build();
    }


//    ---------------------------------------------------------------------------------------------
//    SERVICE METHOD

    private Response getBoardsData(String whereFieldName, List<ApplicationUser> applicationUsers, int startAt, int maxResults, boolean simpleData, String userTo) throws SQLException
    {
        // Shared by every listing endpoint. whereFieldName picks the filter: null keeps all
        // boards; zombieFilter keeps boards with a missing saved filter; FIELD_OWNER_USER_NAME
        // matches owners against the key set; AGILE_BOARDADMIN_TABLE matches board admins. Any
        // other value leaves the list empty. The response holds total, startAt, the effective
        // maxResults and the built boards.
        Map<String, Object> response = new HashMap<>();

        DataBaseConnector dataBaseConnector = new DataBaseConnector();

        // Board ids, as strings, on which one of the users is an admin. Only the admin branch
        // fills it, and it is then used to pick rows from the full board list.
        ArrayList<String> boardWithAdmin = new ArrayList<>();

        // Holds user keys and group names together in one set. Both the owner match and the admin
        // IN list read from it, so a group name can match wherever a key can.
        HashSet<String> applicationUserKeys = new HashSet<>();

        if(applicationUsers != null) {
            // With several users, each key is added together with all of that user's groups,
            // whatever simpleData says. The contains test only skips names the set would ignore
            // anyway.
            if(applicationUsers.size() > 1) {
//                several users: collect their keys and group names
                for (ApplicationUser applicationUser : applicationUsers) {
                    applicationUserKeys.add(applicationUser.getKey());
                    for (String groupName : groupManager.getGroupNamesForUser(applicationUser)) {
                        if (!applicationUserKeys.contains(groupName)) {
                            applicationUserKeys.add(groupName);
                        }
                    }
                }
            } else if (!applicationUsers.isEmpty()) {
                // Exactly one user: the key is always added, and its groups only for the full
                // answer. An empty or null list leaves the set empty.
                applicationUserKeys.add(applicationUsers.get(0).getKey());

                if (!simpleData) {
                    applicationUserKeys.addAll(groupManager.getGroupNamesForUser(applicationUsers.get(0)));
                }
            }
        }

        // Column list for board rows, reused as the connector's field list and as the row map
        // keys. ID has to stay in it, since every later step keys on it.
        String allFieldsInBoards = FIELD_ID + "," + FIELD_CARD_COLOR_STRATEGY + "," + FIELD_KAN_PLAN_ENABLED + "," + FIELD_NAME + "," + FIELD_OWNER_USER_NAME + "," + FIELD_SAVED_FILTER_ID+ "," + FIELD_SHOW_DAYS_IN_COLUMN + "," + FIELD_SPRINTS_ENABLED + "," + FIELD_SWIMLANE_STRATEGY;

        // A null value and a null match column are passed, and the result is used as the list of
        // all boards. Every board is therefore loaded, even when only some are wanted.
        String query = dataBaseConnector.generateGetQueryEquals(null, AGILE_GENERAL_TABLE, allFieldsInBoards, null);
        ArrayList<Map<String, String>> boardsArrayTemp = dataBaseConnector.runQueryHashMap(query, allFieldsInBoards);
        if (log.isDebugEnabled()) {
            log.debug("query: " + query);
            log.debug("boardsArrayTemp: " + boardsArrayTemp);
        }

        ArrayList<Map<String, String>> boardsArray = new ArrayList<>();

        if (whereFieldName == null) {
            boardsArray = boardsArrayTemp;
        } else {
            if (whereFieldName.equalsIgnoreCase("zombieFilter")) {
                // Two-part query. The IDs of the search-request table form the inner list, and
                // boards whose SAVED_FILTER_ID is not among them are selected with the full board
                // column list. The result is checked again through SearchRequestManager further
                // down.
                String filterIdQuery = dataBaseConnector.generateGetQueryEquals(null, SEARCH_REQUEST_TABLE, "ID", null);
                String filterBoardQuery = dataBaseConnector.generateGetQueryNotIn(filterIdQuery, AGILE_GENERAL_TABLE,
                        allFieldsInBoards, "SAVED_FILTER_ID", "");
                boardsArray = dataBaseConnector.runQueryHashMap(filterBoardQuery, allFieldsInBoards);
            } else {
                if (whereFieldName.equalsIgnoreCase(FIELD_OWNER_USER_NAME)) {
                    // The owner match is an exact, case-sensitive lookup of the stored owner value
                    // in the key set.
                    for (Map<String, String> map : boardsArrayTemp) {
                        if (applicationUserKeys.contains(map.get(FIELD_OWNER_USER_NAME))) {
                            boardsArray.add(map);
                        }
                    }
                } else {
                    if (whereFieldName.equalsIgnoreCase(AGILE_BOARDADMIN_TABLE)) {
                        // Builds a quoted IN list from the key set, doubling any single quote
                        // inside an entry: keys u1 and dev's become 'u1','dev''s'. An empty set
                        // gives the single entry ''. Group names are in the set too, so admin rows
                        // keyed by those groups are returned along with the user rows.
                        String adminQuery = dataBaseConnector.generateGetQueryIn("'" + applicationUserKeys.stream().map(k -> k.replace("'", "''")).collect(Collectors.joining("','")) + "'", AGILE_BOARDADMIN_TABLE, FIELD_KEY + "," + FIELD_TYPE + "," + FIELD_RAPID_VIEW_ID, FIELD_KEY, "");
                        ArrayList<Map<String, String>> adminsArray = dataBaseConnector.runQueryHashMap(adminQuery, FIELD_KEY + "," + FIELD_TYPE + "," + FIELD_RAPID_VIEW_ID);
                        if (log.isDebugEnabled()) {
                            log.debug("adminQuery: " + adminQuery);
                            log.debug("adminsArray: " + adminsArray);
                        }
                        for (Map<String, String> adminArray : adminsArray) {
                            // A board already matched is not checked again, so one matching admin
                            // row is enough for each board.
                            if (!boardWithAdmin.contains(adminArray.get(FIELD_RAPID_VIEW_ID))) {
                                // A user-type row counts only when its key is one of the collected
                                // keys.
                                if (adminArray.get(FIELD_TYPE).equalsIgnoreCase("user")) {
                                    if (applicationUserKeys.contains(adminArray.get(FIELD_KEY))) {
                                        boardWithAdmin.add(adminArray.get(FIELD_RAPID_VIEW_ID));
                                        log.debug("2a add " + adminArray.get(FIELD_RAPID_VIEW_ID));
                                    }
                                }
                                
                                // A group-type row counts when any collected key resolves to a
                                // user who belongs to that group, checked through GroupManager.
                                // The same board id can be added once for each matching key, which
                                // the later contains test tolerates.
                                if (adminArray.get(FIELD_TYPE).equalsIgnoreCase("group")) {
                                    for (String userKey : applicationUserKeys) {
                                        ApplicationUser boardAdminUser = toolsHelper.getUserByKey(userKey);
                                        if (groupManager.isUserInGroup(boardAdminUser, adminArray.get(FIELD_KEY))) {
                                            boardWithAdmin.add(adminArray.get(FIELD_RAPID_VIEW_ID));
                                            log.debug("2b add " + adminArray.get(FIELD_RAPID_VIEW_ID));
                                        }
                                    }
                                }
                            }
                        }
                        log.debug(boardsArrayTemp.toString());
                        log.debug(boardWithAdmin.toString());
                        // Board rows are taken from the full list in its order, keeping those
                        // whose ID is in boardWithAdmin. The ids are compared as strings, so both
                        // tables must store them in the same form.
                        for (Map<String, String> boardMap : boardsArrayTemp) {
                            if (boardWithAdmin.contains(boardMap.get(FIELD_ID))) {
                                boardsArray.add(boardMap);
                            }
                        }
                    }
                }
            }
        }

        //  block for pagination start
        int total = boardsArray.size();
        // Counts every filtered board in the detail loop. Only boards whose index falls in
        // [startAt, startAt + maxResults) get their details built.
        int iterator = 0;

        // A missing maxResults arrives as 0 and becomes 100, so a request with neither parameter
        // returns the first 100 boards. A negative value is kept as given, and with startAt 0 it
        // yields no boards.
        if (maxResults == 0) {
            maxResults = 100;
        }

        if (log.isDebugEnabled()) {
            log.debug("getBoardsData - startAt:"    + startAt);
            log.debug("getBoardsData - maxResults:" + maxResults);
            log.debug("getBoardsData - show: "      + maxResults);
        }

        //  block for pagination end
        ArrayList<Map<String, Object>> rapidArray = new ArrayList<>();

        // Short answer: no paging and no zombie re-check, so every matched board is listed with
        // its id, name and admin keys. It reads applicationUsers.get(0), so it expects the
        // non-empty list that getAdministratorBoard passes. userToKey is empty when userTo names
        // no user.
        if (simpleData) {
            response.put("userKey", applicationUsers.get(0).getKey());
            ApplicationUser applicationUser = toolsHelper.getUserByName(userTo);
            response.put("userToKey", applicationUser != null ? applicationUser.getKey() : "");

            for (Map<String, String> boardArray : boardsArray) {
                Map<String, Object> rapidData = new HashMap<>();
                String boardId = boardArray.get(FIELD_ID);

                // getLong strips ".0", so an id stored as 42.0 is sent as 42.
                rapidData.put("id", getLong(boardId));
                rapidData.put("name", boardArray.get(FIELD_NAME));

                // One admin query per board. Because this path has no paging, it runs for every
                // matched board.
                String adminQuery = dataBaseConnector.generateGetQueryEquals(boardId, AGILE_BOARDADMIN_TABLE, FIELD_KEY + "," + FIELD_TYPE, FIELD_RAPID_VIEW_ID);
                ArrayList<Map<String, String>> adminsArray = dataBaseConnector.runQueryHashMap(adminQuery, FIELD_KEY + "," + FIELD_TYPE);

                List users  = new ArrayList<>();
                List groups = new ArrayList<>();

                // Any admin row whose type is not user, ignoring case, is listed as a group.
                for (Map<String, String> administrator : adminsArray) {
                    if (administrator.get(FIELD_TYPE).equalsIgnoreCase("user")) {
                        users.add(administrator.get(FIELD_KEY));
                    } else {
                        groups.add(administrator.get(FIELD_KEY));
                    }
                }
                rapidData.put("administratorUsers", users);
                rapidData.put("administratorGroups", groups);

                rapidArray.add(rapidData);
            }
        } else {

//            filter for zombieFilter
            ArrayList<Map<String, String>> tempBoardsArray = new ArrayList<>();
            // Second stage of the zombie check: a board stays only if SearchRequestManager finds
            // no filter for its id. total is then recomputed, so paging and the reported total
            // count only these boards.
            if ("zombieFilter".equalsIgnoreCase(whereFieldName)) {
                for (Map<String, String> boardArray : boardsArray) {
                    long jqlFilterId = getLong(boardArray.get(FIELD_SAVED_FILTER_ID));
                    SearchRequest searchRequest = searchRequestManager.getSearchRequestById(jqlFilterId);
                    if (searchRequest == null) {
                        tempBoardsArray.add(boardArray);
                    }
                }
                boardsArray = tempBoardsArray;
                total = boardsArray.size();
            }

            for (Map<String, String> boardArray : boardsArray) {
                // With startAt 20 and maxResults 10, the boards at indexes 20 to 29 are built. All
                // the others are only counted through iterator.
                if (startAt <= iterator && iterator < startAt + maxResults) {

                    Map<String, Object> rapidData = new HashMap<>();
                    String boardId = boardArray.get(FIELD_ID);
                    String swimlaneStrategy = boardArray.get(FIELD_SWIMLANE_STRATEGY);
                    String cardColorStrategy = boardArray.get(FIELD_CARD_COLOR_STRATEGY);
                    // The saved filter id is parsed without a fallback, so a null or non-numeric
                    // value throws here and the request fails.
                    long jqlFilterId = getLong(boardArray.get(FIELD_SAVED_FILTER_ID));

                    rapidData.put("id", getLong(boardId));
                    rapidData.put("cardColorStrategy", cardColorStrategy);

                    // A null KAN_PLAN_ENABLED is sent as an empty string instead of a boolean.
                    if (boardArray.get(FIELD_KAN_PLAN_ENABLED) != null) {
                        rapidData.put("kanbanPlanEnabled", getBoolean(boardArray.get(FIELD_KAN_PLAN_ENABLED)));
                    } else {
                        rapidData.put("kanbanPlanEnabled", "");
                    }
                    rapidData.put("name", boardArray.get(FIELD_NAME));
                    rapidData.put("owner", boardArray.get(FIELD_OWNER_USER_NAME));
                    // The owner value is resolved as a user key. A null value or an unknown key
                    // gives the text user not exist.
                    rapidData.put("ownerName", boardArray.get(FIELD_OWNER_USER_NAME) != null && toolsHelper.getUserByKey(boardArray.get(FIELD_OWNER_USER_NAME)) != null ? toolsHelper.getUserByKey(boardArray.get(FIELD_OWNER_USER_NAME)).getName() : "user not exist");
                    rapidData.put("filterId", jqlFilterId);
                    // The filter's query string is returned when the filter exists, otherwise the
                    // fixed text filter does not exist.
                    SearchRequest searchRequest = searchRequestManager.getSearchRequestById(jqlFilterId);
                    String queryString = "filter does not exist";
                    if (searchRequest != null) {
                        queryString = searchRequest.getQuery().getQueryString();
                    }
                    rapidData.put("jqlFilterQuery", queryString);
                    rapidData.put("showDaysInColumn", getBoolean(boardArray.get(FIELD_SHOW_DAYS_IN_COLUMN)));
                    // Kept in a local because the card layout block below maps mode names from it.
                    boolean sprintEnabled = getBoolean(boardArray.get(FIELD_SPRINTS_ENABLED));
                    rapidData.put("sprintEnabled", sprintEnabled);
                    rapidData.put("swimlaneStrategy", swimlaneStrategy);

                    //  block for admin
                    query = dataBaseConnector.generateGetQueryEquals(boardId, AGILE_BOARDADMIN_TABLE, FIELD_KEY + "," + FIELD_TYPE, FIELD_RAPID_VIEW_ID);
                    ArrayList<Map<String, String>> boardAdminsArray = dataBaseConnector.runQueryHashMap(query, FIELD_KEY + "," + FIELD_TYPE);

                    ArrayList<Map<String, String>> boardAdminToResponse = new ArrayList<>();
                    if (log.isDebugEnabled()) {
                        log.debug("boardAdminsArray size: " + boardAdminsArray.size());
                        log.debug("boardAdminsArray: " + boardAdminsArray);
                    }
                    for (Map<String, String> boardAdminArray : boardAdminsArray) {
                        Map<String, String> boardAdminData = new HashMap<>();
                        String key = boardAdminArray.get(FIELD_KEY);
                        String type = boardAdminArray.get(FIELD_TYPE);

                        boardAdminData.put("key", key);
                        // The type is sent in lower case, so USER and user both become user.
                        boardAdminData.put("type", type.toLowerCase());

                        if (type.equalsIgnoreCase("user")) {
                            ApplicationUser user = toolsHelper.getUserByKey(key);
                            boardAdminData.put("userName", user != null ? user.getName() : "user not exist");
                        }
                        boardAdminToResponse.add(boardAdminData);
                    }
                    rapidData.put("admins", boardAdminToResponse);
                    //  block for admin end

                    //  block for query
                    query = dataBaseConnector.generateGetQueryEquals(boardId, AGILE_SUBQUERY_TABLE, FIELD_LONG_QUERY, FIELD_RAPID_VIEW_ID);
                    ArrayList<String> results = dataBaseConnector.runQueryArrayList(query, FIELD_LONG_QUERY);
                    String subQuery = "";
                    if (!results.isEmpty()) {
                        subQuery = results.get(0);
                    }
                    rapidData.put("subQuery", subQuery);
                    //  block for query end



                    //  block for columns
                    query = dataBaseConnector.generateGetQueryEquals(boardId, AGILE_COLUMN_TABLE, FIELD_ID + "," + FIELD_MAXIM + "," + FIELD_MINIM + "," + FIELD_NAME + "," + FIELD_POS, FIELD_RAPID_VIEW_ID);
                    // Columns come back in whatever order the connector returns them. The stored
                    // POS is sent as position so clients can order them.
                    ArrayList<Map<String, String>> columnsArray = dataBaseConnector.runQueryHashMap(query, FIELD_ID + "," + FIELD_MAXIM + "," + FIELD_MINIM + "," + FIELD_NAME + "," + FIELD_POS);
                    ArrayList<Map<String, Object>> columnsToResponse = new ArrayList<>();

                    for (Map<String, String> columnArray : columnsArray) {
                        Map<String, Object> columnData = new HashMap<>();
                        String columnId = columnArray.get(FIELD_ID);
                        columnData.put("id", getLong(columnId));

                        String columnName = columnArray.get(FIELD_NAME);
                        // Built-in column names are stored as message keys and replaced by English
                        // labels. Any other name passes through unchanged.
                        if (columnName.equalsIgnoreCase("gh.boards.todo")) {
                            columnName = "To Do";
                        } else if (columnName.equalsIgnoreCase("gh.boards.inprog")) {
                            columnName = "In Progress";
                        } else if (columnName.equalsIgnoreCase("gh.boards.done")) {
                            columnName = "Done";
                        }
                        columnData.put("name", columnName);
                        columnData.put("position", getLong(columnArray.get(FIELD_POS)));
                        // Column limits are optional: null becomes an empty string, otherwise the
                        // parsed number.
                        columnData.put("maxInColumn", (columnArray.get(FIELD_MAXIM) == null ? "" : getLong(columnArray.get(FIELD_MAXIM))));
                        columnData.put("minInColumn", (columnArray.get(FIELD_MINIM) == null ? "" : getLong(columnArray.get(FIELD_MINIM))));

                        //  block for statusesInColums
                        query = dataBaseConnector.generateGetQueryEquals(columnId, AGILE_STATUSCOLUMN_TABLE, FIELD_STATUS_ID + "," + FIELD_POS, FIELD_COLUMN_ID);
                        ArrayList<Map<String, String>> statusInColumArray = dataBaseConnector.runQueryHashMap(query, FIELD_STATUS_ID + "," + FIELD_POS);

                        log.debug(statusInColumArray.toString());

                        ArrayList<Map<String, Object>> statusToResponse = new ArrayList<>();

                        for (Map<String, String> statusArray : statusInColumArray) {
                            Map<String, Object> statusData = new HashMap<>();

                            String statusId = statusArray.get(FIELD_STATUS_ID);

                            statusData.put("id", getLong(statusId));

                            // A status id unknown to StatusManager gets a placeholder name instead
                            // of failing. The id is still sent.
                            if (statusManager.getStatus(statusId) == null) {
                                statusData.put("name", "status does not exist");
                            } else {
                                statusData.put("name", statusManager.getStatus(statusId).getName());
                            }

                            statusData.put("position", getLong(statusArray.get(FIELD_POS)));

                            statusToResponse.add(statusData);
                        }
                        columnData.put("status", statusToResponse);
                        columnsToResponse.add(columnData);
                    }
                    rapidData.put("columns", columnsToResponse);
                    //  block for columns end

                    //  block for swimlane
                    query = dataBaseConnector.generateGetQueryEquals(boardId, AGILE_SWIMLANE_TABLE, FIELD_DEFAULT_LANE + "," + FIELD_DESCRIPTION + "," + FIELD_LONG_QUERY + "," + FIELD_NAME + "," + FIELD_POS, FIELD_RAPID_VIEW_ID);
                    ArrayList<Map<String, String>> swimlaneInBoarArray = dataBaseConnector.runQueryHashMap(query, FIELD_DEFAULT_LANE + "," + FIELD_DESCRIPTION + "," + FIELD_LONG_QUERY + "," + FIELD_NAME + "," + FIELD_POS);
                    ArrayList<Map<String, Object>> swimlaneToResponse = new ArrayList<>();

                    for (Map<String, String> swimlaneArray : swimlaneInBoarArray) {
                        Map<String, Object> swimlaneData = new HashMap<>();

                        // DEFAULT_LANE goes through getBoolean, so only a value equal to true,
                        // ignoring case, marks the default lane.
                        swimlaneData.put("default", getBoolean(swimlaneArray.get(FIELD_DEFAULT_LANE)));
                        swimlaneData.put("query",       swimlaneArray.get(FIELD_LONG_QUERY));

                        String swimlaneName = swimlaneArray.get(FIELD_NAME);
                        String swimlaneDescription = swimlaneArray.get(FIELD_DESCRIPTION);

                        // Two built-in swimlane keys get English labels. The expedite lane also
                        // gets a fixed description, while the default lane keeps its stored one.
                        if (swimlaneName.equalsIgnoreCase("gh.rapid.swimlane.default.name")) {
                            swimlaneName = "Everything Else";
                        } else if (swimlaneName.equalsIgnoreCase("gh.rapid.swimlane.expedite.name")) {
                            swimlaneName = "Expedite";
                            swimlaneDescription = "All issues with the highest priority.";
                        }

                        swimlaneData.put("name", swimlaneName);
                        swimlaneData.put("description", swimlaneDescription);

                        swimlaneData.put("position", getLong(swimlaneArray.get(FIELD_POS)));

                        swimlaneToResponse.add(swimlaneData);
                    }
                    rapidData.put("swimlane", swimlaneToResponse);
                    //  block for swimlane end

                    //  block for quickFilter
                    query = dataBaseConnector.generateGetQueryEquals(boardId, AGILE_QUICKFILTER_TABLE, FIELD_DESCRIPTION + "," + FIELD_ID + "," + FIELD_LONG_QUERY + "," + FIELD_NAME + "," + FIELD_POS, FIELD_RAPID_VIEW_ID);
                    // Quick filters are read with their stored query, name, description and
                    // position. Only the name and description can be rewritten below.
                    ArrayList<Map<String, String>> quickFilterInBoarArray = dataBaseConnector.runQueryHashMap(query, FIELD_DESCRIPTION + "," + FIELD_ID + "," + FIELD_LONG_QUERY + "," + FIELD_NAME + "," + FIELD_POS);
                    ArrayList<Map<String, Object>> quickFilterToResponse = new ArrayList<>();

                    for (Map<String, String> quickfilterArray : quickFilterInBoarArray) {
                        Map<String, Object> quickfilterData = new HashMap<>();

                        quickfilterData.put("query", quickfilterArray.get(FIELD_LONG_QUERY));

                        String quickfilterName = quickfilterArray.get(FIELD_NAME);
                        String quickfilterDescription = quickfilterArray.get(FIELD_DESCRIPTION);

                        // Built-in quick filters are stored as message keys. For the two known
                        // keys, both the name and the description are replaced with fixed English
                        // text.
                        if (quickfilterName.equalsIgnoreCase("gh.rapid.quickfilters.only.my.issues")) {
                            quickfilterName = "Only My Issues";
                            quickfilterDescription = "Displays issues which are currently assigned to the current user";
                        } else if (quickfilterName.equalsIgnoreCase("gh.rapid.quickfilters.recently.updated")) {
                            quickfilterName = "Recently Updated";
                            quickfilterDescription = "Displays issues which have been updated in the last day";
                        }

                        quickfilterData.put("name", quickfilterName);
                        quickfilterData.put("description", quickfilterDescription);

                        quickfilterData.put("position", getLong(quickfilterArray.get(FIELD_POS)));

                        quickFilterToResponse.add(quickfilterData);
                    }
                    rapidData.put("quickFilter", quickFilterToResponse);
                    //  block for quickFilter end

                    //  block for cardColor
                    query = dataBaseConnector.generateGetQueryEquals(boardId, AGILE_CARDCOLOR_TABLE, FIELD_COLOR + "," + FIELD_ID + "," + FIELD_POS + "," + FIELD_VAL + "," + FIELD_STRATEGY, "RAPID_VIEW_ID");
                    ArrayList<Map<String, String>> cardColorInBoarArray = dataBaseConnector.runQueryHashMap(query, FIELD_COLOR + "," + FIELD_ID + "," + FIELD_POS + "," + FIELD_VAL + "," + FIELD_STRATEGY);
                    ArrayList<Map<String, Object>> cardColorToResponse = new ArrayList<>();

                    for (Map<String, String> cardColorArray : cardColorInBoarArray) {
                        // The strategy is read from each colour row, not from the board's
                        // CARD_COLOR_STRATEGY.
                        String boardCardColorStrategy = cardColorArray.get(FIELD_STRATEGY);
                        Map<String, Object> cardColorData = new HashMap<>();

                        cardColorData.put("color", cardColorArray.get(FIELD_COLOR));

                        // VAL is read according to the strategy: an issue type id or priority id
                        // resolved to a name, an assignee value sent as user, or a custom query
                        // sent as query. Rows with any other strategy carry only colour and
                        // position.
                        if (boardCardColorStrategy.equalsIgnoreCase("issuetype")) {
                            cardColorData.put("issueTypeId", getLong(cardColorArray.get(FIELD_VAL)));
                            String issueTypeName = "issue type does not exist";

                            if (issueTypeManager.getIssueType(cardColorArray.get(FIELD_VAL)) != null) {
                                issueTypeName = issueTypeManager.getIssueType(cardColorArray.get(FIELD_VAL)).getName();
                            }

                            cardColorData.put("issueTypeName", issueTypeName);
                        } else {
                            if (boardCardColorStrategy.equalsIgnoreCase("priority")) {
                                cardColorData.put("priorityId", getLong(cardColorArray.get(FIELD_VAL)));
                                String priorityName = "priority does not exist";

                                if (priorityManager.getPriority(cardColorArray.get(FIELD_VAL)) != null) {
                                    priorityName = priorityManager.getPriority(cardColorArray.get(FIELD_VAL)).getName();
                                }
                                cardColorData.put("priorityName", priorityName);
                            } else {
                                if (boardCardColorStrategy.equalsIgnoreCase("assignee")) {
                                    cardColorData.put("user", cardColorArray.get(FIELD_VAL));
                                } else {
                                    if (boardCardColorStrategy.equalsIgnoreCase("custom")) {
                                        cardColorData.put("query", cardColorArray.get(FIELD_VAL));
                                    }
                                }
                            }
                        }

                        cardColorData.put("position", getLong(cardColorArray.get(FIELD_POS)));

                        cardColorToResponse.add(cardColorData);
                    }
                    rapidData.put("cardColor", cardColorToResponse);
                    //  block for cardColor end

                    //  block for cardLayout: kanban without sprints, otherwise backlog (planMode) or active sprint
                    query = dataBaseConnector.generateGetQueryEquals(boardId, AGILE_CARDLAYOUT_TABLE, FIELD_FIELD_ID + "," + FIELD_POS + "," + FIELD_MODE_NAME, "RAPID_VIEW_ID");
                    ArrayList<Map<String, String>> cardLayoutInBoarArray = dataBaseConnector.runQueryHashMap(query,   FIELD_FIELD_ID + "," + FIELD_POS + "," + FIELD_MODE_NAME);
                    ArrayList<Map<String, Object>> cardLayoutToResponse = new ArrayList<>();

                    for (Map<String, String> cardLayoutArray : cardLayoutInBoarArray) {
                        Map<String, Object> cardLayoutData = new HashMap<>();

                        cardLayoutData.put("id",        cardLayoutArray.get(FIELD_FIELD_ID));
                        cardLayoutData.put("position",  getLong(cardLayoutArray.get(FIELD_POS)));
                        String modeName = cardLayoutArray.get(FIELD_MODE_NAME);
                        // Mode names follow the board's sprint flag. With sprints, planMode maps
                        // to backlog and any other mode to active sprint. Without sprints, every
                        // row is reported as kanban, whatever was stored.
                        if (sprintEnabled) {
                            if (modeName.equalsIgnoreCase("planMode")) {
                                modeName = "backlog";
                            } else {
                                modeName = "active sprint";
                            }
                        } else {
                            modeName = "kanban";
                        }

                        cardLayoutData.put("mode", modeName);

                        cardLayoutToResponse.add(cardLayoutData);
                    }
                    rapidData.put("cardLayout", cardLayoutToResponse);
                    //  block for cardLayout end

                    //  block for workingDays
                    query = dataBaseConnector.generateGetQueryEquals(boardId, AGILE_WORKINGDAYS_TABLE, FIELD_ID + "," + FIELD_FRIDAY + "," + FIELD_MONDAY + "," + FIELD_SATURDAY + "," + FIELD_SUNDAY + "," + FIELD_THURSDAY + "," + FIELD_TIMEZONE + "," + FIELD_TUESDAY + "," + FIELD_WEDNESDAY, "RAPID_VIEW_ID");
                    ArrayList<Map<String, String>> workingDaysInBoarArray = dataBaseConnector.runQueryHashMap(query, FIELD_ID + "," + FIELD_FRIDAY + "," + FIELD_MONDAY + "," + FIELD_SATURDAY + "," + FIELD_SUNDAY + "," + FIELD_THURSDAY + "," + FIELD_TIMEZONE + "," + FIELD_TUESDAY + "," + FIELD_WEDNESDAY);
                    ArrayList<Map<String, Object>> workingDaysToResponse = new ArrayList<>();
                    // One map for the whole board. If several working-days rows exist, each
                    // overwrites the previous, so the last one wins. With none, the map ends up
                    // holding only nonWorkingDays.
                    Map<String, Object> workingDaysData = new HashMap<>();

                    String workingDaysId = null;
                    for (Map<String, String> workingDaysArray : workingDaysInBoarArray) {
                        workingDaysId = workingDaysArray.get(FIELD_ID);
                        workingDaysData.put("friday",       getBoolean(workingDaysArray.get(FIELD_FRIDAY)));
                        workingDaysData.put("monday",       getBoolean(workingDaysArray.get(FIELD_MONDAY)));
                        workingDaysData.put("saturday",     getBoolean(workingDaysArray.get(FIELD_SATURDAY)));
                        workingDaysData.put("sunday",       getBoolean(workingDaysArray.get(FIELD_SUNDAY)));
                        workingDaysData.put("thursday",     getBoolean(workingDaysArray.get(FIELD_THURSDAY)));
                        workingDaysData.put("timezone",     workingDaysArray.get(FIELD_TIMEZONE));
                        workingDaysData.put("tuesday",      getBoolean(workingDaysArray.get(FIELD_TUESDAY)));
                        workingDaysData.put("wednesday",    getBoolean(workingDaysArray.get(FIELD_WEDNESDAY)));
                    }

                    //  the non-working days belong to the board's working days row, not to the board
                    ArrayList<String> noneWorkingDaysInBoarArray = new ArrayList<>();
                    // Non-working dates are fetched only when a working-days row was found, using
                    // that row's ID. Otherwise the list stays empty.
                    if (workingDaysId != null) {
                        query = dataBaseConnector.generateGetQueryEquals(workingDaysId, AGILE_NONWORKINGDAY_TABLE, FIELD_ISO8601_DATE, FIELD_WORKING_DAYS_ID);
                        noneWorkingDaysInBoarArray = dataBaseConnector.runQueryArrayList(query, FIELD_ISO8601_DATE);
                    }
                    ArrayList<String> noneWorkingDaysToResponse = new ArrayList<>(noneWorkingDaysInBoarArray);

                    workingDaysData.put("nonWorkingDays", noneWorkingDaysToResponse);

                    workingDaysToResponse.add(workingDaysData);
                    rapidData.put("workingDays", workingDaysToResponse);
                    //  block for workingDays end

                    //  block for issueDetailView
                    query = dataBaseConnector.generateGetQueryEquals(boardId, AGILE_DETAILVIEWFIELD_TABLE, FIELD_FIELD_ID + "," + FIELD_POS, FIELD_RAPID_VIEW_ID);
                    // Detail-view fields are sent as stored field ids with their positions,
                    // without any name lookup.
                    ArrayList<Map<String, String>> issueViewInBoarArray = dataBaseConnector.runQueryHashMap(query, FIELD_FIELD_ID + "," + FIELD_POS);
                    ArrayList<Map<String, Object>> issueViewToResponse = new ArrayList<>();

                    for (Map<String, String> issueViewArray : issueViewInBoarArray) {
                        Map<String, Object> issueViewData = new HashMap<>();

                        issueViewData.put("id",       issueViewArray.get(FIELD_FIELD_ID));
                        issueViewData.put("position", getLong(issueViewArray.get(FIELD_POS)));

                        issueViewToResponse.add(issueViewData);
                    }
                    rapidData.put("issueDetailView", issueViewToResponse);
                    //  block for issueDetailView end

                    //  block for estimate
                    query = dataBaseConnector.generateGetQueryEquals(boardId, AGILE_ESTIMATESTATISTIC_TABLE, FIELD_TYPE_ID + "," + FIELD_FIELD_ID, FIELD_RAPID_VIEW_ID);
                    ArrayList<Map<String, String>> estimateInBoarArray = dataBaseConnector.runQueryHashMap(query, FIELD_TYPE_ID + "," + FIELD_FIELD_ID);
                    ArrayList<Map<String, Object>> estimateToResponse = new ArrayList<>();
                    // estimationStatistic and timeTracking share this single map. estimation
                    // always holds exactly one map, even when both statistic tables return no
                    // rows.
                    Map<String, Object> estimateData = new HashMap<>();

                    for (Map<String, String> estimateArray : estimateInBoarArray) {
                        String type     = estimateArray.get(FIELD_TYPE_ID);
                        String field    = estimateArray.get(FIELD_FIELD_ID);
                        // issueCount keeps its name. A field type maps to originalTimeEstimate for
                        // timeoriginalestimate and to storyPoints for any other field. Other type
                        // values are sent unchanged, and with several rows the last one wins.
                        if (type.equalsIgnoreCase("issueCount")) {
                            type = "issueCount";
                        } else {
                            if (type.equalsIgnoreCase("field")) {
                                if (field.equalsIgnoreCase("timeoriginalestimate")) {
                                    type = "originalTimeEstimate";
                                } else {
                                    type = "storyPoints";
                                }
                            }
                        }
                        estimateData.put("estimationStatistic", type);
                    }

                    // Tracking rows are read by board id like the estimate rows, and their result
                    // goes into the same map under timeTracking.
                    query = dataBaseConnector.generateGetQueryEquals(boardId, AGILE_TRACKINGSTATISTIC_TABLE, FIELD_TYPE_ID + "," + FIELD_FIELD_ID, FIELD_RAPID_VIEW_ID);
                    ArrayList<Map<String, String>> trackingInBoarArray = dataBaseConnector.runQueryHashMap(query, FIELD_TYPE_ID + "," + FIELD_FIELD_ID);

                    for (Map<String, String> trackingArray : trackingInBoarArray) {
                        String type = trackingArray.get(FIELD_TYPE_ID);
                        // field becomes remainingEstimateAndTimeSpent and none is normalised to
                        // lower case. Other values pass through unchanged, and the last row wins.
                        if (type.equalsIgnoreCase("field")) {
                            type = "remainingEstimateAndTimeSpent";
                        } else {
                            if (type.equalsIgnoreCase("none")) {
                                type = "none";
                            }
                        }
                        estimateData.put("timeTracking", type);
                    }

                    estimateToResponse.add(estimateData);
                    rapidData.put("estimation", estimateToResponse);
                    //  block for estimate end

                    rapidArray.add(rapidData);
                }
                // Incremented for every filtered board, built or not, so the page window is
                // measured over the whole filtered list.
                iterator++;
            }
        }

        // total is the filtered count, or the re-checked count for zombieFilter. In the short
        // answer it equals the number of boards listed.
        response.put("total", total);
        response.put("startAt", startAt);
        // The effective maxResults is echoed, so a request without it reports 100.
        response.put("maxResults", maxResults);
        response.put("boards", rapidArray);

        return Response.ok(response).build();
    }

    /**
     * Removes every ".0" in the text before parsing, so "42.0" gives 42 and "7" gives 7. Null
     * throws NullPointerException, and other non-numeric text throws NumberFormatException.
     */
    private long getLong(String longValue) {
        return Long.parseLong(longValue.replaceAll("\\.0",""));
    }

    /**
     * Case-insensitive match on true: TRUE and true give true, and any other text gives false.
     * Null throws NullPointerException.
     */
    private boolean getBoolean(String booleanValue) {
        return booleanValue.equalsIgnoreCase("true");
    }
}
