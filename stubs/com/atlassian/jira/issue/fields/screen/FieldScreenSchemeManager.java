// Stand-in for Jira's FieldScreenSchemeManager: the screen schemes of the stand-in, in memory.
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FieldScreenSchemeManager {
    private final List<FieldScreenScheme> fieldScreenSchemes = new CopyOnWriteArrayList<>();

    public void addFieldScreenScheme(FieldScreenScheme fieldScreenScheme) {
        fieldScreenSchemes.removeIf(known -> known.getId().equals(fieldScreenScheme.getId()));
        fieldScreenSchemes.add(fieldScreenScheme);
    }

    public FieldScreenScheme getFieldScreenScheme(Long id) {
        return fieldScreenSchemes.stream().filter(scheme -> scheme.getId().equals(id)).findFirst().orElse(null);
    }

    public Collection<FieldScreenScheme> getFieldScreenSchemes() {
        return new ArrayList<>(fieldScreenSchemes);
    }

    public void removeFieldScreenScheme(FieldScreenScheme fieldScreenScheme) {
        fieldScreenSchemes.removeIf(known -> known.getId().equals(fieldScreenScheme.getId()));
    }
}
