// Stand-in for Jira's Comment: a comment of an issue and its author.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.user.ApplicationUser;

public class Comment {
    private final Long id;
    private final ApplicationUser author;

    public Comment(Long id, ApplicationUser author) {
        this.id = id;
        this.author = author;
    }

    public Long getId() {
        return id;
    }

    public ApplicationUser getAuthorApplicationUser() {
        return author;
    }
}
