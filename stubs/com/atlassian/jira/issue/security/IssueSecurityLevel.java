// Stand-in for Jira's IssueSecurityLevel: a plain security level record of an issue security scheme.
package com.atlassian.jira.issue.security;

public class IssueSecurityLevel {
    private final Long id;
    private final String name;
    private final String description;
    private final Long schemeId;

    public IssueSecurityLevel(Long id, String name, String description, Long schemeId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.schemeId = schemeId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Long getSchemeId() {
        return schemeId;
    }
}
