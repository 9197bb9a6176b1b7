// Stand-in for Jira's FieldConfigSchemeManager: the configuration schemes of the fields, in memory; a created
// scheme gets one new FieldConfig (registered with the FieldConfigManager) for all its issue types.
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class FieldConfigSchemeManager {
    private final List<FieldConfigScheme> schemes = new CopyOnWriteArrayList<>();

    /** Puts a scheme in as it is (replacing one with its id) and registers its configurations. */
    public void addFieldConfigScheme(FieldConfigScheme scheme) {
        schemes.removeIf(known -> known.getId().equals(scheme.getId()));
        schemes.add(scheme);
        FieldConfigManager configManager = ComponentAccessor.getComponent(FieldConfigManager.class);
        for (FieldConfig config : scheme.getConfigs().values()) {
            if (config != null) {
                configManager.addFieldConfig(config);
            }
        }
    }

    /** contexts: the projects (empty = all); issueTypes: a null element or none = all issue types. */
    public synchronized FieldConfigScheme createFieldConfigScheme(FieldConfigScheme configScheme, List<Project> contexts,
                                                                  List<IssueType> issueTypes, ConfigurableField field) {
        Long id = configScheme.getId() != null ? configScheme.getId() : nextId();
        Map<String, FieldConfig> configs = configScheme.getConfigs();
        if (configs.isEmpty()) {
            FieldConfig config = new FieldConfig(id);
            List<IssueType> types = issueTypes == null || issueTypes.isEmpty()
                    ? Collections.<IssueType>singletonList(null) : issueTypes;
            for (IssueType issueType : types) {
                configs.put(issueType == null ? null : issueType.getId(), config);
            }
        }
        FieldConfigScheme scheme = new FieldConfigScheme(id, configScheme.getName(), configScheme.getDescription(),
                field.getId(), configs, contexts, issueTypes);
        addFieldConfigScheme(scheme);
        return scheme;
    }

    public FieldConfigScheme getFieldConfigScheme(Long id) {
        return schemes.stream().filter(scheme -> scheme.getId().equals(id)).findFirst().orElse(null);
    }

    public List<FieldConfigScheme> getConfigSchemesForField(ConfigurableField field) {
        return schemes.stream().filter(scheme -> scheme.getField() != null && scheme.getField().getId().equals(field.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Only drops the scheme from the list. Its configurations stay registered with the
     * FieldConfigManager, whereas Jira's manager also removes a deleted scheme's configurations
     * and context associations.
     */
    public void removeFieldConfigScheme(Long id) {
        schemes.removeIf(scheme -> scheme.getId().equals(id));
    }

    /** Takes the name and description (and configurations, if it has any) of the given scheme. */
    public FieldConfigScheme updateFieldConfigScheme(FieldConfigScheme configScheme) {
        FieldConfigScheme old = getFieldConfigScheme(configScheme.getId());
        if (old == null) {
            return null;
        }
        return update(old, configScheme, old.getAssociatedProjectObjects());
    }

    /** As above, and the scheme's projects become the given contexts (empty = all). */
    public FieldConfigScheme updateFieldConfigScheme(FieldConfigScheme configScheme, List<Project> contexts,
                                                     ConfigurableField field) {
        FieldConfigScheme old = getFieldConfigScheme(configScheme.getId());
        return update(old == null ? configScheme : old, configScheme, contexts);
    }

    private FieldConfigScheme update(FieldConfigScheme old, FieldConfigScheme changed, List<Project> projects) {
        Map<String, FieldConfig> configs = changed.getConfigs().isEmpty() ? old.getConfigs() : changed.getConfigs();
        ConfigurableField field = changed.getField() != null ? changed.getField() : old.getField();
        FieldConfigScheme scheme = new FieldConfigScheme(old.getId(), changed.getName(), changed.getDescription(),
                field == null ? null : field.getId(), configs, projects, new ArrayList<>(old.getAssociatedIssueTypes()));
        addFieldConfigScheme(scheme);
        return scheme;
    }

    /**
     * Jira draws scheme and configuration ids from database sequences. This stub instead starts
     * past the largest scheme id, never below 10000, then skips any id a FieldConfig already
     * holds, because createFieldConfigScheme gives the new FieldConfig the scheme's own id. For
     * example, with schemes 10000 and 10005 and a config 10006 registered, the result is 10007.
     */
    private Long nextId() {
        FieldConfigManager configManager = ComponentAccessor.getComponent(FieldConfigManager.class);
        long id = 10000;
        for (FieldConfigScheme scheme : schemes) {
            id = Math.max(id, scheme.getId() + 1);
        }
        while (configManager.getFieldConfig(id) != null) {
            id++;
        }
        return id;
    }
}
