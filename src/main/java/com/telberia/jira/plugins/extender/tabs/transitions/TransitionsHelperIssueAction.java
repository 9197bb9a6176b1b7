/*
 * Holds one row of an issue's transitions tab for the tab's Velocity view, which gets the row as
 * "action". The constructor keeps the issue, the change history entry, the time in the old status
 * and both statuses. The tab fills in the workflow name, transition name and transition id later
 * through the setters. The row's time is the change's time, or the issue's creation date when
 * there is no change history.
 */
package com.telberia.jira.plugins.extender.tabs.transitions;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * One row of the transitions tab: a status change of the issue (or the create row, which has no change history and no
 * old status) with the time spent in the old status. The tab fills in the workflow and transition afterwards.
 */
public class TransitionsHelperIssueAction extends AbstractIssueAction {

    private final Issue issue;
    private final ChangeHistory changeHistory;
    /**
     * Boxed, so a caller can pass null; the view reads it through getTimeInStatus.
     */
    private final Long timeInStatus;
    private final Status oldStatus;
    private final Status newStatus;
    /**
     * Unlike the final fields above, these three stay null until the tab calls their setters after
     * it builds the row.
     */
    private String workflowName;
    private String transitionName;
    private String transitionId;

    public TransitionsHelperIssueAction(ToolsHelper toolsHelper, TextHelper textHelper, IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor,
                                        ResourceBundle resourceBundle, Issue issue, AvatarService avatarService, DateTimeFormatter dateTimeFormatter,
                                        ChangeHistory changeHistory, Long timeInStatus, Status oldStatus, Status newStatus, String oldStatusString,
                                        String newStatusString, String oldString, String newString) {
        super(issueTabPanelModuleDescriptor);
        this.issue = issue;
        this.changeHistory = changeHistory;
        this.timeInStatus = timeInStatus;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }

    @Override
    public Date getTimePerformed() {
        // A null change history marks the create row, so its time is the issue's creation date
        // instead.
        if (changeHistory == null) {
            return issue.getCreated();
        }
        return changeHistory.getTimePerformed();
    }

    @Override
    protected void populateVelocityParams(Map params) {
        params.put("action", this);
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getTransitionName() {
        return transitionName;
    }

    public void setTransitionName(String transitionName) {
        this.transitionName = transitionName;
    }

    public String getTransitionId() {
        return transitionId;
    }

    public void setTransitionId(String transitionId) {
        this.transitionId = transitionId;
    }

    public Status getOldStatus() {
        return oldStatus;
    }

    public Status getNewStatus() {
        return newStatus;
    }

    public Long getTimeInStatus() {
        return timeInStatus;
    }

    /**
     * The create row has no change author, so this returns null for it, and the view has to handle
     * that.
     */
    public String getAuthorDisplayName() {
        if (changeHistory == null) {
            return null;
        }
        return changeHistory.getAuthorDisplayName();
    }
}
