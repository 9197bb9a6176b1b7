// Stand-in for Jira's ManagedConfigurationItemBuilder: makes a changed copy of a managed configuration item.
package com.atlassian.jira.config.managedconfiguration;

public class ManagedConfigurationItemBuilder {
    private final String itemId;
    private boolean managed;
    private ConfigurationItemAccessLevel configurationItemAccessLevel;

    ManagedConfigurationItemBuilder(String itemId, boolean managed, ConfigurationItemAccessLevel configurationItemAccessLevel) {
        this.itemId = itemId;
        this.managed = managed;
        this.configurationItemAccessLevel = configurationItemAccessLevel;
    }

    public ManagedConfigurationItemBuilder setManaged(boolean managed) {
        this.managed = managed;
        return this;
    }

    public ManagedConfigurationItemBuilder setConfigurationItemAccessLevel(ConfigurationItemAccessLevel level) {
        this.configurationItemAccessLevel = level;
        return this;
    }

    public ManagedConfigurationItem build() {
        return new ManagedConfigurationItem(itemId, managed, configurationItemAccessLevel);
    }
}
