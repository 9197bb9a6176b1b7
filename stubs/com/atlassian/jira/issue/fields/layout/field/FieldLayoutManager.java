// Stand-in for Jira's FieldLayoutManager: the field configurations (the default one, id 10000, from the start) and the
// field configuration schemes put in, each also a "FieldLayout" (id, name, description) or "FieldLayoutScheme" (id, name) row;
// an issue's configuration follows its project's scheme and its issue type.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

public class FieldLayoutManager {
    private final List<EditableFieldLayout> fieldLayouts = new CopyOnWriteArrayList<>();
    private final List<FieldLayoutScheme> fieldLayoutSchemes = new CopyOnWriteArrayList<>();

    public FieldLayoutManager() {
        addFieldLayout(new EditableDefaultFieldLayout(10000L, "Default Field Configuration", "The default field configuration"));
    }

    /** Adds a field configuration; an EditableDefaultFieldLayout is the default one (and replaces the one before). */
    public void addFieldLayout(EditableFieldLayout fieldLayout) {
        boolean isDefault = fieldLayout instanceof EditableDefaultFieldLayout;
        for (EditableFieldLayout known : fieldLayouts) {
            if (known.getId().equals(fieldLayout.getId()) || isDefault && known instanceof EditableDefaultFieldLayout) {
                deleteFieldLayout(known);
            }
        }
        fieldLayouts.add(fieldLayout);
        rows().store(new GenericValue("FieldLayout", UtilMisc.toMap("id", fieldLayout.getId(), "name", fieldLayout.getName(),
                "description", fieldLayout.getDescription())));
    }

    public void addFieldLayoutScheme(FieldLayoutScheme fieldLayoutScheme) {
        fieldLayoutSchemes.removeIf(known -> known.getId().equals(fieldLayoutScheme.getId()));
        fieldLayoutSchemes.add(fieldLayoutScheme);
        rows().store(new GenericValue("FieldLayoutScheme", UtilMisc.toMap("id", fieldLayoutScheme.getId(),
                "name", fieldLayoutScheme.getName())));
    }

    public void deleteFieldLayout(FieldLayout fieldLayout) {
        fieldLayouts.removeIf(known -> known.getId().equals(fieldLayout.getId()));
        rows().removeByAnd("FieldLayout", UtilMisc.toMap("id", fieldLayout.getId()));
    }

    public void removeFieldLayoutScheme(FieldLayoutScheme fieldLayoutScheme) {
        fieldLayoutSchemes.removeIf(known -> known.getId().equals(fieldLayoutScheme.getId()));
        rows().removeByAnd("FieldLayoutScheme", UtilMisc.toMap("id", fieldLayoutScheme.getId()));
    }

    public EditableDefaultFieldLayout getEditableDefaultFieldLayout() {
        for (EditableFieldLayout fieldLayout : fieldLayouts) {
            if (fieldLayout instanceof EditableDefaultFieldLayout) {
                return (EditableDefaultFieldLayout) fieldLayout;
            }
        }
        return null;
    }

    /** The field configuration with the id; null or 0 (as the plugin asks for a scheme's default entry) = the default one. */
    public EditableFieldLayout getEditableFieldLayout(Long id) {
        if (id == null || id == 0) {
            return getEditableDefaultFieldLayout();
        }
        return fieldLayouts.stream().filter(fieldLayout -> fieldLayout.getId().equals(id)).findFirst().orElse(null);
    }

    public List<EditableFieldLayout> getEditableFieldLayouts() {
        return new ArrayList<>(fieldLayouts);
    }

    public FieldLayout getFieldLayout(Long id) {
        return getEditableFieldLayout(id);
    }

    public FieldLayout getFieldLayout(Issue issue) {
        return getFieldLayout(issue.getProjectObject(), issue.getIssueTypeId());
    }

    /** The configuration of the issue type in the project's scheme (or its default entry); else the default one. */
    public FieldLayout getFieldLayout(Project project, String issueTypeId) {
        FieldLayoutScheme scheme = getSchemeOf(project);
        if (scheme == null) {
            return getEditableDefaultFieldLayout();
        }
        FieldLayoutSchemeEntity entity = scheme.getEntity(issueTypeId);
        if (entity == null) {
            entity = scheme.getEntity(null);
        }
        return getEditableFieldLayout(entity == null ? null : entity.getFieldLayoutId());
    }

    public FieldConfigurationScheme getFieldConfigurationScheme(Long id) {
        return getMutableFieldLayoutScheme(id);
    }

    /** The scheme the project uses; null = the system default. */
    public FieldConfigurationScheme getFieldConfigurationScheme(Project project) {
        return getSchemeOf(project);
    }

    public List<FieldLayoutScheme> getFieldLayoutSchemes() {
        return new ArrayList<>(fieldLayoutSchemes);
    }

    public FieldLayoutScheme getMutableFieldLayoutScheme(Long id) {
        return fieldLayoutSchemes.stream().filter(scheme -> scheme.getId().equals(id)).findFirst().orElse(null);
    }

    private static DelegatorInterface rows() {
        return ComponentAccessor.getComponent(DelegatorInterface.class);
    }

    private FieldLayoutScheme getSchemeOf(Project project) {
        return fieldLayoutSchemes.stream().filter(scheme -> scheme.isUsedBy(project)).findFirst().orElse(null);
    }
}
