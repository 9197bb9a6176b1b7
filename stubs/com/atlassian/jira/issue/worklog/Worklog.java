// Stand-in for Jira's Worklog: a work log entry of an issue and its author.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.user.ApplicationUser;

public class Worklog {
    private final Long id;
    private final ApplicationUser author;

    public Worklog(Long id, ApplicationUser author) {
        this.id = id;
        this.author = author;
    }

    public Long getId() {
        return id;
    }

    public ApplicationUser getAuthorObject() {
        return author;
    }
}
