// Stand-in for Jira's WorkflowActionsBean: the screen of a transition, from its "jira.fieldscreen.id" meta attribute.
package com.atlassian.jira.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.opensymphony.workflow.loader.ActionDescriptor;

public class WorkflowActionsBean {
    static final String FIELD_SCREEN_ID = "jira.fieldscreen.id";

    /** The transition's screen, or null when it has none. */
    public FieldScreen getFieldScreenForView(ActionDescriptor actionDescriptor) {
        String screenId = actionDescriptor.getMetaAttributes().get(FIELD_SCREEN_ID);
        if (screenId == null || screenId.trim().isEmpty()) {
            return null;
        }
        try {
            return ComponentAccessor.getComponent(FieldScreenManager.class).getFieldScreen(Long.valueOf(screenId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
