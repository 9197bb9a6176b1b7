// Stand-in for Jira's CustomFieldManager: the custom fields ("customfield_<n>") and the custom field types
// (with their default searchers) of the stand-in, in memory; Jira's own types of the kinds the plugin tells apart are
// there from the start.
package com.atlassian.jira.issue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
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

    public CustomFieldManager() {
        String key = "com.atlassian.jira.plugin.system.customfieldtypes:";
        addCustomFieldType(new SelectCFType(key + "select", "Select List (single choice)", ""), null);
        addCustomFieldType(new MultiSelectCFType(key + "multiselect", "Select List (multiple choices)", ""), null);
        addCustomFieldType(new CascadingSelectCFType(key + "cascadingselect", "Select List (cascading)", ""), null);
        addCustomFieldType(new RenderableTextCFType(key + "textfield", "Text Field (single line)", ""), null);
        addCustomFieldType(new TextAreaCFType(key + "textarea", "Text Field (multi-line)", ""), null);
        addCustomFieldType(new ReadOnlyCFType(key + "readonlyfield", "Text Field (read only)", ""), null);
        addCustomFieldType(new NumberCFType(key + "float", "Number Field", ""), null);
        addCustomFieldType(new DateCFType(key + "datepicker", "Date Picker", ""), null);
        addCustomFieldType(new DateTimeCFType(key + "datetime", "Date Time Picker", ""), null);
        addCustomFieldType(new URLCFType(key + "url", "URL Field", ""), null);
        addCustomFieldType(new UserCFType(key + "userpicker", "User Picker (single user)", ""), null);
        addCustomFieldType(new MultiUserCFType(key + "multiuserpicker", "User Picker (multiple users)", ""), null);
        addCustomFieldType(new MultiGroupCFType(key + "grouppicker", "Group Picker (single group)", "", false), null);
        addCustomFieldType(new MultiGroupCFType(key + "multigrouppicker", "Group Picker (multiple groups)", "", true), null);
        addCustomFieldType(new LabelsCFType(key + "labels", "Labels", ""), null);
        addCustomFieldType(new ProjectCFType(key + "project", "Project Picker (single project)", ""), null);
        addCustomFieldType(new VersionCFType(key + "version", "Version Picker (single version)", "", false), null);
        addCustomFieldType(new VersionCFType(key + "multiversion", "Version Picker (multiple versions)", "", true), null);
    }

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
        // Null for every type added without a searcher, which includes all the built-in types from
        // the constructor, unlike Jira, where those types come with default searchers.
        return customFieldType == null ? null : defaultSearchers.get(customFieldType.getKey());
    }

    /** Removes the field and its configuration schemes. */
    public void removeCustomField(CustomField customField) throws RemoveException {
        // Only the configuration schemes and the field itself are removed, unlike Jira, which also
        // deletes the field's values on issues and takes it off screens.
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
