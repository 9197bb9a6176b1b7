// Stand-in for Jira's LoginManager: the login counts and times that LoginService keeps as Crowd user attributes.
package com.atlassian.jira.security.login;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.component.ComponentAccessor;

public class LoginManager {
    private volatile Long maxAuthenticationAttemptsAllowed;

    /** Null (the default): no limit, so no elevated security check. */
    public void setMaxAuthenticationAttemptsAllowed(Long maxAuthenticationAttemptsAllowed) {
        this.maxAuthenticationAttemptsAllowed = maxAuthenticationAttemptsAllowed;
    }

    /** Null for a user the stand-in does not know. */
    public LoginInfo getLoginInfo(String userName) {
        UserWithAttributes user = ComponentAccessor.getComponent(CrowdService.class).getUserWithAttributes(userName);
        if (user == null) {
            return null;
        }
        Long currentFailed = value(user, LoginService.CURRENT_FAILED_COUNT);
        Long max = maxAuthenticationAttemptsAllowed;
        return new LoginInfo(value(user, LoginService.LAST_LOGIN_TIME), value(user, LoginService.PREVIOUS_LOGIN_TIME),
                value(user, LoginService.LAST_FAILED_TIME), value(user, LoginService.LOGIN_COUNT), currentFailed,
                value(user, LoginService.TOTAL_FAILED_COUNT), max, max != null && currentFailed != null && currentFailed >= max);
    }

    private static Long value(UserWithAttributes user, String key) {
        String value = user.getValue(key);
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }
}
