/*
 * Exposes a JAX-RS resource under /user that changes passwords, reads and writes a fixed set of
 * per-user preferences, lists installable languages and selectable time zones, reads and edits raw
 * user properties, reports login statistics and activates or deactivates users in bulk. Each
 * endpoint asks the injected helper whether the license is valid, and most also ask whether the
 * caller is a Jira administrator, returning the helper's ready-made error response when a check
 * fails. Preferences go through Jira's extended user preferences, properties through the user's
 * property set, and account state changes through the user service's validate-then-update pair.
 * Results are JSON maps or small response objects, and most validation failures come back as
 * server errors carrying a message field.
 */
package com.telberia.jira.plugins.extender.user;

import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.user.ApplicationUserBuilderImpl;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.security.login.LoginManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.module.propertyset.InvalidPropertyTypeException;
import com.opensymphony.module.propertyset.PropertySet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Holds no per-request state in fields; every method builds its own response map and locals, so
 * requests do not share data through this object.
 */
@Path("/user")
public class UserRestApi {

    /**
     * Supplies the license and administrator checks, user lookup by name, JSON array extraction,
     * the numeric test and the canned error responses that the endpoints return.
     */
    private final ToolsHelper toolsHelper;
    /**
     * Fetched from the component accessor in the constructor rather than injected; this field is
     * used only to resolve the calling user's locale when languages are listed.
     */
    private final LocaleManager localeManager;
    /**
     * Used only for the password change itself.
     */
    private final UserUtil userUtil;
    /**
     * Resolves users by name and answers whether a user or its password may be updated.
     */
    private final UserManager userManager;
    /**
     * Used by activate and deactivate to validate and then apply an account update.
     */
    private final UserService userService;
    /**
     * Gives access to each user's property set for the property endpoints.
     */
    private final UserPropertyManager userPropertyManager;
    private final static Logger log = Logger.getLogger(UserRestApi.class);

    /**
     * Called by the plugin container; the parameters marked as Jira imports come from the host
     * application, while the helper is the plugin's own component.
     */
    public UserRestApi(
            final ToolsHelper toolsHelper,
            @JiraImport UserManager userManager,
            @JiraImport UserService userService,
            @JiraImport UserUtil userUtil,
            @JiraImport UserPropertyManager userPropertyManager) {
        this.userManager = userManager;
        this.userService = userService;
        this.userUtil = userUtil;
        this.localeManager = ComponentAccessor.getComponent(LocaleManager.class);
        this.userPropertyManager = userPropertyManager;
        this.toolsHelper = toolsHelper;
    }

    /**
     * Body is a JSON object with a password field, e.g. {"password":"s3cret"}. The body is parsed
     * and both users are resolved before any check runs, so a malformed body surfaces as a
     * JSONException. Checks then run in this order: license, target exists, non-empty password,
     * caller logged in, caller is an administrator or the target user.
     */
    @Path("/{userName}/password")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response changePassword(String reqPassword, @PathParam("userName") final String userName, @Context HttpServletRequest request) throws JSONException {
        log.debug("UserRestApi - changePassword - " + userName);
        ApplicationUser logInApplicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        ApplicationUser userNameApplicationUser = toolsHelper.getUserByName(userName);
        JSONObject jsonObject = new JSONObject(reqPassword);
        String newPassword = jsonObject.getString("password");
        Map<String, Object> response = new HashMap<String, Object>();
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (userNameApplicationUser == null) {
            return toolsHelper.userNotFound(userName);
        }

        if (newPassword == null || newPassword.equals("")) {
            return toolsHelper.fieldRequired("password");
        }

        if (logInApplicationUser == null) {
            return toolsHelper.permissionViolation();
        }

        // A non-administrator may only change their own password; names compare
        // case-insensitively, so a caller logged in as bob may change the password of BOB.
        if (!toolsHelper.isJiraAdministrator() && !userName.equalsIgnoreCase(logInApplicationUser.getName())) {
            return toolsHelper.permissionViolation();
        }

        // Refused when Jira reports that this user's password cannot be updated; the 500 response
        // names both the display name and the login name.
        if (!userManager.canUpdateUserPassword(userNameApplicationUser)) {
            response.put("message", "changing passwords for  user " + userNameApplicationUser.getDisplayName() + " (" + userName + ") is not allowed, please check Jira configuration");
            return Response.serverError().entity(response).build();
        }

        // Any exception from the password change becomes a 500 whose message is the exception
        // text, so the caller sees the underlying reason.
        try {
            userUtil.changePassword(userNameApplicationUser, newPassword);
        } catch (Exception e) {
            response.put("message", e.getMessage());
            return Response.serverError().entity(response).build();
        }
        response.put("message", "password has been changed");
        return Response.ok(response).build();
    }

    /**
     * Reads eight preferences for the named user and reports them under API names. The
     * administrator check runs before the license check, and an unknown user gives a 500 with a
     * message rather than the helper's not-found response used by changePassword.
     */
    @Path("/{userName}/settings")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserSetting(@PathParam("userName") final String userName, @Context HttpServletRequest request) throws JSONException {
        log.debug("UserRestApi - settings - " + userName);
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        ApplicationUser applicationUser = userManager.getUserByName(userName);
        Map<String, Object> response = new HashMap<String, Object>();
        if (applicationUser == null) {
            response.put("message", "user '" + userName + "' does not exist");
            return Response.serverError().entity(response).build();
        }
        ExtendedPreferences extendedPreferences = ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(applicationUser);
        // Stored preference keys differ from the API names; setUserSettings writes the same keys,
        // so both methods must change together.
        Long issuePerPage = extendedPreferences.getLong("user.issues.per.page");
        response.put("issuePerPage", issuePerPage);
        String emailType = extendedPreferences.getString("user.notifications.mimetype");
        response.put("emailType", emailType);

        // Falls back to the JVM default locale when the user has no stored locale, e.g. en_US on a
        // server started in that locale.
        String language = Locale.getDefault().toString();
        if (extendedPreferences.getString("jira.user.locale") != null) {
            language = extendedPreferences.getString("jira.user.locale");
        }
        response.put("language", language);

        // Same fallback for the time zone: the JVM default zone ID is reported when nothing is
        // stored.
        String timeZone = TimeZone.getDefault().getID();
        if (extendedPreferences.getString("jira.user.timezone") != null) {
            timeZone = extendedPreferences.getString("jira.user.timezone");
        }

        response.put("timeZone", timeZone);

        boolean notifyOwnChanges = extendedPreferences.getBoolean("user.notify.own.changes");
        response.put("notifyOwnChanges", notifyOwnChanges);

        // Three booleans are stored as negative flags and inverted on the way out; for example a
        // stored user.keyboard.shortcuts.disabled of true is reported as keyboardShortcuts false.
        boolean shareFiltersAndDashboards = extendedPreferences.getBoolean("user.default.share.private");
        response.put("shareFiltersAndDashboards", !shareFiltersAndDashboards);

        boolean keyboardShortcuts = extendedPreferences.getBoolean("user.keyboard.shortcuts.disabled");
        response.put("keyboardShortcuts", !keyboardShortcuts);

        boolean autoWatch = extendedPreferences.getBoolean("user.autowatch.disabled");
        response.put("autoWatch", !autoWatch);

        return Response.ok(response).build();
    }

    /**
     * Body is {"value":[...]}, and only the first element is used. Checks run in order:
     * administrator, license, setting name, user exists, non-empty value; then each setting
     * applies its own value check before writing. Setting names match case-insensitively, and the
     * success message echoes the name as sent.
     */
    @Path("/{userName}/settings/{settingsName}")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response setUserSettings(String reqValue, @PathParam("userName") final String userName, @PathParam("settingsName") final String settingsName, @Context HttpServletRequest request) throws JSONException {
        log.debug("UserRestApi - settings - SET " + userName);
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<String, Object>();
        // Allowlist of the accepted setting names; any other name stops here, before the user is
        // looked up.
        if (!settingsName.equalsIgnoreCase("keyboardShortcuts") && !settingsName.equalsIgnoreCase("keyboardShortcuts") && !settingsName.equalsIgnoreCase("emailType") && !settingsName.equalsIgnoreCase("timeZone") && !settingsName.equalsIgnoreCase("shareFiltersAndDashboards") && !settingsName.equalsIgnoreCase("language") && !settingsName.equalsIgnoreCase("notifyOwnChanges") && !settingsName.equalsIgnoreCase("issuePerPage") && !settingsName.equalsIgnoreCase("autowatch"))  {
            response.put("message", "please provide correct setting name");
            return Response.serverError().entity(response).build();
        }

        ApplicationUser applicationUser = userManager.getUserByName(userName);
        if (applicationUser == null) {
            response.put("message", "user '" + userName + "' does not exist");
            return Response.serverError().entity(response).build();
        }

        JSONObject jsonObject = new JSONObject(reqValue);
        // The helper turns the value field into a list of strings; the empty check below runs
        // before any branch reads element 0.
        ArrayList<String> value = toolsHelper.getJsonArray(jsonObject, "value");
        if (value.isEmpty()) {
            response.put("message", "please provide value");
            return Response.serverError().entity(response).build();
        }

        // A locale is accepted when its toString equals the JVM default or an installed locale,
        // compared case-insensitively; e.g. de_DE matches an installed de_DE. The loop scans all
        // installed locales without stopping early.
        if (settingsName.equalsIgnoreCase("language")) {
            String newLocale = value.get(0);
            Locale defaultLocale = Locale.getDefault();
            boolean localeExist = false;
            if (defaultLocale.toString().equalsIgnoreCase(newLocale)) {
                localeExist = true;
            } else {
                //check installed languages
                for (Locale locale : ComponentAccessor.getLocaleManager().getInstalledLocales()) {
                    if (locale.toString().equalsIgnoreCase(newLocale)) {
                        localeExist = true;
                    }
                }
            }
            if (!localeExist) {
                response.put("message", "new language '" + value.get(0) + "' is not installed");
                return Response.serverError().entity(response).build();
            }

            // The write is wrapped so a failure from the preference store becomes a 500 with a
            // message instead of an uncaught exception; every branch below repeats this pattern.
            try {
                ExtendedPreferences extendedPreferences = ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(applicationUser);
                extendedPreferences.setString("jira.user.locale", newLocale);
            } catch (Exception e) {
                log.debug("UserRestApi - settings - SET - USER_LOCALE not set");
                response.put("message", "internal error - USER_LOCALE '" + value.get(0) + "' does not exist");
                return Response.serverError().entity(response).build();
            }

        } else if (settingsName.equalsIgnoreCase("emailType")) {
            String newString = value.get(0);
            // Only text or html in any letter case is accepted, and the string is stored as sent,
            // so HTML is stored as HTML.
            if (!(newString.equalsIgnoreCase("text") || newString.equalsIgnoreCase("html"))) {
                response.put("message", "incorrect value");
                return Response.serverError().entity(response).build();
            } else {
                try {
                    ExtendedPreferences extendedPreferences = ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(applicationUser);
                    extendedPreferences.setString("user.notifications.mimetype", newString);
                } catch (Exception e) {
                    log.debug("UserRestApi - settings - SET - USER_NOTIFICATIONS_MIMETYPE not set");
                    response.put("message", "internal error - USER_NOTIFICATIONS_MIMETYPE '" + value.get(0) + "' does not exist");
                    return Response.serverError().entity(response).build();
                }
            }
        } else if (settingsName.equalsIgnoreCase("notifyOwnChanges") || settingsName.equalsIgnoreCase("shareFiltersAndDashboards") || settingsName.equalsIgnoreCase("keyboardShortcuts") || settingsName.equalsIgnoreCase("autoWatch")) {
            if (!(value.get(0).equalsIgnoreCase("true") || value.get(0).equalsIgnoreCase("false"))) {
                response.put("message", "incorrect value");
                return Response.serverError().entity(response).build();
            } else {
                boolean newValue = Boolean.parseBoolean(value.get(0));
                // Three of these are stored as negative flags, so the value is inverted before
                // writing: keyboardShortcuts true stores user.keyboard.shortcuts.disabled false,
                // which getUserSetting reads back as true.
                if (settingsName.equalsIgnoreCase("shareFiltersAndDashboards") || settingsName.equalsIgnoreCase("keyboardShortcuts") || settingsName.equalsIgnoreCase("autoWatch")) {
                    newValue = !newValue;
                }
                try {
                    ExtendedPreferences extendedPreferences = ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(applicationUser);
                    if (settingsName.equalsIgnoreCase("notifyOwnChanges")) {
                        extendedPreferences.setBoolean("user.notify.own.changes", newValue);
                    } else if (settingsName.equalsIgnoreCase("shareFiltersAndDashboards")) {
                        extendedPreferences.setBoolean("user.default.share.private", newValue);
                    } else if (settingsName.equalsIgnoreCase("keyboardShortcuts")) {
                        extendedPreferences.setBoolean("user.keyboard.shortcuts.disabled", newValue);
                    } else if (settingsName.equalsIgnoreCase("autoWatch")) {
                        extendedPreferences.setBoolean("user.autowatch.disabled", newValue);
                    }
                } catch (Exception e) {
                    log.debug("UserRestApi - settings - SET - USER_STRING not set");
                    response.put("message", "internal error - USER_STRING '" + value.get(0) + "' does not exist");
                    return Response.serverError().entity(response).build();
                }
            }
        } else if (settingsName.equalsIgnoreCase("issuePerPage")) {
            String newString = value.get(0);
            // isNumeric is tested first, so parseLong only runs on strings the helper accepts;
            // values above 1000 are refused, e.g. 50 is stored as 50 while 1500 returns incorrect
            // value.
            if (!toolsHelper.isNumeric(newString) || Long.parseLong(newString) > 1000) {
                response.put("message", "incorrect value");
                return Response.serverError().entity(response).build();
            } else {
                try {
                    ExtendedPreferences extendedPreferences = ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(applicationUser);
                    extendedPreferences.setLong("user.issues.per.page", Long.parseLong(newString));
                } catch (Exception e) {
                    log.debug("UserRestApi - settings - SET - USER_ISSUES_PER_PAGE not set");
                    response.put("message", "internal error - USER_ISSUES_PER_PAGE '" + value.get(0) + "' does not exist");
                    return Response.serverError().entity(response).build();
                }
            }
        } else if (settingsName.equalsIgnoreCase("timeZone")) {
            String newString = value.get(0);

            // Builds the same set of IDs that getUserSettingTimeZone lists: the JVM default ID
            // plus every ID under the region prefixes, so what is offered and what is accepted
            // stay in step only if both filters are changed together.
            ArrayList<String> timeZoneList = new ArrayList<>();
            timeZoneList.add(TimeZone.getDefault().getID());
            for (String timeZone : TimeZone.getAvailableIDs()) {
                String timeZoneLowerCase = timeZone.toLowerCase();
                if (timeZoneLowerCase.startsWith("africa") || timeZoneLowerCase.startsWith("america") || timeZoneLowerCase.startsWith("asia") || timeZoneLowerCase.startsWith("antarctica") || timeZoneLowerCase.startsWith("atlantic") || timeZoneLowerCase.startsWith("australia") || timeZoneLowerCase.startsWith("europe") || timeZoneLowerCase.startsWith("indian") || timeZoneLowerCase.startsWith("pacific") || timeZoneLowerCase.startsWith("etc")) {
                    timeZoneList.add(timeZone);
                }
            }
            boolean timeZoneExist = false;
            // contains uses exact, case-sensitive equality, so Europe/Berlin is accepted while
            // europe/berlin is not, even though the prefix filter ignores case; a bare ID such as
            // UTC passes only when it is the JVM default.
            if (timeZoneList.contains(newString)) {
                timeZoneExist = true;
            }
            if (!timeZoneExist) {
                response.put("message", "incorrect value");
                return Response.serverError().entity(response).build();
            } else {
                try {
                    ExtendedPreferences extendedPreferences = ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(applicationUser);
                    extendedPreferences.setString("jira.user.timezone", newString);
                } catch (Exception e) {
                    log.debug("UserRestApi - settings - SET - USER_TIMEZONE not set");
                    response.put("message", "internal error - USER_TIMEZONE '" + value.get(0) + "' does not exist");
                    return Response.serverError().entity(response).build();
                }
            }
        }

        // Reached only after a branch has written its value, since every failure path has already
        // returned.
        response.put("message", "setting '" + settingsName + "' has been changed for user '" + applicationUser.getDisplayName() + "'");
        return Response.ok(response).build();
    }

    /**
     * Lists installed locales with names rendered in the caller's own locale, flagging the one
     * equal to it as default. If the caller's locale is not among the installed ones, it is
     * appended with isDefault true, so a default entry is always present.
     */
    @Path("/settings/installedLanguages")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserSettingLocale(@Context HttpServletRequest request) throws JSONException {
        log.debug("UserRestApi - getUserSettingLocale");
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<String, Object>();
        ArrayList<Map<String, Object>> localeList = new ArrayList<>();
        // The caller's locale, not the JVM default, serves both as the display language for names
        // and as the entry to flag.
        Locale defaultLocale = this.localeManager.getLocaleFor(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
        boolean addDefaultToResponse = true;
        for (Locale locale : ComponentAccessor.getLocaleManager().getInstalledLocales()) {
            Map<String, Object> localeMap = new HashMap<>();
            localeMap.put("language", locale.toString());
            // For an installed de_DE and a caller in en_US this yields German (Germany).
            localeMap.put("languageName", locale.getDisplayLanguage(defaultLocale) + " (" + locale.getDisplayCountry(defaultLocale) + ")");
            if (defaultLocale.toString().equals(locale.toString())) {
                localeMap.put("isDefault", true);
                addDefaultToResponse = false;
            } else {
                localeMap.put("isDefault", false);
            }
            localeList.add(localeMap);
        }
        if (addDefaultToResponse) {
            Map<String, Object> localeMap = new HashMap<>();
            localeMap.put("language", defaultLocale.toString());
            // The appended entry is named in the JVM default locale and leaves out the country
            // part.
            localeMap.put("languageName", defaultLocale.getDisplayLanguage());
            localeMap.put("isDefault", true);
            localeList.add(localeMap);
        }
        response.put("languages", localeList);
        return Response.ok(response).build();
    }

    /**
     * Lists IDs passing the region-prefix filter with names from getDisplayName in the JVM default
     * locale, flagging the JVM default zone. A default outside the filter, such as UTC, is
     * appended afterwards so the caller still sees it.
     */
    @Path("/settings/timeZones")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserSettingTimeZone(@Context HttpServletRequest request) {
        log.debug("UserRestApi - getUserSettingTimeZone");
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<String, Object>();
        ArrayList<Map<String, Object>> timeZoneList = new ArrayList<>();
        TimeZone defaultTimeZone = TimeZone.getDefault();
        boolean addDefaultToResponse = true;
        // A map is created for every available ID but kept only when the prefix matches.
        for (String timeZone : TimeZone.getAvailableIDs()) {
            String timeZoneLowerCase = timeZone.toLowerCase();
            Map<String, Object> timeZoneMap = new HashMap<>();
            if (timeZoneLowerCase.startsWith("africa") || timeZoneLowerCase.startsWith("america") || timeZoneLowerCase.startsWith("asia") || timeZoneLowerCase.startsWith("antarctica") || timeZoneLowerCase.startsWith("atlantic") || timeZoneLowerCase.startsWith("australia") || timeZoneLowerCase.startsWith("europe") || timeZoneLowerCase.startsWith("indian") || timeZoneLowerCase.startsWith("pacific") || timeZoneLowerCase.startsWith("etc")) {
                timeZoneMap.put("timeZone", timeZone);
                timeZoneMap.put("timeZoneName", TimeZone.getTimeZone(timeZone).getDisplayName());
                if (defaultTimeZone.getID().equals(timeZone)) {
                    timeZoneMap.put("isDefault", true);
                    addDefaultToResponse = false;
                } else {
                    timeZoneMap.put("isDefault", false);
                }
                timeZoneList.add(timeZoneMap);
            }
        }

        if (addDefaultToResponse) {
            Map<String, Object> timeZoneMap = new HashMap<>();
            timeZoneMap.put("timeZone", defaultTimeZone.getID());
            timeZoneMap.put("timeZoneName", defaultTimeZone.getDisplayName());
            timeZoneMap.put("isDefault", true);
            timeZoneList.add(timeZoneMap);
        }
        response.put("timeZones", timeZoneList);
        return Response.ok(response).build();
    }

    /**
     * Returns one property of the named user under the value key; only the license is checked
     * here, not administrator rights or login.
     */
    @Path("/{userName}/property/{propertyName}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProperty(@PathParam("userName") final String userName, @PathParam("propertyName") final String propertyName, @Context HttpServletRequest request) throws JSONException {
        log.debug("UserRestApi - loginProperties - " + userName);
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        ApplicationUser applicationUser = userManager.getUserByName(userName);
        Map<String, Object> response = new HashMap<String, Object>();
        if (applicationUser == null) {
            response.put("message", "user '" + userName + "' does not exist");
            return Response.serverError().entity(response).build();
        }
        PropertySet propertySet = userPropertyManager.getPropertySet(applicationUser);
        response.put("value", propertySet.getString(propertyName));
        return Response.ok(response).build();
    }

    /**
     * Reports the login statistics Jira keeps for the named user, after only a license check. Each
     * timestamp is given twice, as epoch milliseconds and as formatted text; missing timestamps
     * are written as explicit nulls so every key still appears in the JSON.
     */
    @Path("/{userName}/properties/login")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response loginPropertiesGET(@PathParam("userName") final String userName, @Context HttpServletRequest request) throws JSONException {
        log.debug("UserRestApi - loginProperties - " + userName);
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        ApplicationUser applicationUser = userManager.getUserByName(userName);
        Map<String, Object> response = new HashMap<String, Object>();
        if (applicationUser == null) {
            response.put("message", "user '" + userName + "' does not exist");
            return Response.serverError().entity(response).build();
        }
        // Login info is looked up by the name from the path, after the user has been confirmed to
        // exist.
        LoginManager loginManager = ComponentAccessor.getComponent(LoginManager.class);
        LoginInfo loginInfo = loginManager.getLoginInfo(userName);
        // A new formatter per request, since SimpleDateFormat is not thread-safe; it formats in
        // the JVM default time zone, e.g. 0 ms becomes 1970-01-01 00:00:00.000 on a UTC server.
        SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        if (loginInfo.getLastLoginTime() == null) {
            response.put("lastLoginTimeMilliseconds", null);
            response.put("lastLoginTimeDate", null);
        } else {
            response.put("lastLoginTimeMilliseconds", loginInfo.getLastLoginTime());
            // DateFormat.format accepts a Number and treats it as epoch milliseconds, so the Long
            // from the login info is formatted directly.
            response.put("lastLoginTimeDate", sdfOutput.format(loginInfo.getLastLoginTime()));
        }

        if (loginInfo.getLastFailedLoginTime() == null) {
            response.put("lastFailedLoginTimeMilliseconds", null);
            response.put("lastFailedLoginTimeDate", null);
        } else {
            response.put("lastFailedLoginTimeMilliseconds", loginInfo.getLastFailedLoginTime());
            response.put("lastFailedLoginTimeDate", sdfOutput.format(loginInfo.getLastFailedLoginTime()));
        }

        if (loginInfo.getPreviousLoginTime() == null) {
            response.put("previousLoginTimeMilliseconds", null);
            response.put("previousLoginTimeDate", null);
        } else {
            response.put("previousLoginTimeMilliseconds", loginInfo.getPreviousLoginTime());
            response.put("previousLoginTimeDate", sdfOutput.format(loginInfo.getPreviousLoginTime()));
        }
        // Both keys carry the same raw count of current failed logins.
        response.put("currentFailedLoginCountInMilliseconds", loginInfo.getCurrentFailedLoginCount());
        response.put("currentFailedLoginCountDate", loginInfo.getCurrentFailedLoginCount());

        response.put("loginCount", loginInfo.getLoginCount());
        response.put("maxAuthenticationAttemptsAllowed", loginInfo.getMaxAuthenticationAttemptsAllowed());
        response.put("totalFailedLoginCount", loginInfo.getTotalFailedLoginCount());
        response.put("isElevatedSecurityCheckRequired", loginInfo.isElevatedSecurityCheckRequired());
        return Response.ok(response).build();

    }

    /**
     * Body is {"value":"..."}, stored as a string property named by the path. An empty value is
     * the only 500 here; an unknown user or empty name returns 200 with an explanatory message, so
     * clients must read the message rather than the status.
     */
    @Path("/{userName}/properties/{propertiesName}")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response propertiesSET(String reqValue, @PathParam("userName") final String userName, @PathParam("propertiesName") final String propertiesName, @Context HttpServletRequest request) throws JSONException {
        log.debug("UserRestApi - properties - SET " + userName);
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        JSONObject jsonObject = new JSONObject(reqValue);
        String value = jsonObject.getString("value");
        if (value == null || value.equals("")) {
            return Response.serverError().entity(new PropertiesResponse("set properties value", null)).build();
        } else {
            // The message stays empty only when the property was written, and is then replaced by
            // success.
            String message = "";
            ApplicationUser applicationUser = userManager.getUserByName(userName);
            if (applicationUser == null) {
                message = "user does not exist";
            } else if (propertiesName == null || propertiesName.equals("")) {
                message = "empty properties";
            } else {
                PropertySet propertySet = userPropertyManager.getPropertySet(applicationUser);
                propertySet.setString(propertiesName, value);
            }
            if (message.equals("")) {
                message = "success";
            }
            return Response.ok(new PropertiesResponse(message, null)).build();
        }
    }

    /**
     * Removes the named property; like propertiesSET it answers 200 in every case past the checks,
     * with message success, user does not exist or empty properties.
     */
    @Path("/{userName}/properties/{propertiesName}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response propertiesDEL(@PathParam("userName") final String userName, @PathParam("propertiesName") final String propertiesName, @Context HttpServletRequest request) throws JSONException {
        log.debug("UserRestApi - properties - DEL " + userName);
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        String message = "";
        ApplicationUser applicationUser = userManager.getUserByName(userName);
        if (applicationUser == null) {
            message = "user does not exist";
        } else if (propertiesName == null || propertiesName.equals("")) {
            message = "empty properties";
        } else {
            PropertySet propertySet = userPropertyManager.getPropertySet(applicationUser);
            propertySet.remove(propertiesName);
        }
        if (message.equals("")) {
            message = "success";
        }
        return Response.ok(new PropertiesResponse(message, null)).build();
    }

    /**
     * Returns every string-valued property of the named user as a map; any logged-in user may call
     * it, with no administrator check. When the user is missing, properties is null and the
     * message explains why; otherwise the message is null.
     */
    @Path("/{userName}/properties")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response propertiesGET(@PathParam("userName") final String userName, @Context HttpServletRequest request) {
        log.debug("UserRestApi - properties - " + userName);
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() == null) {
            return toolsHelper.permissionViolation();
        }
        ApplicationUser applicationUser = userManager.getUserByName(userName);
        Map<String, String> properties = null;
        String message = null;
        if (applicationUser == null) {
            message = "user does not exist";
        } else {
            PropertySet propertySet = userPropertyManager.getPropertySet(applicationUser);
            properties = new HashMap<String, String>();
            // A key whose value is not a string makes getString throw
            // InvalidPropertyTypeException; such keys are logged at debug and left out, so one
            // property of another type does not fail the whole request.
            for (Object property : propertySet.getKeys()) {
                try {
                    properties.put(property.toString(), propertySet.getString(property.toString()));
                } catch (InvalidPropertyTypeException e) {
                    log.debug("ERROR " + property.toString());
                }
            }
        }
        return Response.ok(new PropertiesResponse(message, properties)).build();

    }

    /**
     * Body is {"users":["name",...]}; each name is handled on its own and ends in either the
     * success list or skipped, so a partial run still returns 200. Skipped covers unknown users,
     * users Jira won't let be updated, users already inactive and updates rejected by validation.
     * E.g. ["a","b"] with a active and b unknown deactivates a and reports b as skipped.
     */
    @Path("/deactivate")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response deactivate(String reqUsers, @Context HttpServletRequest request) throws JSONException {
        log.debug("UserRestApi - deactivate");
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        JSONObject jsonObject = new JSONObject(reqUsers);
        ArrayList<String> users = toolsHelper.getJsonArray(jsonObject, "users");
        if (users.isEmpty()) {
            return Response.serverError().entity(new UserResponse("empty users list", null, null, null)).build();
        }
        ArrayList<String> skipped = new ArrayList<String>();
        ArrayList<String> successUserList = new ArrayList<String>();
        for (String userName : users) {
            ApplicationUser applicationUser = userManager.getUserByName(userName);
            if (applicationUser == null) {
                skipped.add(userName);
            } else if (!userManager.canUpdateUser(applicationUser) || !applicationUser.isActive()) {
                skipped.add(userName);
            } else {
                // Copies the user with only the active flag changed, then runs validateUpdateUser
                // so Jira's own rules apply before updateUser writes the change.
                ApplicationUserBuilderImpl updatedUser = new ApplicationUserBuilderImpl(applicationUser);
                updatedUser.active(false);
                UserService.UpdateUserValidationResult updateUserValidationResult = userService.validateUpdateUser(updatedUser.build());
                if (updateUserValidationResult.isValid()) {
                    userService.updateUser(updateUserValidationResult);
                    successUserList.add(userName);
                } else {
                    skipped.add(userName);
                }
            }
        }
        String message;
        // The message only distinguishes whether anything was skipped; the lists carry the detail.
        if (!skipped.isEmpty()) {
            message = "users deactivated, some users skipped";
        } else {
            message = "all users deactivated";
        }
        // Deactivated names go in the second UserResponse slot while activate uses the third,
        // keeping the two outcomes apart in the JSON.
        return Response.ok(new UserResponse(message, successUserList, null, skipped)).build();
    }

    /**
     * Mirrors deactivate with the active flag set to true and the same body format, skip rules and
     * validate-then-update sequence; this endpoint writes no debug log entry.
     */
    @Path("/activate")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response activate(String reqUsers, @Context HttpServletRequest request) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        JSONObject jsonObject = new JSONObject(reqUsers);
        ArrayList<String> users = toolsHelper.getJsonArray(jsonObject, "users");
        if (users.isEmpty()) {
            return Response.serverError().entity(new UserResponse("empty users list", null, null, null)).build();
        }
        ArrayList<String> skipped = new ArrayList<String>();
        ArrayList<String> successUserList = new ArrayList<String>();
        for (String userName : users) {
            ApplicationUser applicationUser = userManager.getUserByName(userName);
            if (applicationUser == null) {
                skipped.add(userName);
            } else if (!userManager.canUpdateUser(applicationUser) || applicationUser.isActive()) {
                skipped.add(userName);
            } else {
                ApplicationUserBuilderImpl updatedUser = new ApplicationUserBuilderImpl(applicationUser);
                updatedUser.active(true);
                UserService.UpdateUserValidationResult updateUserValidationResult = userService.validateUpdateUser(updatedUser.build());
                if (updateUserValidationResult.isValid()) {
                    userService.updateUser(updateUserValidationResult);
                    successUserList.add(userName);
                } else {
                    skipped.add(userName);
                }
            }
        }
        String message;
        if (!skipped.isEmpty()) {
            message = "users activated, some users skipped";
        } else {
            message = "all users activated";
        }
        // Activated names go in the third UserResponse slot, with the second left null.
        return Response.ok(new UserResponse(message, null, successUserList, skipped)).build();
    }


}
