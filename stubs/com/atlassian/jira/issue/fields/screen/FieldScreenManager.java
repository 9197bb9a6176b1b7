// Stand-in for Jira's FieldScreenManager: the screens of the stand-in, in memory, each also a "FieldScreen" row (id, name, description).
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
 * Keeps screens in memory, a new one replacing any of the same id, and stores only its id, name
 * and description row; unlike Jira, tabs and their fields are not stored.
 */
public class FieldScreenManager {
    private final List<FieldScreen> fieldScreens = new CopyOnWriteArrayList<>();

    public void addFieldScreen(FieldScreen fieldScreen) {
        fieldScreens.removeIf(known -> known.getId().equals(fieldScreen.getId()));
        fieldScreens.add(fieldScreen);
        ComponentAccessor.getComponent(DelegatorInterface.class).store(new GenericValue("FieldScreen",
                UtilMisc.toMap("id", fieldScreen.getId(), "name", fieldScreen.getName(), "description", fieldScreen.getDescription())));
    }

    public FieldScreen getFieldScreen(Long id) {
        return fieldScreens.stream().filter(screen -> screen.getId().equals(id)).findFirst().orElse(null);
    }

    public Collection<FieldScreen> getFieldScreens() {
        return new ArrayList<>(fieldScreens);
    }

    /** The tabs, on all screens, that hold the field. */
    public Collection<FieldScreenTab> getFieldScreenTabs(String fieldId) {
        List<FieldScreenTab> tabs = new ArrayList<>();
        for (FieldScreen screen : fieldScreens) {
            for (FieldScreenTab tab : screen.getTabs()) {
                if (tab.getFieldScreenLayoutItems().stream().anyMatch(item -> item.getFieldId().equals(fieldId))) {
                    tabs.add(tab);
                }
            }
        }
        return tabs;
    }
}
