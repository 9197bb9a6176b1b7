/*
 * Signs a request in as a user when its Basic Authorization header carries a username or email
 * address and a token that matches a saved token. doFilter decodes the header, finds the user,
 * reads that user's failed-login attributes and then tests each saved token with checkToken, which
 * needs userWithTokenExist, hasValidDate and matchesRegexp to all pass. On the first token whose
 * login succeeds, logInUser sets up the session, usage details and an audit record may be stored,
 * and the chain runs with the Authorization header hidden. After the chain returns, the
 * failed-login attributes read earlier are written back and the login service records a successful
 * login.
 */
package com.telberia.jira.plugins.extender;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.telberia.jira.plugins.extender.helper.RequestWrapper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.tokens.model.Token;
import com.telberia.jira.plugins.extender.tokens.model.TokenContainer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class FilterTokens implements Filter {
    
    private static final Logger log = Logger.getLogger(FilterTokens.class);
    
    /**
     * Names of user attributes that hold the failed-login counter and the time of the last
     * failure; doFilter reads both before login and writes them back after the chain.
     */
    private static final String LOGIN_TOTAL_FAILED_COUNT = "login.totalFailedCount";
    private static final String LOGIN_LAST_FAILED_TIME = "login.lastFailedLoginMillis";
    
    private final JiraAuthenticationContext authenticationContext;
    private final UserSearchService userSearchService;
    private final LoginService loginService;
    private final ToolsHelper toolsHelper;
    private final CrowdService crowdService;
    /**
     * Holds null when the configured authenticator is not a DefaultAuthenticator; logInUser then
     * always uses sessionAuth.
     */
    private final DefaultAuthenticator authenticator;
    
    public FilterTokens(ToolsHelper toolsHelper
            , @JiraImport UserSearchService userSearchService
            , @JiraImport JiraAuthenticationContext authenticationContext
            , @JiraImport LoginService loginService
            , @JiraImport CrowdService crowdService) {
        this.toolsHelper = toolsHelper;
        this.authenticationContext = authenticationContext;
        this.userSearchService = userSearchService;
        this.loginService = loginService;
        this.crowdService = crowdService;
        // Read once at construction, so the way logInUser works is fixed for the whole life of the
        // filter.
        Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
        // Without a DefaultAuthenticator, session based auth is used instead of reflection
        if(originalAuthenticator instanceof DefaultAuthenticator) {
            this.authenticator = (DefaultAuthenticator) originalAuthenticator;
        } else {
            this.authenticator = null;
            log.error("Wrong authenticator type. Waiting default instead of " + originalAuthenticator.getClass().getCanonicalName());
        }
    }
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }
    
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        
        // The values below are collected while the header is handled and are read again in the
        // finally block, which only uses them when useTokenForUser is true.
        ApplicationUser applicationUser = null;
        UserWithAttributes userWithAttributes = null;
        //set when the request was authenticated by a token;
        //the Authorization header is then hidden from the rest of the chain
        boolean useTokenForUser = false;
        Long totalFailedCount = null;
        Long lastFailedLoginMillis = null;
        
        // Every later read of the request goes through this wrapper, and the wrapper is what gets
        // passed down the chain.
        RequestWrapper httpRequest = new RequestWrapper((HttpServletRequest) request);
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        
        // check if user is already logged
        if(httpRequest.getRemoteUser() == null) {
            // Check if the request contains authorization
            String authHeader = httpRequest.getHeader("Authorization");
            // The header must be "<scheme> <value>" with the scheme "basic" in any case; only the
            // part after the first space is decoded.
            if(authHeader != null && !authHeader.equals("") && authHeader.split(" ").length > 1 && authHeader.split(" ")[0].equalsIgnoreCase("basic")) {
                String base64authHeader = authHeader.split(" ")[1];
                String decodeAuthHeader = "";
                try {
                    // If the value is not valid Base64 the exception is swallowed and
                    // decodeAuthHeader stays empty, so the user lookup below runs with an empty
                    // name.
                    decodeAuthHeader = new String(Base64.getDecoder().decode(base64authHeader));
                } catch (Exception ex) {
                    if(log.isDebugEnabled()) {
                        log.debug("decodeAuthHeader Exception -> Base64 -> String");
                        log.debug(ExceptionUtils.getStackTrace(ex));
                    }
                }
                // The user is the text before the first colon and the token is the text between
                // the first and second colons, so "name:ab:cd" gives user "name" and token "ab";
                // with no colon the token is null and no saved token can equal it.
                String userData = decodeAuthHeader.split(":")[0];
                String tokenString = decodeAuthHeader.split(":").length > 1 ? decodeAuthHeader.split(":")[1] : null;
                
                if(log.isDebugEnabled()) {
                    log.debug("userData " + userData);
                }
                
                // check if it's a username or an email address
                if(userData.contains("@")) {
                    // Text containing "@" is looked up as an email address. A user is taken only
                    // when the iterable reports an exact size above zero (the method returns -1
                    // when the size is unknown), and with several matches the first is used.
                    Iterable<ApplicationUser> users = userSearchService.findUsersByEmail(userData);
                    if(users.spliterator().getExactSizeIfKnown() > 0) {
                        applicationUser = users.iterator().next();
                    }
                } else {
                    applicationUser = toolsHelper.getUserByName(userData);
                }
                if(applicationUser == null) {
                    if(log.isDebugEnabled()) {
                        log.debug("RestAPI @tokens - applicationUser not exist " + userData);
                    }
                } else {
                    // The attributes are captured before any login happens, so the finally block
                    // can restore these exact values once the chain is done.
                    userWithAttributes = getUserWithAttributes(applicationUser);
                    totalFailedCount = getLong(userWithAttributes, LOGIN_TOTAL_FAILED_COUNT);
                    lastFailedLoginMillis = getLong(userWithAttributes, LOGIN_LAST_FAILED_TIME);
                    if(log.isDebugEnabled()) {
                        log.debug("totalFailedCount " + totalFailedCount);
                        log.debug("lastFailedLoginMillis " + lastFailedLoginMillis);
                    }
                    
                    // Tokens are loaded again on every request that gets this far.
                    TokenContainer tokenContainer = toolsHelper.getSavedTokens();
                    ArrayList<Token> tokens = tokenContainer.getTokens();
                    
                    // check if there is a token for this user
                    if(tokens.isEmpty()) {
                        if(log.isDebugEnabled()) {
                            log.debug("RestAPI @tokens - no tokens");
                        }
                    } else if (toolsHelper.isLicenseIsValid()) {
                        String restUrl = httpRequest.getRequestURI();
                        String restMethod = httpRequest.getMethod();
                        // The first token that passes checkToken and whose login succeeds wins,
                        // and break stops the loop; if logInUser returns false, later tokens are
                        // still tried.
                        for (Token token : tokens) {
                            if (checkToken(token, tokenString, applicationUser.getKey(), restUrl, restMethod)) {
                                // now create a session for that user
                                if(logInUser(httpRequest, httpResponse, applicationUser)) {
                                    String ip = toolsHelper.getClientIpAddress(httpRequest);
                                    useTokenForUser = true;
                                    // When usage collection is on, the whole container is saved
                                    // again on every successful token login.
                                    if(tokenContainer.getCollectUsageDetails()) {
                                        token.setLastUsed(new Date());
                                        token.setIp(ip);
                                        token.addCounter();
                                        toolsHelper.saveTokens(tokenContainer);
                                    }
                                    if(tokenContainer.getAddAuditRecord()) {
                                        toolsHelper.addAuditRecord("Token \"" + token.getLabel() + "\" was used", applicationUser, ip, "[" + restMethod.toUpperCase() + "] " + restUrl, applicationUser, "Payload", toolsHelper.getJsonBodyForAuditRecord(httpRequest));
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        useTokenForUser = false;
                    }
                }
            }
        }
        
        try {
            // After a token login, later components see no Authorization header (see
            // RemoveAuthHeaderRequestWrapper), so the Basic credentials are not handled a second
            // time down the chain.
            if(useTokenForUser) {
                chain.doFilter(new RemoveAuthHeaderRequestWrapper(httpRequest), response);
            } else
                chain.doFilter(httpRequest, response);
        } finally {
            // This runs even when the chain throws. An attribute that was absent is passed as -1
            // and stored as an empty string by setLong; the login service then resets the failure
            // count and records the login time.
            if (useTokenForUser) {
                saveValue(userWithAttributes, LOGIN_TOTAL_FAILED_COUNT, totalFailedCount, -1L);
                saveValue(userWithAttributes, LOGIN_LAST_FAILED_TIME, lastFailedLoginMillis, -1L);
                loginService.resetFailedLoginCount(applicationUser);
                loginService.updateLastLoginTime(applicationUser);
            }
        }
    }
    
    @Override
    public void destroy() {
    }
    
    /**
     * Calls DefaultAuthenticator's authoriseUserAndEstablishSession through reflection, passing
     * the user as the Principal. A Boolean result is returned as is and any other result gives
     * false. Any exception falls through to sessionAuth, which always reports success.
     */
    private boolean logInUser(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final ApplicationUser applicationUser) {
        try{
            // if instance of DefaultAuthenticator is not found, use old session based auth
            if(authenticator == null) {
                return sessionAuth(httpServletRequest, applicationUser);
            }

            final Class<?> defaultAuthenticatorClass = DefaultAuthenticator.class;
            final Class<?>[] parameterTypes = {HttpServletRequest.class, HttpServletResponse.class, Principal.class};
            final Object[] parameters = {httpServletRequest, httpServletResponse, applicationUser};
            final Method authoriseUserAndEstablishSessionMethod = defaultAuthenticatorClass.getDeclaredMethod("authoriseUserAndEstablishSession", parameterTypes);
            // Lets the reflective call go through even when the method is not public.
            authoriseUserAndEstablishSessionMethod.setAccessible(true);
            final Object invokeResult = authoriseUserAndEstablishSessionMethod.invoke(authenticator, parameters);
            if (invokeResult instanceof Boolean)
                return (Boolean)invokeResult;
            else {
                if(log.isDebugEnabled()) {
                    log.debug("return false " + invokeResult.getClass().getCanonicalName());
                }
                return false;
            }
        }
        catch (Exception ex) {
            if (log.isDebugEnabled()){
                log.debug("Unexpected error while authentication [" + applicationUser.getUsername() + "]. Try to authenticate in other way.");
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
        }
        
        return sessionAuth(httpServletRequest, applicationUser);
    }

    /**
     * Stores the user in the session under the attribute name the default authenticator uses and
     * sets the user on the Jira context. getSession() creates a session if none exists, and the
     * method always returns true.
     */
    private boolean sessionAuth(HttpServletRequest httpServletRequest,
            final ApplicationUser user) {
        httpServletRequest.getSession().setAttribute("seraph_defaultauthenticator_user", user);
        authenticationContext.setLoggedInUser(user);
        return true;
    }
    
    private UserWithAttributes getUserWithAttributes(final ApplicationUser applicationUser) {
        // The lookup uses the username, not the user key.
        return crowdService.getUserWithAttributes(applicationUser.getName());
    }
    
    /**
     * Returns null when the attribute is missing; a value that is not numeric throws
     * NumberFormatException, which leaves doFilter before the chain runs.
     */
    private Long getLong(final UserWithAttributes userWithAttributes, final String key) {
        final String attribute = userWithAttributes.getValue(key);
        return attribute != null ? Long.valueOf(attribute) : null;
    }
    
    /**
     * Stores positiveValue when it is present and negativeValue otherwise; for example, a captured
     * "3" is written back as "3", while a missing count becomes -1 and is then stored as an empty
     * string.
     */
    private void saveValue(User user,final String key,final Long positiveValue,final Long negativeValue){
        if (log.isDebugEnabled()) {
            log.debug("saveValue: " + user + " key:" + key + " positiveValue:" + positiveValue + " negativeValue:" + negativeValue);
        }
        
        if (positiveValue == null) {
            setLong(user, key, negativeValue);
        } else {
            setLong(user, key, positiveValue);
        }
    }
    
    private void setLong(final User user,final String key,final Long value){
        try {
            // Negative values are stored as an empty string. A rejected write is only logged at
            // debug level, so restoring the attributes never stops the request.
            crowdService.setUserAttribute(user, key, value < 0 ? "" : Long.toString(value));
        }catch(OperationNotPermittedException ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
        }
    }
    
    /**
     * A token passes only if it belongs to this user (or to no user), has not expired and allows
     * this URL and method; the debug block evaluates all three checks a second time.
     */
    private boolean checkToken(Token token, String tokenString, String userKey, String restUrl, String restMethod) {
        if(log.isDebugEnabled()) {
            log.debug("token check 1 " + userWithTokenExist(token, tokenString, userKey));
            log.debug("token check 2 " + hasValidDate(token));
            log.debug("token check 3 " + matchesRegexp(token, restUrl, restMethod));
        }
        if(userWithTokenExist(token, tokenString, userKey) && hasValidDate(token) && matchesRegexp(token, restUrl, restMethod)) {
            if(log.isDebugEnabled()) {
                log.debug("RestAPI @tokens - token exist " + "BASICAUTH:" + userKey + " TOKEN:" + token.getUser());
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * An empty or null limit means the token may be used on any URL. Otherwise the limit is a list
     * of entries separated by the literal text "<br>", and any single matching entry is enough.
     */
    private boolean matchesRegexp(Token token, String restUrl, String restMethod) {
        String limitTo = token.getLimitTo();
        
        if(limitTo == null || limitTo.equals("")) {
            return true;
        }
        
        if(log.isDebugEnabled()) {
            log.debug("restUrl " + restUrl);
            log.debug("limitTo " + limitTo);
        }
        String[] limitToRegexps = limitTo.split("<br>");
        
        for(String limitUrlRegexp : limitToRegexps) {
            boolean checkMethod = false;
            String methodFromUrl = "";
            
            if(log.isDebugEnabled()) {
                log.debug("limitUrlRegexp in " + limitUrlRegexp);
            }
            
            // Prefixes are matched in any case, and each substring length is the length of its
            // prefix, for example 6 for "[post]".
            if(limitUrlRegexp.toLowerCase().startsWith("[post]")) {
                limitUrlRegexp = limitUrlRegexp.substring(6);
                checkMethod = true;
                methodFromUrl = "post";
            } else if(limitUrlRegexp.toLowerCase().startsWith("[get]")) {
                limitUrlRegexp = limitUrlRegexp.substring(5);
                checkMethod = true;
                methodFromUrl = "get";
            } else if(limitUrlRegexp.toLowerCase().startsWith("[put]")) {
                limitUrlRegexp = limitUrlRegexp.substring(5);
                checkMethod = true;
                methodFromUrl = "put";
            } else if(limitUrlRegexp.toLowerCase().startsWith("[patch]")) {
                limitUrlRegexp = limitUrlRegexp.substring(7);
                checkMethod = true;
                methodFromUrl = "patch";
            } else if(limitUrlRegexp.toLowerCase().startsWith("[delete]")) {
                limitUrlRegexp = limitUrlRegexp.substring(8);
                checkMethod = true;
                methodFromUrl = "delete";
            }
            
            if(log.isDebugEnabled()) {
                log.debug("limitUrlRegexp out " + limitUrlRegexp);
            }
            
            // The rest of the entry is a Java regex that must match the whole request URI; for
            // example, "[GET]/rest/api/2/issue/.*" allows GET /rest/api/2/issue/ABC-1 but not POST
            // to the same URI, while an entry without a prefix allows every method.
            if((!checkMethod && restUrl.matches(limitUrlRegexp)) || (checkMethod && restUrl.matches(limitUrlRegexp) && methodFromUrl.equalsIgnoreCase(restMethod))) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * A token with no end date never expires. Otherwise it stays valid up to and including the
     * exact millisecond of validUntil.
     */
    private boolean hasValidDate(Token token) {
        if (token.getValidUntil() == null) {
            return true;
        }
        
        final Date validUntil = token.getValidUntil();
        final Date now = new Date();
        
        if (log.isDebugEnabled()) {
            log.debug(" validUntil " + validUntil.getTime());
            log.debug(" now " + now.getTime());
        }
        
        // Valid if NOW is before validUntil or equal
        if (now.getTime() <= validUntil.getTime()) {
            return true;
        }
        // Then we got an expired token.
        return false;
    }
    
    /**
     * The token string must always match. The token must also either carry this user's key, or
     * carry an empty user key and an empty user, in which case any user may sign in with it.
     */
    private boolean userWithTokenExist(final Token token, final String tokenString, final String userKey) {
        if (token.getToken().equals(tokenString) && token.getUserKey().equals(userKey)) {
            return true;
        }
        if (token.getToken().equals(tokenString) && token.getUserKey().equals("") && token.getUser().equals("")) {
            return true;
        }
        return false;
    }
    
    /**
     * Inner class placed in front of the request once a token login has succeeded; it hides the
     * Authorization header and reports the authentication status as successful.
     */
    class RemoveAuthHeaderRequestWrapper extends HttpServletRequestWrapper {
        public RemoveAuthHeaderRequestWrapper(final HttpServletRequest request) {
            super(request);
        }
        
        @Override
        public String getHeader(final String name) {
            final HttpServletRequest request = (HttpServletRequest) getRequest();
            // The real header is returned only while shouldEnforceWebSudoProtection is on the call
            // stack; every other lookup of "Authorization", in any case, gets null.
            return "Authorization".equalsIgnoreCase(name) && !isWebSudoCheck()
                    ? null
                    : request.getHeader(name);
        }
        
        @Override
        public Object getAttribute(final String name) {
            // Downstream readers of os_authstatus always see "success", whatever the underlying
            // request holds.
            if ("os_authstatus".equals(name)) return "success";
            
            return super.getAttribute(name);
        }
        
        /**
         * Walks the current thread's stack on every Authorization lookup and matches on the method
         * name alone, from any class.
         */
        private boolean isWebSudoCheck() {
            final StackTraceElement[] stacktrace = Thread
                    .currentThread().getStackTrace();
            
            return Arrays.stream(stacktrace)
                    .map(StackTraceElement::getMethodName)
                    .anyMatch(
                            methodName -> "shouldEnforceWebSudoProtection".equals(methodName)
                            );
        }
    }
}
