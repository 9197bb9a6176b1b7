// Stand-in for Jira's FieldScreen: a screen with its tabs.
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tabs live only in memory; addTab takes a built tab, unlike Jira's addTab(String), which creates
 * and stores one.
 */
public class FieldScreen {
    private final Long id;
    private final String name;
    private final String description;
    private final List<FieldScreenTab> tabs = new CopyOnWriteArrayList<>();

    public FieldScreen(Long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public void addTab(FieldScreenTab tab) {
        tabs.add(tab);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<FieldScreenTab> getTabs() {
        return new ArrayList<>(tabs);
    }

    public boolean containsField(String fieldId) {
        return tabs.stream().flatMap(tab -> tab.getFieldScreenLayoutItems().stream())
                .anyMatch(item -> item.getFieldId().equals(fieldId));
    }
}
