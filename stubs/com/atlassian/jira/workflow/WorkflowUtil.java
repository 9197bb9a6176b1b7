// Stand-in for Jira's WorkflowUtil: tells the meta attributes Jira keeps for itself from a user's properties.
package com.atlassian.jira.workflow;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class WorkflowUtil {
    private static final Set<String> RESERVED_KEYS = new HashSet<>(Arrays.asList(JiraWorkflow.DESCRIPTION,
            JiraWorkflow.UPDATE_AUTHOR_KEY, JiraWorkflow.UPDATED_DATE, JiraWorkflow.STATUS_ID, WorkflowActionsBean.FIELD_SCREEN_ID));

    private WorkflowUtil() {
    }

    public static boolean isReservedKey(String key) {
        return RESERVED_KEYS.contains(key);
    }
}
