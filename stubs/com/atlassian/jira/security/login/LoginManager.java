// Stand-in for Jira's LoginManager: the login counts and times that LoginService keeps as Crowd user attributes.
package com.atlassian.jira.security.login;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.component.ComponentAccessor;

public class LoginManager {
    /** Null for a user the stand-in does not know; no limit of failed logins, so no elevated security check. */
    public LoginInfo getLoginInfo(String userName) {
        UserWithAttributes user = ComponentAccessor.getComponent(CrowdService.class).getUserWithAttributes(userName);
        if (user == null) {
            return null;
        }
        return new LoginInfo(value(user, LoginService.LAST_LOGIN_TIME), value(user, LoginService.PREVIOUS_LOGIN_TIME),
                value(user, LoginService.LAST_FAILED_TIME), value(user, LoginService.LOGIN_COUNT), value(user, LoginService.CURRENT_FAILED_COUNT),
                value(user, LoginService.TOTAL_FAILED_COUNT), null, false);
    }

    private static Long value(UserWithAttributes user, String key) {
        String value = user.getValue(key);
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }
}
