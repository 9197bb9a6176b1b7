// Stand-in for Jira's LoginService: keeps each user's login counts and times as attributes (login.*) of the user in CrowdService.
package com.atlassian.jira.bc.security.login;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

public class LoginService {
    public static final String LOGIN_COUNT = "login.count";
    public static final String LAST_LOGIN_TIME = "login.lastLoginMillis";
    public static final String PREVIOUS_LOGIN_TIME = "login.previousLoginMillis";
    public static final String CURRENT_FAILED_COUNT = "login.currentFailedCount";
    public static final String TOTAL_FAILED_COUNT = "login.totalFailedCount";
    public static final String LAST_FAILED_TIME = "login.lastFailedLoginMillis";

    /** A successful login now: one more login, and the last login time becomes the previous one. */
    public synchronized void updateLastLoginTime(ApplicationUser user) {
        UserWithAttributes attributes = attributes(user);
        if (attributes == null) {
            return;
        }
        set(attributes, LOGIN_COUNT, Long.toString(value(attributes, LOGIN_COUNT) + 1));
        String lastLogin = attributes.getValue(LAST_LOGIN_TIME);
        if (lastLogin != null && !lastLogin.isEmpty()) {
            set(attributes, PREVIOUS_LOGIN_TIME, lastLogin);
        }
        set(attributes, LAST_LOGIN_TIME, Long.toString(System.currentTimeMillis()));
    }

    public synchronized void resetFailedLoginCount(ApplicationUser user) {
        UserWithAttributes attributes = attributes(user);
        if (attributes != null) {
            set(attributes, CURRENT_FAILED_COUNT, "0");
        }
    }

    /** A failed login now (tests record them; the start's basic-auth login does not). */
    public synchronized void recordFailedLogin(ApplicationUser user) {
        UserWithAttributes attributes = attributes(user);
        if (attributes == null) {
            return;
        }
        set(attributes, CURRENT_FAILED_COUNT, Long.toString(value(attributes, CURRENT_FAILED_COUNT) + 1));
        set(attributes, TOTAL_FAILED_COUNT, Long.toString(value(attributes, TOTAL_FAILED_COUNT) + 1));
        set(attributes, LAST_FAILED_TIME, Long.toString(System.currentTimeMillis()));
    }

    private static UserWithAttributes attributes(ApplicationUser user) {
        return user == null ? null : ComponentAccessor.getComponent(CrowdService.class).getUserWithAttributes(user.getName());
    }

    private static long value(UserWithAttributes attributes, String key) {
        String value = attributes.getValue(key);
        return value == null || value.isEmpty() ? 0L : Long.parseLong(value);
    }

    private static void set(UserWithAttributes user, String key, String value) {
        try {
            ComponentAccessor.getComponent(CrowdService.class).setUserAttribute(user, key, value);
        } catch (OperationNotPermittedException e) {
            throw new IllegalStateException(e);
        }
    }
}
