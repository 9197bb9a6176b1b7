// Stand-in for Jira's FieldScreenScheme: a screen scheme, the screens of the issue operations.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.operation.ScreenableIssueOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FieldScreenScheme {
    private final Long id;
    private final String name;
    private final String description;
    private final List<FieldScreenSchemeItem> items = new CopyOnWriteArrayList<>();

    public FieldScreenScheme(Long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /** Sets the screen of the item's operation (replacing the one before). */
    public void addFieldScreenSchemeItem(FieldScreenSchemeItem item) {
        removeFieldScreenSchemeItem(item.getIssueOperation());
        items.add(item);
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

    public Collection<FieldScreenSchemeItem> getFieldScreenSchemeItems() {
        return new ArrayList<>(items);
    }

    /** The screen set for exactly this operation (null = the default entry), or null. */
    public FieldScreen getFieldScreen(ScreenableIssueOperation issueOperation) {
        return items.stream().filter(item -> sameOperation(item.getIssueOperation(), issueOperation)).findFirst()
                .map(FieldScreenSchemeItem::getFieldScreen).orElse(null);
    }

    public void removeFieldScreenSchemeItem(ScreenableIssueOperation issueOperation) {
        items.removeIf(item -> sameOperation(item.getIssueOperation(), issueOperation));
    }

    /** Deletes this scheme from the FieldScreenSchemeManager. */
    public void remove() {
        ComponentAccessor.getComponent(FieldScreenSchemeManager.class).removeFieldScreenScheme(this);
    }

    private static boolean sameOperation(ScreenableIssueOperation one, ScreenableIssueOperation other) {
        return one == null ? other == null : other != null && one.getId().equals(other.getId());
    }
}
