// Stand-in for Jira's FieldScreenTab: a tab of a screen with its fields in order.
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FieldScreenTab {
    private final Long id;
    private final String name;
    private final int position;
    private final List<FieldScreenLayoutItem> fieldScreenLayoutItems = new CopyOnWriteArrayList<>();

    public FieldScreenTab(Long id, String name, int position) {
        this.id = id;
        this.name = name;
        this.position = position;
    }

    /** Puts the field (by id) at the end of the tab. */
    public FieldScreenLayoutItem addFieldScreenLayoutItem(String fieldId) {
        FieldScreenLayoutItem item = new FieldScreenLayoutItem(fieldId, fieldScreenLayoutItems.size());
        fieldScreenLayoutItems.add(item);
        return item;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public List<FieldScreenLayoutItem> getFieldScreenLayoutItems() {
        return new ArrayList<>(fieldScreenLayoutItems);
    }
}
