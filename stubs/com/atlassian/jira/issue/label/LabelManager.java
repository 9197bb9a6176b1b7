// Stand-in for Jira's LabelManager: the stored labels of the issues, in memory.
package com.atlassian.jira.issue.label;

import com.atlassian.jira.user.ApplicationUser;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class LabelManager {
    private final AtomicLong ids = new AtomicLong(10000);
    private final List<Label> labels = new CopyOnWriteArrayList<>();

    /** Puts a label in (the start and tests); customFieldId null means the issue's labels field. */
    public Label addLabel(Long issueId, Long customFieldId, String label) {
        Label added = new Label(ids.incrementAndGet(), issueId, customFieldId, label);
        labels.add(added);
        return added;
    }

    /** Adds a label to the issue's labels field. */
    public Label addLabel(ApplicationUser user, Long issueId, String label, boolean sendNotification) {
        return addLabel(issueId, null, label);
    }

    /** The labels of the issue's labels field. */
    public Set<Label> getLabels(Long issueId) {
        return getLabels(issueId, null);
    }

    /** The labels of the issue in the custom field with this id. */
    public Set<Label> getLabels(Long issueId, Long customFieldId) {
        return labels.stream().filter(label -> Objects.equals(label.issueId, issueId) && Objects.equals(label.customFieldId, customFieldId))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
