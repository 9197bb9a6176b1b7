// Stand-in for Jira's TransitionData: a transition the workflow editor has made, known by its action id.
package com.atlassian.jira.workflow.edit;

public class TransitionData {
    private final int actionId;

    public TransitionData(int actionId) {
        this.actionId = actionId;
    }

    public int getActionId() {
        return actionId;
    }
}
