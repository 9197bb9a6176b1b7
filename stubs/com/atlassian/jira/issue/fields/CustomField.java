// Stand-in for Jira's CustomField: a custom field ("customfield_<n>") with its type and configuration schemes.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;

import java.util.List;

/**
 * Declares only a small part of the methods of Jira's CustomField interface.
 */
public interface CustomField extends ConfigurableField {
    Long getIdAsLong();

    String getFieldName();

    String getDescription();

    String getUntranslatedName();

    String getUntranslatedDescription();

    CustomFieldType getCustomFieldType();

    CustomFieldSearcher getCustomFieldSearcher();

    List<FieldConfigScheme> getConfigurationSchemes();

    List<Project> getAssociatedProjectObjects();

    FieldConfig getRelevantConfig(Issue issue);

    boolean isAllProjects();

    boolean isAllIssueTypes();

    boolean isGlobal();

    boolean isInScopeForSearch(Project project, List<String> issueTypeIds);
}
