// Stand-in for Jira's RecordRequest: an audit record as it is built and stored.
package com.atlassian.jira.auditing;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;
import java.util.List;

/**
 * Stores category, author, address, affected object and changed values, but reads back only
 * summary and description; the with and for methods change this object and return it.
 */
public class RecordRequest {
    private final AuditingCategory category;
    private final String summary;
    private final String eventSource;
    private final ApplicationUser author;
    private final String remoteAddress;
    private String description;
    private Object affectedObject;
    private List<ChangedValue> changedValues;

    public RecordRequest(AuditingCategory category, String summary, String eventSource, ApplicationUser author, String remoteAddress) {
        this.category = category;
        this.summary = summary;
        this.eventSource = eventSource;
        this.author = author;
        this.remoteAddress = remoteAddress;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public RecordRequest withDescription(String description) {
        this.description = description;
        return this;
    }

    public RecordRequest forObject(Object affectedObject) {
        this.affectedObject = affectedObject;
        return this;
    }

    public RecordRequest withChangedValues(ChangedValue... changedValues) {
        this.changedValues = Arrays.asList(changedValues);
        return this;
    }
}
