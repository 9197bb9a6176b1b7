// Stand-in for Jira's ImmutableCustomField: the custom field object the CustomFieldManager makes; its
// scope (projects, issue types) comes from the configuration schemes of the FieldConfigSchemeManager.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import org.apache.commons.lang.StringEscapeUtils;
import org.ofbiz.core.entity.GenericValue;
import webwork.action.Action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImmutableCustomField implements CustomField {
    private final Long id;
    private final String name;
    private final String description;
    private final CustomFieldType customFieldType;
    private final CustomFieldSearcher customFieldSearcher;

    public ImmutableCustomField(Long id, String name, String description, CustomFieldType customFieldType,
                                CustomFieldSearcher customFieldSearcher) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.customFieldType = customFieldType;
        this.customFieldSearcher = customFieldSearcher;
    }

    @Override
    public String getId() {
        return "customfield_" + id;
    }

    @Override
    public Long getIdAsLong() {
        return id;
    }

    /**
     * Name, name key, field name and untranslated name all give the stored name here, with no
     * translation into the user's language as Jira does.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNameKey() {
        return name;
    }

    @Override
    public String getFieldName() {
        return name;
    }

    @Override
    public String getUntranslatedName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getUntranslatedDescription() {
        return description;
    }

    @Override
    public CustomFieldType getCustomFieldType() {
        return customFieldType;
    }

    @Override
    public CustomFieldSearcher getCustomFieldSearcher() {
        return customFieldSearcher;
    }

    /** The field's row as the entity engine would hold it. */
    public GenericValue getGenericValue() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", id);
        fields.put("customfieldtypekey", customFieldType == null ? null : customFieldType.getKey());
        fields.put("customfieldsearcherkey", customFieldSearcher == null || customFieldSearcher.getDescriptor() == null
                ? null : customFieldSearcher.getDescriptor().getCompleteKey());
        fields.put("name", name);
        fields.put("description", description);
        return new GenericValue("CustomField", fields);
    }

    @Override
    public List<FieldConfigScheme> getConfigurationSchemes() {
        return ComponentAccessor.getComponent(FieldConfigSchemeManager.class).getConfigSchemesForField(this);
    }

    @Override
    public List<Project> getAssociatedProjectObjects() {
        List<Project> projects = new ArrayList<>();
        for (FieldConfigScheme scheme : getConfigurationSchemes()) {
            for (Project project : scheme.getAssociatedProjectObjects()) {
                if (projects.stream().noneMatch(known -> known.getId().equals(project.getId()))) {
                    projects.add(project);
                }
            }
        }
        return projects;
    }

    @Override
    public boolean isAllProjects() {
        return getConfigurationSchemes().stream().anyMatch(scheme -> scheme.getAssociatedProjectObjects().isEmpty());
    }

    @Override
    public boolean isAllIssueTypes() {
        return getConfigurationSchemes().stream().anyMatch(scheme -> forAllIssueTypes(scheme.getAssociatedIssueTypes()));
    }

    @Override
    public boolean isGlobal() {
        return isAllProjects() && isAllIssueTypes();
    }

    @Override
    public boolean isInScopeForSearch(Project project, List<String> issueTypeIds) {
        return getConfigurationSchemes().stream().anyMatch(scheme -> inScope(scheme, project, issueTypeIds));
    }

    /** The configuration of the scheme that covers the issue's project and issue type; a project's own scheme first. */
    @Override
    public FieldConfig getRelevantConfig(Issue issue) {
        Project project = issue.getProjectObject();
        List<String> issueTypeIds = Collections.singletonList(issue.getIssueTypeId());
        FieldConfigScheme found = null;
        for (FieldConfigScheme scheme : getConfigurationSchemes()) {
            if (inScope(scheme, project, issueTypeIds)
                    && (found == null || found.getAssociatedProjectObjects().isEmpty())) {
                found = scheme;
            }
        }
        if (found == null) {
            return null;
        }
        FieldConfig config = found.getConfigs().get(issue.getIssueTypeId());
        return config != null ? config : found.getOneAndOnlyConfig();
    }

    /**
     * The view is the HTML-escaped text of the value here, unlike Jira, which renders it through
     * the field type's view template.
     */
    @Override
    public String getViewHtml(FieldLayoutItem fieldLayoutItem, Action action, Issue issue) {
        Object value = issue.getCustomFieldValue(this);
        return value == null ? "" : StringEscapeUtils.escapeHtml(value.toString());
    }

    @Override
    public boolean hasValue(Issue issue) {
        return issue.getCustomFieldValue(this) != null;
    }

    @Override
    public int compareTo(Object other) {
        return other instanceof Field ? String.valueOf(name).compareTo(String.valueOf(((Field) other).getName())) : -1;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ImmutableCustomField && ((ImmutableCustomField) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    private static boolean inScope(FieldConfigScheme scheme, Project project, Collection<String> issueTypeIds) {
        List<Project> projects = scheme.getAssociatedProjectObjects();
        boolean projectMatches = projects.isEmpty()
                || project != null && projects.stream().anyMatch(known -> known.getId().equals(project.getId()));
        Collection<IssueType> issueTypes = scheme.getAssociatedIssueTypes();
        boolean issueTypeMatches = forAllIssueTypes(issueTypes) || issueTypes.stream()
                .anyMatch(issueType -> issueTypeIds != null && issueTypeIds.contains(issueType.getId()));
        return projectMatches && issueTypeMatches;
    }

    private static boolean forAllIssueTypes(Collection<IssueType> issueTypes) {
        return issueTypes.isEmpty() || issueTypes.contains(null);
    }
}
