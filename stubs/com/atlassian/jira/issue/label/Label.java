// Stand-in for Jira's Label: one label on an issue, in the labels field (custom field id null) or in a labels custom field.
package com.atlassian.jira.issue.label;

public class Label {
    private final Long id;
    final Long issueId;
    final Long customFieldId;
    private final String label;

    public Label(Long id, Long issueId, Long customFieldId, String label) {
        this.id = id;
        this.issueId = issueId;
        this.customFieldId = customFieldId;
        this.label = label;
    }

    public Long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
