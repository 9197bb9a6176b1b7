/*
 * Lets a Jira administrator act as another user within the current browser session and later
 * return to their own account. A POST to /session/validate checks permissions and the target,
 * writes an audit record, and remembers the first real user's name in the session attribute
 * extender_default_user. It then installs the target both as the session principal and in the
 * authentication context. A GET to /session/back reads that attribute, blanks it and reinstalls
 * the remembered user the same way. The nested authenticator subclass exists only to reach its
 * base class's session-principal call, and ToolsHelper supplies the permission, license and user
 * lookups.
 */
package com.telberia.jira.plugins.extender.changeContext;

import com.atlassian.jira.auditing.AffectedUser;
import com.atlassian.jira.auditing.AuditingCategory;
import com.atlassian.jira.auditing.AuditingManager;
import com.atlassian.jira.auditing.ChangedValue;
import com.atlassian.jira.auditing.RecordRequest;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/session")
public class SwitchContextApi {

    private static final Logger log = Logger.getLogger(SwitchContextApi.class);

    private final UserManager userManager;

    /**
     * Taken from the static component accessor rather than injected; setting the logged-in user
     * here changes who the remainder of the current request runs as.
     */
    protected JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();

    /**
     * A single instance serves every call; it keeps no per-request state because the request is
     * passed in each time.
     */
    private UserInSessionPutter userInSessionPutter = new UserInSessionPutter();

    private final ToolsHelper toolsHelper;

    public SwitchContextApi(@JiraImport UserManager userManager, ToolsHelper toolsHelper) {
        this.userManager = userManager;
        this.toolsHelper = toolsHelper;
    }

    /**
     * Expects a JSON body such as {"toUser":"jdoe"}, where the value is a user key rather than a
     * username, since it is resolved with getUserByKey. Each refusal after the first checks is a
     * server error whose body has a "message" entry. Success returns 200 with isAdministrator and
     * isSystemAdministrator flags describing the target. A body without toUser is answered by
     * toolsHelper.fieldRequired.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/validate")
    public Response validateSwitch(@Context HttpServletRequest request, String jsonString) throws JSONException {

        // The caller must pass the no-argument administrator check and the license check before
        // the body is parsed; ToolsHelper builds both error responses.
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        String ipAddress;
        Map<String, Object> response = new HashMap<String, Object>();
        if (!toolsHelper.isLicenseIsValid()) {
            response.put("message", "License is not valid.");
            return Response.serverError().entity(response).build();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ApplicationUser targetUser = null;

        ApplicationUser logInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();;
        if (jsonObject.has("toUser")) {
            targetUser = userManager.getUserByKey(jsonObject.getString("toUser"));
            if (targetUser == null) {
                response.put("message", "User '" + jsonObject.getString("toUser") + "' not exist.");
                return Response.serverError().entity(response).build();
            } else if (targetUser.getKey().equals(logInUser.getKey())) {
                response.put("message", "It's You ... please choose another Jira user.");
                return Response.serverError().entity(response).build();
            } else if (toolsHelper.isJiraAdministrator(logInUser) &&
                    !toolsHelper.isSystemAdministrator(logInUser) &&
                    toolsHelper.isSystemAdministrator(targetUser)) {
                // A Jira administrator without system administrator rights may not become a system
                // administrator. A caller who is a system administrator passes this check for any
                // target.
                response.put("message",
                        "You cannot switch to a user with a higher permission level than your own.");
                return Response.serverError().entity(response).build();
            } else {
                // The caller's address is recorded in the audit entry.
                ipAddress = toolsHelper.getIpAddress();
                AuditingManager auditingManager = ComponentAccessor
                        .getComponentOfType(AuditingManager.class);

                AffectedUser targetAffectedUser = new AffectedUser(targetUser);
                AffectedUser logInAffectedUser = new AffectedUser(logInUser);
                String description = String.format("User '%s' switched to user '%s' (via Extender for Jira -> Switch User)",
                        logInUser.getDisplayName() + " (" + logInUser.getName() + ")",
                        targetUser.getDisplayName() + " (" + targetUser.getName() + ")");
                // The anonymous ChangedValue below can only capture effectively final locals;
                // targetUser is assigned twice, so it is copied here, while logInUser is assigned
                // once and captured directly.
                final ApplicationUser finalTargetUser = targetUser;
                response.put("isAdministrator", toolsHelper.isJiraAdministrator(finalTargetUser));
                response.put("isSystemAdministrator", toolsHelper.isSystemAdministrator(finalTargetUser));
                // The audit entry is stored before the switch, so the acting user it records is
                // still the real caller. Its single changed value shows the username going from
                // the caller to the target.
                RecordRequest recordRequest = new RecordRequest(
                        AuditingCategory.USER_MANAGEMENT,
                        "Change user context",
                        "Extender for Jira",
                        logInUser,
                        ipAddress)
                        .withDescription(description)
                        .forObject(targetAffectedUser)
                        .withChangedValues(new ChangedValue[]{
						new ChangedValue() {

                            @Nonnull
                            public String getName() {
                                return "Authenticated user";
                            }

                            @Nullable
                            public String getFrom() {
                                return logInUser.getUsername();
                            }

                            @Nullable
                            public String getTo() {
                                return finalTargetUser.getUsername();
                            }
                        }});

                auditingManager.store(recordRequest);

                if (log.isDebugEnabled()) {
                    log.debug("[E4J] Switch user from: " +
                            logInUser.getDisplayName() + " [" + logInUser.getName() + "] (isAdministrator: " +
                            toolsHelper.isJiraAdministrator(logInUser) + ", isSystemAdministrator: " +
                            toolsHelper.isSystemAdministrator(logInUser) +
                            ") to: " + targetUser.getDisplayName() + " [" + targetUser.getName() + "]" +
                            " (isAdministrator: " + toolsHelper.isJiraAdministrator(targetUser) +
                            ", isSystemAdministrator: " + toolsHelper.isSystemAdministrator(targetUser) +
                            ")");
                }

                // Remember the original user so the session can be switched back later
                Object originalUser = request.getSession().getAttribute("extender_default_user");
                // Only the first switch in a chain stores a name: after switching A to B and then
                // B to C, the attribute still holds A, so /back returns to A rather than B. Null
                // and "" both count as unset, because /back blanks the attribute to "".
                if (originalUser == null || originalUser.equals("")) {
                    request.getSession().setAttribute("extender_default_user", logInUser.getName());
                }

                // The session principal carries the switch into later requests, and setting the
                // authentication context makes the rest of this request run as the target. Both
                // steps come after the original name was saved from logInUser above.
                userInSessionPutter.putUserIntoSession(targetUser, request);
                authenticationContext.setLoggedInUser(targetUser);
            }
        } else {
            return toolsHelper.fieldRequired("toUser");
        }
        return Response.ok(response).build();
    }

    /**
     * Reverses a switch. It needs a non-empty remembered name that still resolves to an existing
     * user; otherwise it answers with a server error that has no body. It has no administrator or
     * license check, so a target user without admin rights can still return.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/back")
    public Response backToContext(@Context HttpServletRequest request) {

        Object userName = request.getSession().getAttribute("extender_default_user");

        if (userName != null && !userName.equals("") && toolsHelper.userExist(userName.toString())) {
            ApplicationUser targetUser = toolsHelper.getUserByName(userName.toString());
            ApplicationUser logInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();;

            if (log.isDebugEnabled()) {
                log.debug("[E4J] Switch user back from: " +
                        logInUser.getDisplayName() + " [" + logInUser.getName() + "] (isAdministrator: " +
                        toolsHelper.isJiraAdministrator(logInUser) + ", isSystemAdministrator: " +
                        toolsHelper.isSystemAdministrator(logInUser) +
                        ") to: " + targetUser.getDisplayName() + " [" + targetUser.getName() + "]" +
                        " (isAdministrator: " + toolsHelper.isJiraAdministrator(targetUser) +
                        ", isSystemAdministrator: " + toolsHelper.isSystemAdministrator(targetUser) +
                        ")");
            }


            // The attribute is blanked rather than removed; every reader treats "" like null, so
            // the next switch records a fresh original user.
            request.getSession().setAttribute("extender_default_user", "");

            userInSessionPutter.putUserIntoSession(targetUser, request);
            authenticationContext.setLoggedInUser(targetUser);

            return Response.ok().build();
        }

        return Response.serverError().build();
    }

    // Authenticator used only to put a principal into the HTTP session
    private class UserInSessionPutter extends DefaultAuthenticator {
        /**
         * Resolves a principal by username through the user manager. Together with authenticate,
         * which always answers false, this means the authenticator can never log anyone in by
         * password; it is used only for putPrincipalInSessionContext.
         */
        @Override
        protected Principal getUser(String username) {
            return ComponentAccessor.getUserManager().getUserByName(username);
        }

        @Override
        protected boolean authenticate(Principal user, String password) {
            return false;
        }

        /**
         * Passes the user to the base class's protected session-principal storage, which the
         * resource could not call directly.
         */
        public void putUserIntoSession(ApplicationUser user, HttpServletRequest httpServletRequest) {
            putPrincipalInSessionContext(httpServletRequest, user);
        }
    }
}
