// Stand-in for Jira's WorkflowDescriptorInfo: the text shown for a condition, validator or function of a transition.
package com.atlassian.jira.web.bean;

public class WorkflowDescriptorInfo {
    private final String description;

    public WorkflowDescriptorInfo(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
