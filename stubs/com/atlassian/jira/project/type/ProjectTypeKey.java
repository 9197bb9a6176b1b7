// Stand-in for Jira's ProjectTypeKey: the key of a project type, e.g. "software" or "service_desk".
package com.atlassian.jira.project.type;

public class ProjectTypeKey {
    private final String key;

    public ProjectTypeKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
