// Stand-in for Jira's ManagedConfigurationItemService: the lock states of custom fields, in memory; a field
// never updated is unmanaged and open to administrators.
package com.atlassian.jira.config.managedconfiguration;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ManagedConfigurationItemService {
    private final Map<String, ManagedConfigurationItem> items = new ConcurrentHashMap<>();

    public ManagedConfigurationItem getManagedCustomField(CustomField customField) {
        ManagedConfigurationItem item = items.get(customField.getId());
        return item != null ? item : new ManagedConfigurationItem(customField.getId(), false, ConfigurationItemAccessLevel.ADMIN);
    }

    public void updateManagedConfigurationItem(ManagedConfigurationItem item) {
        items.put(item.getItemId(), item);
    }
}
