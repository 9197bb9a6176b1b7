// Stand-in for Jira's OrderableField: a field that can sit on a screen and hold a value of an issue.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import webwork.action.Action;

public interface OrderableField extends Field {
    String getViewHtml(FieldLayoutItem fieldLayoutItem, Action action, Issue issue);

    boolean hasValue(Issue issue);
}
