// Stand-in for Jira's ManagedConfigurationItem: the lock state of one configuration item (a custom field, by id).
package com.atlassian.jira.config.managedconfiguration;

public class ManagedConfigurationItem {
    private final String itemId;
    private final boolean managed;
    private final ConfigurationItemAccessLevel configurationItemAccessLevel;

    public ManagedConfigurationItem(String itemId, boolean managed, ConfigurationItemAccessLevel configurationItemAccessLevel) {
        this.itemId = itemId;
        this.managed = managed;
        this.configurationItemAccessLevel = configurationItemAccessLevel;
    }

    public ConfigurationItemAccessLevel getConfigurationItemAccessLevel() {
        return configurationItemAccessLevel;
    }

    public ManagedConfigurationItemBuilder newBuilder() {
        return new ManagedConfigurationItemBuilder(itemId, managed, configurationItemAccessLevel);
    }

    /**
     * Package-private in this stub, which only its own package reads; Jira's
     * ManagedConfigurationItem makes getItemId public.
     */
    String getItemId() {
        return itemId;
    }
}
