// Stand-in for Jira's IssueManager: the issues of the stand-in, in memory by id and key; updateIssue saves the changes as a change history.
package com.atlassian.jira.issue;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

import org.ofbiz.core.entity.GenericEntityException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class IssueManager {
    private final List<MutableIssue> issues = new CopyOnWriteArrayList<>();

    /** Puts an issue in (the start and tests); an issue with the same id is replaced. */
    public void addIssue(MutableIssue issue) {
        issues.removeIf(existing -> existing.getId().equals(issue.getId()));
        issues.add(issue);
    }

    public MutableIssue getIssueObject(Long id) {
        return issues.stream().filter(issue -> issue.getId().equals(id)).findFirst().orElse(null);
    }

    public MutableIssue getIssueObject(String key) {
        return issues.stream().filter(issue -> issue.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    /** Every issue, in the order they were put in. */
    public List<Issue> getIssueObjects() {
        return new ArrayList<>(issues);
    }

    public Collection<Long> getIssueIdsForProject(Long projectId) throws GenericEntityException {
        return issues.stream().filter(issue -> projectId.equals(issue.getProjectId())).map(Issue::getId).collect(Collectors.toList());
    }

    public List<Issue> getIssueObjects(Collection<Long> ids) {
        return issues.stream().filter(issue -> ids.contains(issue.getId())).collect(Collectors.toList());
    }

    List<Issue> getSubTasks(Long parentId) {
        return issues.stream().filter(issue -> parentId != null && parentId.equals(issue.getParentId())).collect(Collectors.toList());
    }

    /** Saves the issue: its pending changes become one change history (author: the user), then the pending list is emptied. */
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
        List<ChangeItemBean> items = new ArrayList<>();
        for (Map.Entry<String, ModifiedValue> change : issue.getModifiedFields().entrySet()) {
            String field = change.getKey();
            items.add(new ChangeItemBean(field.startsWith("customfield_") ? "custom" : "jira", field,
                    null, text(change.getValue().getOldValue()), null, text(change.getValue().getNewValue())));
        }
        if (!items.isEmpty()) {
            ComponentAccessor.getComponent(ChangeHistoryManager.class).addChangeHistory(
                    new ChangeHistory(issue.getId(), user, new Timestamp(System.currentTimeMillis()), items));
        }
        issue.getModifiedFields().clear();
        addIssue(issue);
        return issue;
    }

    /** Takes the issue out and publishes its issue event (the option's type, e.g. deleted) to the host's listeners. */
    public void deleteIssue(ApplicationUser user, Issue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
        issues.removeIf(existing -> existing.getId().equals(issue.getId()));
        ComponentAccessor.getComponent(EventPublisher.class).publish(new IssueEvent(issue, user, eventDispatchOption.getEventTypeId()));
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
