/*
 * One row of the transitions tab: a status change of an issue, with the time the issue spent in
 * the old status before it. TransitionsHelperTabPanel builds the rows from the change history,
 * plus a synthetic create row that has no change history and no old status, and fills in the
 * workflow name, transition name and transition id afterwards, so those start as null.
 * populateVelocityParams hands the object itself to the template as "action", so the template
 * reaches every public getter by name. The constructor takes the panel's shared collaborators;
 * the row keeps only what its getters answer from.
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

public class TransitionsHelperIssueAction extends AbstractIssueAction {

    protected final IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor;
    protected Issue issue;
    /**
     * Null for the synthetic create row.
     */
    private final ChangeHistory changeHistory;
    private final Long timeInStatus;
    private final Status oldStatus;
    private final Status newStatus;
    private String workflowName;
    private String transitionName;
    private String transitionId;

    public TransitionsHelperIssueAction(ToolsHelper toolsHelper, TextHelper textHelper, IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor,
                                        ResourceBundle resourceBundle, Issue issue, AvatarService avatarService, DateTimeFormatter dateTimeFormatter,
                                        ChangeHistory changeHistory, Long timeInStatus, Status oldStatus, Status newStatus, String oldStatusString,
                                        String newStatusString, String oldString, String newString) {
        super(issueTabPanelModuleDescriptor);
        this.issueTabPanelModuleDescriptor = issueTabPanelModuleDescriptor;
        this.issue = issue;
        this.changeHistory = changeHistory;
        this.timeInStatus = timeInStatus;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
    }

    @Override
    public Date getTimePerformed() {
        // The create row has no change history; it happened when the issue was created.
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

    public String getAuthorDisplayName() {
        // Null for the create row, whose author no change history records.
        if (changeHistory == null) {
            return null;
        }
        return changeHistory.getAuthorDisplayName();
    }
}
