// Stand-in for Jira's MutableIssue: an issue whose setters note each change (old and new value by field id) until IssueManager.updateIssue saves it.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Jira, where MutableIssue and Issue are both interfaces, this stub is a class that extends
 * the Issue class, so it can be built directly from an id, key, project, issue type and status.
 */
public class MutableIssue extends Issue {
    private final Map<String, ModifiedValue> modifiedFields = new HashMap<>();

    public MutableIssue(Long id, String key, Project project, IssueType issueType, Status status) {
        super(id, key, project, issueType, status);
    }

    /** Input for the start and tests: when the issue was created (default: when it was made). */
    public void setCreated(Timestamp created) {
        this.created = created;
    }

    /** Input for the start and tests: makes this issue a sub-task of the issue with this id. */
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /** Input for the start and tests: the id of the issue's workflow entry. */
    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    /** The changes not saved yet, by field id (custom fields by their id); the map itself, so removing an entry drops the change. */
    public Map<String, ModifiedValue> getModifiedFields() {
        return modifiedFields;
    }

    private void modified(String fieldId, Object oldValue, Object newValue) {
        ModifiedValue earlier = modifiedFields.get(fieldId);
        modifiedFields.put(fieldId, new ModifiedValue(earlier != null ? earlier.getOldValue() : oldValue, newValue));
    }

    public void setSummary(String summary) {
        modified("summary", this.summary, summary);
        this.summary = summary;
    }

    public void setDescription(String description) {
        modified("description", this.description, description);
        this.description = description;
    }

    public void setEnvironment(String environment) {
        modified("environment", this.environment, environment);
        this.environment = environment;
    }

    public void setAssignee(ApplicationUser assignee) {
        modified("assignee", this.assignee, assignee);
        this.assignee = assignee;
    }

    public void setReporter(ApplicationUser reporter) {
        modified("reporter", this.reporter, reporter);
        this.reporter = reporter;
    }

    public void setPriority(Priority priority) {
        modified("priority", this.priority, priority);
        this.priority = priority;
    }

    public void setResolution(Resolution resolution) {
        modified("resolution", this.resolution, resolution);
        this.resolution = resolution;
    }

    public void setDueDate(Timestamp dueDate) {
        modified("duedate", this.dueDate, dueDate);
        this.dueDate = dueDate;
    }

    public void setResolutionDate(Timestamp resolutionDate) {
        modified("resolutiondate", this.resolutionDate, resolutionDate);
        this.resolutionDate = resolutionDate;
    }

    public void setSecurityLevelId(Long securityLevelId) {
        modified("security", this.securityLevelId, securityLevelId);
        this.securityLevelId = securityLevelId;
    }

    public void setTimeSpent(Long timeSpent) {
        modified("timespent", this.timeSpent, timeSpent);
        this.timeSpent = timeSpent;
    }

    public void setOriginalEstimate(Long originalEstimate) {
        modified("timeoriginalestimate", this.originalEstimate, originalEstimate);
        this.originalEstimate = originalEstimate;
    }

    public void setEstimate(Long estimate) {
        modified("timeestimate", this.estimate, estimate);
        this.estimate = estimate;
    }

    public void setWatches(Long watches) {
        modified("watches", this.watches, watches);
        this.watches = watches;
    }

    public void setComponent(Collection<ProjectComponent> components) {
        modified("components", this.components, components);
        this.components = components == null ? new ArrayList<>() : components;
    }

    public void setFixVersions(Collection<Version> fixVersions) {
        modified("fixVersions", this.fixVersions, fixVersions);
        this.fixVersions = fixVersions == null ? new ArrayList<>() : fixVersions;
    }

    public void setAffectedVersions(Collection<Version> affectedVersions) {
        modified("versions", this.affectedVersions, affectedVersions);
        this.affectedVersions = affectedVersions == null ? new ArrayList<>() : affectedVersions;
    }

    public void setLabels(Set<Label> labels) {
        modified("labels", getLabels(), labels);
        this.labels = labels == null ? new HashSet<>() : labels;
    }

    public void setCustomFieldValue(CustomField customField, Object value) {
        modified(customField.getId(), customFieldValues.get(customField.getId()), value);
        customFieldValues.put(customField.getId(), value);
    }
}
