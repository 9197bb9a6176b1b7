/*
 * Lets a REST caller run the request as another Jira user named in the "contextUser" header, then
 * writes an audit record of the impersonated call. doFilter reads the logged-in user and the
 * header, checks the feature switch and the license, and picks a path. A Jira administrator may
 * switch to any user. Members of the "allRestApiGroup" groups may switch for any URL. Members of
 * the general delegated groups may switch only for a fixed set of issue, project and service desk
 * endpoints. After the chain runs, a finally block restores the original user and writes the audit
 * entry, or handles calls to this plugin's own endpoints.
 */
package com.telberia.jira.plugins.extender;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.RequestWrapper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class FilterContextUser implements Filter {

    private static final Logger log = Logger.getLogger(FilterContextUser.class);
    /**
     * Every user switch and the final restore go through this context, so the swap applies to the
     * rest of the request handling.
     */
    protected JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
    private static final String CONTEXT_USER = "contextUser";
    private final ToolsHelper toolsHelper;
    /**
     * Static, so it keeps the configuration passed to whichever instance was constructed last, and
     * doFilter reads it through the class.
     */
    private static ExtenderConfiguration extenderConfiguration;
    private final UserManager userManager;
    private final GroupManager groupManager;

     /**
      * Injected collaborators: the helper supplies license, administrator, IP and audit support,
      * and the managers resolve user names and group membership.
      */
     @Inject
     public FilterContextUser(ExtenderConfiguration extenderConfiguration,
     ToolsHelper toolsHelper, @JiraImport UserManager userManager,
    @JiraImport GroupManager groupManager ) {
        this.toolsHelper = toolsHelper;
        this.userManager = userManager;
        this.groupManager = groupManager;
        FilterContextUser.extenderConfiguration = extenderConfiguration;
    }
    

    /**
     * No per-filter setup is needed because all dependencies arrive through the constructor.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Captured before any switch so the caller's identity can be checked against the groups,
        // restored afterwards and recorded as the actor in the audit entry.
        ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
        ApplicationUser applicationUserContext = null;
        boolean userContextHasChanged = false;
        boolean userInDelegatedGroups = false;
        boolean userInDelegatedGroupsAllRestApi = false;
        boolean contexUserIsProvided = false;
        boolean userCanExecuteApiCall = false;
        // The same wrapper instance goes down the chain and is read again for the audit payload
        // after the chain has run.
        RequestWrapper httpRequest = new RequestWrapper(( HttpServletRequest) request);
        String restUrl = httpRequest.getRequestURI();
        // Lower-cased so the route checks below can compare against literals such as "post"; it is
        // upper-cased again for the audit text.
        String requestMethod = httpRequest.getMethod().toLowerCase();
        if (log.isDebugEnabled()) {
            if (toolsHelper != null)
                log.debug("if toolsHelper.isLicenseIsValid() : " +toolsHelper.isLicenseIsValid());
            else
                log.debug("if toolsHelper : NULL");
            log.debug("if restUrl : " + restUrl);
            log.debug("if requestMethod : " + requestMethod);
        }
        // License-management and analytics calls pass straight through and return before the try
        // block, so they never get a user switch, a 403 or an audit record.
        if ( restUrl.contains("rest/plugins/applications/") || restUrl.contains("rest/plugins/1.0/analytics")) {
            log.debug("Call action - update/analytics application license !!!");
            chain.doFilter( httpRequest, response);
            return;
        }
        if (log.isDebugEnabled()) {
            if (toolsHelper != null)
            log.debug("else toolsHelper.isLicenseIsValid() : " +toolsHelper.isLicenseIsValid());
            else
                log.debug("else toolsHelper : NULL");
            log.debug("else restUrl : " + restUrl);
            log.debug("else requestMethod : " + requestMethod);
        }
        
        // Impersonation only happens when the setting is exactly the string "true" and the license
        // is valid; otherwise the request runs as the caller.
        if (extenderConfiguration != null && extenderConfiguration.getRestBehalfOfAnotherUserConfiguration().equals("true")) {
            if (toolsHelper != null && toolsHelper.isLicenseIsValid()) {
                if (log.isDebugEnabled()) {
                    log.debug("RestAPI @inject - applicationUser:'"
                            + (applicationUser==null?"empty":applicationUser.getKey())
                            +"'");

                    Enumeration<String> headerNames = httpRequest.getHeaderNames();
                    if (headerNames != null) {
                        log.debug("RestAPI @inject - headerNames:'" + headerNames.toString() + "'");
                        while (headerNames.hasMoreElements()) {
                            String name = headerNames.nextElement();
                            log.debug("RestAPI @inject - header: '" + name + "'");
                        }
                    }
                }
            	
            	
                // A missing or empty header both count as "not provided", so neither can trigger
                // the 403 below.
                if (httpRequest.getHeader(CONTEXT_USER) != null
                        && ! httpRequest.getHeader(CONTEXT_USER).equals("")) {
                	contexUserIsProvided = true;
                        applicationUserContext = userManager.getUserByName( httpRequest.getHeader(CONTEXT_USER));

                        if (log.isDebugEnabled())
                            log.debug("RestAPI @inject - 1 getApplicationUserContext:'"
                                    + (applicationUserContext==null?"empty":applicationUserContext.toString())
                                    +"'");
                        // If the first lookup finds nothing, a second lookup reads the header by
                        // its lower-cased name.
                        if (applicationUserContext == null) {
                                applicationUserContext = userManager.getUserByName( httpRequest.getHeader(CONTEXT_USER.toLowerCase()));

                                if (log.isDebugEnabled())
                                    log.debug("RestAPI @inject - 2 getApplicationUserContext:'"
                                            + (applicationUserContext==null?"empty":applicationUserContext.toString())
                                            +"'");
                        }
                }

                if (log.isDebugEnabled()) {
                    log.debug("RestAPI @inject - toolsHelper.isAdministrator:'"
                            + toolsHelper.isJiraAdministrator()
                            +"'");
                }

                // The administrator check comes first, so an administrator can switch without any
                // group membership.
                if (applicationUserContext == null) {
                    if (log.isDebugEnabled())
                        log.debug("RestAPI @inject - applicationUserContext not found or not exist");
                } else if (applicationUserContext != null && toolsHelper.isJiraAdministrator()) {
                    authenticationContext.setLoggedInUser( applicationUserContext);
                    userContextHasChanged = true;
                    if (log.isDebugEnabled())
                        log.debug("RestAPI @inject "
                                + httpRequest.getRequestURI()
                                + " applicationUser: "
                                + applicationUser.getDisplayName()
                                + " applicationUserContext:"
                                + applicationUserContext.getDisplayName());
                } else if (applicationUserContext != null) {
                    // The empty-string key selects the limited delegated groups; the loop stops at
                    // the first group the caller belongs to.
                    ArrayList<String> delegatedGroups = (ArrayList<String>) extenderConfiguration.getGroupsList("");
                    if (log.isDebugEnabled()){
                        log.debug("RestAPI @inject userInDelegatedGroups - delegatedGroups: " + delegatedGroups);
                    }
                    for (String delegatedGroup : delegatedGroups) {

                        if (groupManager.isUserInGroup(applicationUser, delegatedGroup)){

                            if (log.isDebugEnabled()){
                                log.debug("RestAPI @inject userInDelegatedGroups - user: " + applicationUser.getDisplayName() + " in group: " +  delegatedGroup);
                            }

                            userInDelegatedGroups = true;
                            break;
                        }

                    }
                    // The "allRestApiGroup" key selects the groups whose members may impersonate
                    // on any endpoint.
                    delegatedGroups = (ArrayList<String>) extenderConfiguration.getGroupsList("allRestApiGroup");
                    if (log.isDebugEnabled()){
                        log.debug("RestAPI @inject userInDelegatedGroupsAllRestApi - delegatedGroups: " + delegatedGroups);
                    }
                    for (String delegatedGroup : delegatedGroups) {

                        if (groupManager.isUserInGroup(applicationUser, delegatedGroup)){

                            if (log.isDebugEnabled()){
                                log.debug("RestAPI @inject userInDelegatedGroupsAllRestApi - user: " + applicationUser.getDisplayName() + " in group: " +  delegatedGroup);
                            }

                            userInDelegatedGroupsAllRestApi = true;
                            break;
                        }

                    }

                    // Membership in an all-API group grants the switch without looking at the URL,
                    // and it also skips the whitelist check below.
                    if (userInDelegatedGroupsAllRestApi) {
                        if (log.isDebugEnabled()){
                            log.debug("RestAPI @inject userInDelegatedGroupsAllRestApi - user: " + applicationUser.getDisplayName() + " call action");
                        }
                        userCanExecuteApiCall = true;
                        authenticationContext.setLoggedInUser(applicationUserContext);
                        userContextHasChanged = true;
                    }


                    if (userInDelegatedGroups && ! userCanExecuteApiCall) {


                        if (log.isDebugEnabled()){
                            log.debug("RestAPI @inject userInDelegatedGroups - user: " + applicationUser.getDisplayName() + " has permission to call some action");
                            log.debug("RestAPI @inject userInDelegatedGroups - URL: " + restUrl);
                            log.debug("RestAPI @inject userInDelegatedGroups - Method: " + requestMethod);
                        }

                        // A route matches on a path prefix, a path suffix and a method. For
                        // example, POST /rest/api/2/issue/ABC-1/comment passes because the path
                        // contains "rest/api/2/issue", ends with "comment" and the method is
                        // "post". getRequestURI excludes the query string, but a trailing slash
                        // makes endsWith fail.
                        if ( restUrl.contains("rest/api/2/issue") && restUrl.endsWith("issue") && requestMethod.equals("post")
                                || restUrl.contains("rest/api/2/issue") && restUrl.endsWith("comment") && requestMethod.equals("post")
                                || restUrl.contains("rest/api/2/issue") && restUrl.endsWith("comment") && requestMethod.equals("get")
                                || restUrl.contains("rest/api/2/issue") && restUrl.endsWith("watchers") && requestMethod.equals("get")
                                || restUrl.contains("rest/api/2/project") && restUrl.endsWith("project") && requestMethod.equals("get")
                                || restUrl.contains("rest/api/2/project") && restUrl.endsWith("components") && requestMethod.equals("get")
                                || restUrl.contains("rest/api/2/project") && restUrl.endsWith("versions") && requestMethod.equals("get")
                                || restUrl.contains("rest/api/2/issue") && restUrl.endsWith("transitions") && requestMethod.equals("get")
                                || restUrl.contains("rest/api/2/issue") && restUrl.endsWith("transitions") && requestMethod.equals("post")
                                || restUrl.contains("rest/servicedeskapi/request") && restUrl.endsWith("request") && requestMethod.equals("post")
                                || restUrl.contains("rest/servicedeskapi/request") && restUrl.endsWith("comment") && requestMethod.equals("post")
                                || restUrl.contains("rest/servicedeskapi/request") && restUrl.endsWith("comment") && requestMethod.equals("get")
                                || restUrl.contains("rest/servicedeskapi/request") && restUrl.endsWith("transition") && requestMethod.equals("get")
                                || restUrl.contains("rest/servicedeskapi/request") && restUrl.endsWith("transition") && requestMethod.equals("post")) {

                            if (log.isDebugEnabled()) {
                                log.debug("RestAPI @inject userInDelegatedGroups - user: " + applicationUser.getDisplayName() + " call action");
                            }
                            // userContextHasChanged stays false here; the audit condition instead
                            // accepts userInDelegatedGroups together with userCanExecuteApiCall.
                            userCanExecuteApiCall = true;

                            authenticationContext.setLoggedInUser(applicationUserContext);
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("RestAPI @inject userInDelegatedGroups - user: " + applicationUser.getDisplayName() + " don't have permission to this action");
                            }
                        }
                    }

                }

            }
        }

        // The finally block runs even if a later filter or resource throws, so the restore and the
        // audit still happen.
        try {
            // A named user that cannot be resolved is refused with 403 only when the fallback
            // setting is "false". Otherwise the request continues as the original caller, since no
            // switch took place.
            if (contexUserIsProvided
                    && applicationUserContext == null
                    && extenderConfiguration.getRestBehalfUseCurrentUserIfContextNotExist().equals("false")) {

                HttpServletResponse httpServletResponse = (HttpServletResponse) response;
                httpServletResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
                httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
            } else
            chain.doFilter( httpRequest, response);
        }
        finally {
            // Handles DELETE or PUT calls to this plugin's own REST path. Because of the else-if,
            // these calls never produce an impersonation audit record.
            if ( restUrl.contains("rest/plugins/1.0/com.telberia.jira.plugins.extender-key")
                    && (requestMethod.equals("delete") || requestMethod.equals("put"))){
                if ( restUrl.contains("rest/plugins/1.0/com.telberia.jira.plugins.extender-key/li")
                        && requestMethod.equals("put")){
                    if (toolsHelper != null && toolsHelper.getPluginData() != null &&
                            toolsHelper.isPluginRemoved() && toolsHelper.getPluginData().isEvaluation()) {
                        // The hash is appended to a space-separated list stored under the plugin
                        // data key, and only if it is not already there. For example, "a b" plus
                        // "c" becomes "a b c", while an empty value plus "c" becomes "c".
                        String sha256 = toolsHelper.getLocalSha256();
                        String pluginDataKey = toolsHelper.getPluginDataKey();
                        String temporary = applicationProperties.getText(pluginDataKey)==null?"":applicationProperties.getText(pluginDataKey);
                        if (temporary.equals("") || !Arrays.asList(temporary.split(" ")).contains(sha256)) {
                            applicationProperties.setText(pluginDataKey, temporary
                                    + (temporary.equals("")?"":" ") + sha256);
                        }
                    }
                } else {
                    // Reached for any DELETE to this path, and for any PUT outside the "/li"
                    // subpath.
                    log.warn("Call action - removed plugin 'com.telberia.jira.plugins.extender'");
                }
            }  else if ((! contexUserIsProvided
                    || applicationUserContext != null
                    || ! extenderConfiguration.getRestBehalfUseCurrentUserIfContextNotExist().equals("false"))
                    && extenderConfiguration != null && extenderConfiguration.getRestBehalfOfAnotherUserConfiguration() != null
                    && extenderConfiguration.getRestBehalfOfAnotherUserConfiguration().equals("true")
                        && toolsHelper != null && toolsHelper.isLicenseIsValid()
                    && (userContextHasChanged || userInDelegatedGroups && userCanExecuteApiCall)){

                if (log.isDebugEnabled()) {
                    log.debug(requestMethod.toUpperCase());
                    log.debug(restUrl);
                }
                        // restore the original user before recording the call on behalf of the context user
                        authenticationContext.setLoggedInUser(applicationUser);

                        // The caller is recorded as the actor and the context user as the target.
                        // The entry also holds the client IP, "[METHOD] url" and the JSON body
                        // read from the wrapped request.
                        toolsHelper.addAuditRecord("Executed REST API on behalf of",
                                applicationUser, toolsHelper.getClientIpAddress(httpRequest),
                                "["+requestMethod.toUpperCase()+"] " + restUrl,
                                applicationUserContext, "Payload",
                                toolsHelper.getJsonBodyForAuditRecord(httpRequest));
            }
        }
    }

    /**
     * Nothing to release: the filter holds no resources of its own.
     */
    public void destroy() {
    }
}
