// Stand-in for Jira's FieldManager: the system fields (Jira's usual ones whose values the stand-in's issue holds, from
// the start, and those put in with addField) and the custom fields of the CustomFieldManager, by id.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class FieldManager {
    private final List<Field> systemFields = new CopyOnWriteArrayList<>();

    /**
     * Only these system fields, plus any put in with addField, are known here, unlike Jira, which
     * also has status, project, created, updated and others.
     */
    public FieldManager() {
        addField(new SystemField("summary", "Summary", Issue::getSummary));
        addField(new SystemField("issuetype", "Issue Type", Issue::getIssueType));
        addField(new SystemField("priority", "Priority", Issue::getPriority));
        addField(new SystemField("resolution", "Resolution", Issue::getResolution));
        addField(new DescriptionSystemField());
        addField(new EnvironmentSystemField());
        addField(new AssigneeSystemField());
        addField(new ReporterSystemField());
        addField(new SystemField("duedate", "Due Date", Issue::getDueDate));
        addField(new SystemField("versions", "Affects Version/s", Issue::getAffectedVersions));
        addField(new SystemField("fixVersions", "Fix Version/s", Issue::getFixVersions));
        addField(new SystemField("components", "Component/s", Issue::getComponents));
        addField(new SystemField("labels", "Labels", Issue::getLabels));
        addField(new SystemField("security", "Security Level", Issue::getSecurityLevelId));
    }

    /** Adds a system field (a custom field comes from the CustomFieldManager). */
    public void addField(Field field) {
        systemFields.removeIf(known -> known.getId().equals(field.getId()));
        systemFields.add(field);
    }

    public Field getField(String id) {
        if (isCustomFieldId(id)) {
            return getCustomField(id);
        }
        return systemFields.stream().filter(field -> field.getId().equals(id)).findFirst().orElse(null);
    }

    public CustomField getCustomField(String id) {
        return customFieldManager().getCustomFieldObject(id);
    }

    public boolean isCustomField(Field field) {
        return field instanceof CustomField;
    }

    public boolean isCustomFieldId(String id) {
        return id != null && id.startsWith("customfield_");
    }

    public Set<OrderableField> getOrderableFields() {
        Set<OrderableField> fields = new LinkedHashSet<>();
        for (Field field : systemFields) {
            if (field instanceof OrderableField) {
                fields.add((OrderableField) field);
            }
        }
        fields.addAll(customFieldManager().getCustomFieldObjects());
        return fields;
    }

    /**
     * Every system and custom field is returned here, with no check of what the current user may
     * see, unlike Jira.
     */
    public Set<Field> getAllAvailableNavigableFields() throws FieldException {
        Set<Field> fields = new LinkedHashSet<>(systemFields);
        fields.addAll(customFieldManager().getCustomFieldObjects());
        return fields;
    }

    private static CustomFieldManager customFieldManager() {
        return ComponentAccessor.getComponent(CustomFieldManager.class);
    }
}
