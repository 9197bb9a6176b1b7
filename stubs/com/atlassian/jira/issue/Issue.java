// Stand-in for Jira's Issue: a plain issue record; MutableIssue adds the setters.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Issue {
    final Long id;
    final String key;
    final Project project;
    final IssueType issueType;
    final Status status;
    Timestamp created = new Timestamp(System.currentTimeMillis());
    Long parentId;
    Long workflowId;
    String summary;
    String description;
    String environment;
    ApplicationUser assignee;
    ApplicationUser reporter;
    Priority priority;
    Resolution resolution;
    Timestamp dueDate;
    Timestamp resolutionDate;
    Long securityLevelId;
    Long timeSpent;
    Long originalEstimate;
    Long estimate;
    Long watches;
    Collection<ProjectComponent> components = new ArrayList<>();
    Collection<Version> fixVersions = new ArrayList<>();
    Collection<Version> affectedVersions = new ArrayList<>();
    /** Null until set on the issue: the labels stored in the LabelManager count. */
    Set<Label> labels;
    /** Custom field values by custom field id. */
    final Map<String, Object> customFieldValues = new HashMap<>();

    Issue(Long id, String key, Project project, IssueType issueType, Status status) {
        this.id = id;
        this.key = key;
        this.project = project;
        this.issueType = issueType;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Project getProjectObject() {
        return project;
    }

    public Long getProjectId() {
        return project == null ? null : project.getId();
    }

    public IssueType getIssueType() {
        return issueType;
    }

    public String getIssueTypeId() {
        return issueType == null ? null : issueType.getId();
    }

    public Status getStatus() {
        return status;
    }

    public String getStatusId() {
        return status == null ? null : status.getId();
    }

    public Timestamp getCreated() {
        return created;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    /**
     * Always false in this stub, unlike Jira, where an issue that has been archived reports true.
     */
    public boolean isArchived() {
        return false;
    }

    public boolean isSubTask() {
        return parentId != null;
    }

    public Long getParentId() {
        return parentId;
    }

    public Issue getParentObject() {
        return parentId == null ? null : ComponentAccessor.getComponent(IssueManager.class).getIssueObject(parentId);
    }

    public Collection<Issue> getSubTaskObjects() {
        return ComponentAccessor.getComponent(IssueManager.class).getSubTasks(id);
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getEnvironment() {
        return environment;
    }

    public ApplicationUser getAssignee() {
        return assignee;
    }

    public ApplicationUser getReporter() {
        return reporter;
    }

    public Priority getPriority() {
        return priority;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public String getResolutionId() {
        return resolution == null ? null : resolution.getId();
    }

    public Timestamp getDueDate() {
        return dueDate;
    }

    public Timestamp getResolutionDate() {
        return resolutionDate;
    }

    public Long getSecurityLevelId() {
        return securityLevelId;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    public Long getOriginalEstimate() {
        return originalEstimate;
    }

    public Long getEstimate() {
        return estimate;
    }

    public Long getWatches() {
        return watches;
    }

    public Collection<ProjectComponent> getComponents() {
        return components;
    }

    public Collection<Version> getFixVersions() {
        return fixVersions;
    }

    public Collection<Version> getAffectedVersions() {
        return affectedVersions;
    }

    public Set<Label> getLabels() {
        return labels != null ? labels : ComponentAccessor.getComponent(LabelManager.class).getLabels(id);
    }

    public Object getCustomFieldValue(CustomField customField) {
        return customField == null ? null : customFieldValues.get(customField.getId());
    }

    @Override
    public String toString() {
        return key;
    }
}
