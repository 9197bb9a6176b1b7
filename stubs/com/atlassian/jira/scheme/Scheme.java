// Stand-in for Jira's Scheme: the id and name of a scheme (notification, permission or issue security).
package com.atlassian.jira.scheme;

public class Scheme {
    private final Long id;
    private final String name;

    public Scheme(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
