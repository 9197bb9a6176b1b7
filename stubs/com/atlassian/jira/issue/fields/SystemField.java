// Stand-in for Jira's system fields (summary, priority, due date ...): one field of every issue, by id and
// name, that reads its value from the issue; the start or a test adds them to the FieldManager.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import org.apache.commons.lang.StringEscapeUtils;
import webwork.action.Action;

import java.util.Collection;
import java.util.function.Function;

public class SystemField implements ConfigurableField {
    private final String id;
    private final String name;
    private final Function<Issue, Object> value;

    public SystemField(String id, String name, Function<Issue, Object> value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNameKey() {
        return name;
    }

    @Override
    public String getViewHtml(FieldLayoutItem fieldLayoutItem, Action action, Issue issue) {
        Object fieldValue = value.apply(issue);
        return fieldValue == null ? "" : StringEscapeUtils.escapeHtml(fieldValue.toString());
    }

    @Override
    public boolean hasValue(Issue issue) {
        Object fieldValue = value.apply(issue);
        return fieldValue != null && !(fieldValue instanceof Collection && ((Collection<?>) fieldValue).isEmpty());
    }

    @Override
    public int compareTo(Object other) {
        return other instanceof Field ? String.valueOf(name).compareTo(String.valueOf(((Field) other).getName())) : -1;
    }

    @Override
    public String toString() {
        return name;
    }
}
