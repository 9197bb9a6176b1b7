// Stand-in for Jira's LoginInfo: the login counts and times of one user; a time or count never recorded is null.
package com.atlassian.jira.bc.security.login;

public class LoginInfo {
    private final Long lastLoginTime;
    private final Long previousLoginTime;
    private final Long lastFailedLoginTime;
    private final Long loginCount;
    private final Long currentFailedLoginCount;
    private final Long totalFailedLoginCount;
    private final Long maxAuthenticationAttemptsAllowed;
    private final boolean elevatedSecurityCheckRequired;

    public LoginInfo(Long lastLoginTime, Long previousLoginTime, Long lastFailedLoginTime, Long loginCount, Long currentFailedLoginCount,
            Long totalFailedLoginCount, Long maxAuthenticationAttemptsAllowed, boolean elevatedSecurityCheckRequired) {
        this.lastLoginTime = lastLoginTime;
        this.previousLoginTime = previousLoginTime;
        this.lastFailedLoginTime = lastFailedLoginTime;
        this.loginCount = loginCount;
        this.currentFailedLoginCount = currentFailedLoginCount;
        this.totalFailedLoginCount = totalFailedLoginCount;
        this.maxAuthenticationAttemptsAllowed = maxAuthenticationAttemptsAllowed;
        this.elevatedSecurityCheckRequired = elevatedSecurityCheckRequired;
    }

    public Long getLastLoginTime() {
        return lastLoginTime;
    }

    public Long getPreviousLoginTime() {
        return previousLoginTime;
    }

    public Long getLastFailedLoginTime() {
        return lastFailedLoginTime;
    }

    public Long getLoginCount() {
        return loginCount;
    }

    public Long getCurrentFailedLoginCount() {
        return currentFailedLoginCount;
    }

    public Long getTotalFailedLoginCount() {
        return totalFailedLoginCount;
    }

    public Long getMaxAuthenticationAttemptsAllowed() {
        return maxAuthenticationAttemptsAllowed;
    }

    public boolean isElevatedSecurityCheckRequired() {
        return elevatedSecurityCheckRequired;
    }
}
