/*
 * Exposes REST endpoints that let a Jira administrator with a valid add-on license look up and end
 * live Jira sessions. Both getActualData and delete take a snapshot from JiraUserSessionTracker
 * and walk it. getActualData builds autocomplete suggestions of IP addresses or user names that
 * contain a query, with each match bolded by highlight. delete picks sessions by type and passes
 * their ids to invalidateSession. Both endpoints run the administrator check before the license
 * check and return the helper's response as soon as either check fails.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.session.currentusers.JiraUserSession;
import com.atlassian.jira.web.session.currentusers.JiraUserSessionInvalidator;
import com.atlassian.jira.web.session.currentusers.JiraUserSessionTracker;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/userSessions")
public class UserSession {

    private static final Logger log = LoggerFactory.getLogger(UserSession.class);

    private final ToolsHelper toolsHelper;
    private final JiraUserSessionInvalidator jiraUserSessionInvalidator;

    public UserSession(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        // The invalidator is looked up from the component registry once, when the resource is
        // built, and is reused for every invalidation.
        this.jiraUserSessionInvalidator = ComponentAccessor.getComponentOfType(JiraUserSessionInvalidator.class);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/getActualData")
    public Response getActualData(@Context HttpServletRequest request, @QueryParam("type") String type, @QueryParam("query") String query, @QueryParam("page_limit") int page_limit) {

        // checking if current user is JiraAdministrator
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        // checking addon license
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();
        // These sets hold values already returned, so a user or address with several sessions
        // appears only once in the suggestions.
        HashSet<String> ips = new HashSet<>();
        HashSet<String> userNames = new HashSet<>();
        List<Map<String, String>> userDataList = new ArrayList<>();
        List<Map<String, String>> ipDataList = new ArrayList<>();

        Map<String, String> userData;
        Map<String, String> ipData;

        // index counts suggestions added across both lists, not sessions visited, and the loop
        // stops once it reaches page_limit. With page_limit 0 the check passes after the first
        // session, so at most one suggestion comes back.
        int index = 0;
        List<JiraUserSession> jiraUserSessions = JiraUserSessionTracker.getInstance().getSnapshot();
        for (JiraUserSession jiraUserSession : jiraUserSessions) {
            if (log.isDebugEnabled()) log.debug("jiraSession :: id:: " + jiraUserSession.getId() + ", asession:: " + jiraUserSession.getASessionId());

            String ip = jiraUserSession.getIpAddress();
            String userName = jiraUserSession.getUserName();

            // With type "ip", an address becomes a suggestion when it contains query. When the
            // address does not qualify (null, no match or already listed), the else branch still
            // tries the user name. Any other type goes straight to the user-name branch. Both
            // tests are case-sensitive.
            if (type.equals("ip") && ip != null && ip.contains(query) && !ips.contains(ip)) {
                ipData = new HashMap<>();
                ipData.put("name", ip);
                ipData.put("html", highlight(ip, query));

                ips.add(ip);
                ipDataList.add(ipData);
                index++;
            } else if (userName != null && userName.contains(query) && !userNames.contains(userName)) {
                userData = new HashMap<>();
                userData.put("name", userName);
                userData.put("html", highlight(userName, query));

                userNames.add(userName);
                userDataList.add(userData);
                index++;
            }
            if (index >= page_limit) {

                break;
            }
        }
        response.put("ips", ipDataList);
        response.put("names", userDataList);
        return Response.ok(response).build();
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/clear")
    public Response delete(String jsonString, @Context HttpServletRequest request) throws JSONException {

        // checking if current user is JiraAdministrator
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        // checking addon license
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // userName and ipAddress are optional: a missing or unreadable key leaves the empty string
        // in place.
        JSONObject jsonObject = new JSONObject(jsonString);
        String userName = "", ipAddress = "";
        try {
            userName = jsonObject.getString("userName");
        } catch (Exception ignored) {

        }
        try {
            ipAddress = jsonObject.getString("ipAddress");
        } catch (Exception ignored) {

        }

        // type is read outside a try, so a body without it ends the method with the exception.
        String type = jsonObject.getString("type");

        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // The caller's name, together with the id of this request's own HTTP session, keeps "all"
        // from ending the administrator's own sessions.
        String currentUserName = currentUser.getName();

        List<JiraUserSession> jiraUserSessions = JiraUserSessionTracker.getInstance().getSnapshot();
        for (JiraUserSession jiraUserSession : jiraUserSessions) {
            if (log.isDebugEnabled())
                log.debug("jiraSession :: id:: " + jiraUserSession.getId() + ", asession:: " + jiraUserSession.getASessionId());
            // Sessions without a user name are never ended. Type "all" (any case) matches every
            // session except those with the current user's name or this request's session id. "ip"
            // matches an exact address, and "user" matches an exact user name. Because && binds
            // tighter than ||, each type test stays paired with its own comparison.
            if (jiraUserSession.getUserName() != null && ((type.equalsIgnoreCase("all") && !StringUtils.equals(jiraUserSession.getUserName(), currentUserName) && !StringUtils.equals(jiraUserSession.getId(), request.getSession().getId()) || type.equalsIgnoreCase("ip") && StringUtils.equals(jiraUserSession.getIpAddress(), ipAddress) || type.equalsIgnoreCase("user") && StringUtils.equals(jiraUserSession.getUserName(), userName)))) {
                if (log.isDebugEnabled())
                    log.debug("jiraUserSession :: userName:: " + jiraUserSession.getUserName() + ", id:: " + jiraUserSession.getId() + ", asession:: " + jiraUserSession.getASessionId());
                invalidateSession(jiraUserSession.getId());
            }
        }
        return Response.ok().build();
    }

    public void invalidateSession(String sessionId) {
        // Null or empty ids are ignored rather than passed to Jira's invalidator.
        if (!StringUtils.isEmpty(sessionId)) {
            jiraUserSessionInvalidator.invalidateSession(sessionId);
        }
    }

    private static String highlight(String value, String query) {
        // An empty query would match at from on every pass and never advance, so the escaped value
        // is returned directly.
        if (query.isEmpty()) {
            return StringEscapeUtils.escapeHtml4(value);
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int idx;
        while ((idx = value.indexOf(query, from)) >= 0) {
            sb.append(StringEscapeUtils.escapeHtml4(value.substring(from, idx)))
                    .append("<b>").append(StringEscapeUtils.escapeHtml4(query)).append("</b>");
            from = idx + query.length();
        }
        sb.append(StringEscapeUtils.escapeHtml4(value.substring(from)));
        return sb.toString();
    }
}
