// Stand-in for Jira's ChangeHistoryManager: the change histories of the issues, in memory, oldest first.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class ChangeHistoryManager {
    private final List<ChangeHistory> histories = new CopyOnWriteArrayList<>();

    /** Puts a change history in (IssueManager.updateIssue, the start and tests). */
    public void addChangeHistory(ChangeHistory changeHistory) {
        histories.add(changeHistory);
    }

    public List<ChangeHistory> getChangeHistoriesForUser(Issue issue, ApplicationUser user) {
        return histories.stream().filter(history -> history.issueId.equals(issue.getId()))
                .sorted(Comparator.comparing(ChangeHistory::getTimePerformed)).collect(Collectors.toList());
    }

    /** The items that changed this field of the issue, oldest first. */
    public List<ChangeItemBean> getChangeItemsForField(Issue issue, String field) {
        List<ChangeItemBean> items = new ArrayList<>();
        for (ChangeHistory history : getChangeHistoriesForUser(issue, null)) {
            for (ChangeItemBean item : history.changeItems) {
                if (item.getField().equals(field)) {
                    items.add(item);
                }
            }
        }
        return items;
    }
}
