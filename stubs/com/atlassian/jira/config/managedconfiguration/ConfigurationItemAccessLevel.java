// Stand-in for Jira's ConfigurationItemAccessLevel: who may change a managed configuration item.
package com.atlassian.jira.config.managedconfiguration;

public enum ConfigurationItemAccessLevel {
    ADMIN,
    LOCKED
}
