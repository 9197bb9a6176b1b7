// Stand-in for Jira's FieldScreenSchemeManager: the screen schemes of the stand-in, in memory, each also a
// "FieldScreenScheme" row (id, name, description).
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.component.ComponentAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

/**
 * Keeps schemes in memory, a new one replacing any of the same id, and stores or deletes only the
 * id, name and description row; unlike Jira, the scheme's screen items are not stored.
 */
public class FieldScreenSchemeManager {
    private final List<FieldScreenScheme> fieldScreenSchemes = new CopyOnWriteArrayList<>();

    public void addFieldScreenScheme(FieldScreenScheme fieldScreenScheme) {
        fieldScreenSchemes.removeIf(known -> known.getId().equals(fieldScreenScheme.getId()));
        fieldScreenSchemes.add(fieldScreenScheme);
        ComponentAccessor.getComponent(DelegatorInterface.class).store(new GenericValue("FieldScreenScheme", UtilMisc.toMap(
                "id", fieldScreenScheme.getId(), "name", fieldScreenScheme.getName(), "description", fieldScreenScheme.getDescription())));
    }

    public FieldScreenScheme getFieldScreenScheme(Long id) {
        return fieldScreenSchemes.stream().filter(scheme -> scheme.getId().equals(id)).findFirst().orElse(null);
    }

    public Collection<FieldScreenScheme> getFieldScreenSchemes() {
        return new ArrayList<>(fieldScreenSchemes);
    }

    public void removeFieldScreenScheme(FieldScreenScheme fieldScreenScheme) {
        fieldScreenSchemes.removeIf(known -> known.getId().equals(fieldScreenScheme.getId()));
        ComponentAccessor.getComponent(DelegatorInterface.class).removeByAnd("FieldScreenScheme", UtilMisc.toMap("id", fieldScreenScheme.getId()));
    }
}
