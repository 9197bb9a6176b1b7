// Stand-in for Jira's CustomFieldManager: the custom fields ("customfield_<n>") and the custom field types
// (with their default searchers) of the stand-in, in memory.
package com.atlassian.jira.issue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.ImmutableCustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import org.ofbiz.core.entity.GenericEntityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class CustomFieldManager {
    private final AtomicLong ids = new AtomicLong(10000);
    private final List<CustomField> customFields = new CopyOnWriteArrayList<>();
    private final List<CustomFieldType> customFieldTypes = new CopyOnWriteArrayList<>();
    private final Map<String, CustomFieldSearcher> defaultSearchers = new ConcurrentHashMap<>();

    /** Makes a custom field type known; defaultSearcher may be null. */
    public void addCustomFieldType(CustomFieldType customFieldType, CustomFieldSearcher defaultSearcher) {
        customFieldTypes.removeIf(known -> known.getKey().equals(customFieldType.getKey()));
        customFieldTypes.add(customFieldType);
        if (defaultSearcher != null) {
            defaultSearchers.put(customFieldType.getKey(), defaultSearcher);
        }
    }

    /**
     * Creates the field with the next id. With contexts (projects; empty = all) or issue types (null
     * element = all), it also gets a configuration scheme for them.
     */
    public CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType,
                                         CustomFieldSearcher customFieldSearcher, List<Project> contexts,
                                         List<IssueType> issueTypes) throws GenericEntityException {
        CustomField customField = new ImmutableCustomField(ids.getAndIncrement(), fieldName, description, fieldType,
                customFieldSearcher);
        customFields.add(customField);
        if (contexts != null || issueTypes != null) {
            FieldConfigScheme scheme = new FieldConfigScheme.Builder()
                    .setName("Default Configuration Scheme for " + fieldName)
                    .setFieldId(customField.getId())
                    .toFieldConfigScheme();
            ComponentAccessor.getComponent(FieldConfigSchemeManager.class).createFieldConfigScheme(scheme,
                    contexts == null ? Collections.<Project>emptyList() : contexts,
                    issueTypes == null ? Collections.<IssueType>singletonList(null) : issueTypes, customField);
        }
        return customField;
    }

    public CustomField getCustomFieldObject(Long id) {
        return customFields.stream().filter(field -> field.getIdAsLong().equals(id)).findFirst().orElse(null);
    }

    public CustomField getCustomFieldObject(String id) {
        return customFields.stream().filter(field -> field.getId().equals(id)).findFirst().orElse(null);
    }

    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(customFields);
    }

    /** The fields whose configuration schemes cover the issue's project and issue type. */
    public List<CustomField> getCustomFieldObjects(Issue issue) {
        List<String> issueTypeIds = Collections.singletonList(issue.getIssueTypeId());
        return customFields.stream().filter(field -> field.isInScopeForSearch(issue.getProjectObject(), issueTypeIds))
                .collect(Collectors.toList());
    }

    public Collection<CustomField> getCustomFieldObjectsByName(String name) {
        return customFields.stream().filter(field -> field.getName().equals(name)).collect(Collectors.toList());
    }

    public CustomFieldType getCustomFieldType(String key) {
        return customFieldTypes.stream().filter(type -> type.getKey().equals(key)).findFirst().orElse(null);
    }

    public List<CustomFieldType> getCustomFieldTypes() {
        return new ArrayList<>(customFieldTypes);
    }

    public CustomFieldSearcher getDefaultSearcher(CustomFieldType customFieldType) {
        return customFieldType == null ? null : defaultSearchers.get(customFieldType.getKey());
    }

    /** Removes the field and its configuration schemes. */
    public void removeCustomField(CustomField customField) throws RemoveException {
        FieldConfigSchemeManager schemeManager = ComponentAccessor.getComponent(FieldConfigSchemeManager.class);
        for (FieldConfigScheme scheme : schemeManager.getConfigSchemesForField(customField)) {
            schemeManager.removeFieldConfigScheme(scheme.getId());
        }
        customFields.remove(customField);
    }

    /** Nothing is cached here, so there is nothing to reload. */
    public void refresh() {
    }
}
