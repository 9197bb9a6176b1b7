// Stand-in for Jira's ChangeHistory: one saved change of an issue (who, when, which fields).
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

public class ChangeHistory {
    final Long issueId;
    private final ApplicationUser author;
    private final Timestamp timePerformed;
    final List<ChangeItemBean> changeItems;

    public ChangeHistory(Long issueId, ApplicationUser author, Timestamp timePerformed, List<ChangeItemBean> changeItems) {
        this.issueId = issueId;
        this.author = author;
        this.timePerformed = timePerformed;
        this.changeItems = new ArrayList<>(changeItems);
    }

    public String getAuthorDisplayName() {
        return author == null ? null : author.getDisplayName();
    }

    public Timestamp getTimePerformed() {
        return timePerformed;
    }

    /** The changed fields as ChangeItem rows: fieldtype, field, oldvalue, oldstring, newvalue, newstring. */
    public List<GenericValue> getChangeItems() {
        // The rows built here have no id or group column, unlike Jira's ChangeItem rows, which
        // also carry their own id and the id of their change group.
        List<GenericValue> rows = new ArrayList<>();
        for (ChangeItemBean item : changeItems) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("fieldtype", item.getFieldType());
            fields.put("field", item.getField());
            fields.put("oldvalue", item.getFrom());
            fields.put("oldstring", item.getFromString());
            fields.put("newvalue", item.getTo());
            fields.put("newstring", item.getToString());
            rows.add(new GenericValue("ChangeItem", fields));
        }
        return rows;
    }
}
