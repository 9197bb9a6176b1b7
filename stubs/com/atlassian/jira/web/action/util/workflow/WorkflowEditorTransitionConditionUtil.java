// Stand-in for Jira's WorkflowEditorTransitionConditionUtil: removes a condition of a transition, found by its
// position path ("2.1": the first entry of the second entry of the top block, counted from 1). A block left empty
// goes too; with no condition left the transition has no restriction.
package com.atlassian.jira.web.action.util.workflow;

import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;

import java.util.List;

public class WorkflowEditorTransitionConditionUtil {
    public void deleteCondition(ActionDescriptor actionDescriptor, String count) {
        RestrictionDescriptor restriction = actionDescriptor.getRestriction();
        if (restriction == null || restriction.getConditionsDescriptor() == null || count == null || count.trim().isEmpty()) {
            return;
        }
        String[] path = count.trim().split("\\.");
        if (delete(restriction.getConditionsDescriptor(), path, 0) && restriction.getConditionsDescriptor().getConditions().isEmpty()) {
            actionDescriptor.setRestriction(null);
        }
    }

    private boolean delete(ConditionsDescriptor block, String[] path, int depth) {
        List conditions = block.getConditions();
        int index = Integer.parseInt(path[depth]) - 1;
        if (index < 0 || index >= conditions.size()) {
            return false;
        }
        if (depth == path.length - 1) {
            conditions.remove(index);
            return true;
        }
        Object entry = conditions.get(index);
        if (!(entry instanceof ConditionsDescriptor) || !delete((ConditionsDescriptor) entry, path, depth + 1)) {
            return false;
        }
        if (((ConditionsDescriptor) entry).getConditions().isEmpty()) {
            conditions.remove(index);
        }
        return true;
    }
}
