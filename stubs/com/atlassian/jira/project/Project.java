// Stand-in for Jira's Project: a plain project record.
package com.atlassian.jira.project;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.type.ProjectTypeKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Project {
    private final Long id;
    private final String key;
    private final String name;
    private boolean archived;
    private String leadUserKey;
    private ProjectTypeKey projectTypeKey = new ProjectTypeKey("software");
    private final List<IssueType> issueTypes = new CopyOnWriteArrayList<>();

    public Project(Long id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    /** Input for the start and tests: the key of the project lead (none by default). */
    public void setLeadUserKey(String leadUserKey) {
        this.leadUserKey = leadUserKey;
    }

    /** Input for the start and tests: the project type (default "software"). */
    public void setProjectTypeKey(ProjectTypeKey projectTypeKey) {
        this.projectTypeKey = projectTypeKey;
    }

    /** Input for the start and tests: an issue type used in the project. */
    public void addIssueType(IssueType issueType) {
        issueTypes.add(issueType);
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isArchived() {
        return archived;
    }

    public String getLeadUserKey() {
        return leadUserKey;
    }

    public ProjectTypeKey getProjectTypeKey() {
        return projectTypeKey;
    }

    public Collection<IssueType> getIssueTypes() {
        return new ArrayList<>(issueTypes);
    }
}
