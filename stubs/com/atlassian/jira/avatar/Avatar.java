// Stand-in for Jira's Avatar: an avatar image known by its id.
package com.atlassian.jira.avatar;

public class Avatar {
    private final Long id;

    public Avatar(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
