// Stand-in for the workflow engine's WorkflowDescriptor: a whole workflow, read by WorkflowLoader, written back by asXML().
package com.opensymphony.workflow.loader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkflowDescriptor extends AbstractDescriptor {
    private final Map<String, String> metaAttributes = new LinkedHashMap<>();
    private final List<ActionDescriptor> initialActions = new ArrayList<>();
    private final List<ActionDescriptor> globalActions = new ArrayList<>();
    private final Map<Integer, ActionDescriptor> commonActions = new LinkedHashMap<>();
    private final List<StepDescriptor> steps = new ArrayList<>();

    public Map<String, String> getMetaAttributes() {
        return metaAttributes;
    }

    public List<ActionDescriptor> getInitialActions() {
        return initialActions;
    }

    public List<ActionDescriptor> getGlobalActions() {
        return globalActions;
    }

    /** The common actions by id; steps name the ones they share in StepDescriptor.getCommonActions(). */
    public Map<Integer, ActionDescriptor> getCommonActions() {
        return commonActions;
    }

    public List<StepDescriptor> getSteps() {
        return steps;
    }

    public StepDescriptor getStep(int id) {
        return find(steps, id);
    }

    public ActionDescriptor getInitialAction(int id) {
        return find(initialActions, id);
    }

    /** The action with this id: initial, global, common or of a step; null when there is none. */
    public ActionDescriptor getAction(int id) {
        ActionDescriptor action = find(initialActions, id);
        if (action == null) {
            action = find(globalActions, id);
        }
        if (action == null) {
            action = commonActions.get(id);
        }
        for (int i = 0; action == null && i < steps.size(); i++) {
            action = steps.get(i).getAction(id);
        }
        return action;
    }

    /** Removes the action wherever it is: initial, global, common, and from every step. */
    public boolean removeAction(ActionDescriptor action) {
        boolean removed = initialActions.remove(action) | globalActions.remove(action);
        if (commonActions.get(action.getId()) == action) {
            commonActions.remove(action.getId());
            removed = true;
        }
        for (StepDescriptor step : steps) {
            removed |= step.getActions().remove(action);
            if (action.isCommon()) {
                step.getCommonActions().remove(Integer.valueOf(action.getId()));
            }
        }
        return removed;
    }

    @Override
    void writeXML(XmlOut out) {
        out.open("workflow");
        out.metas(metaAttributes);
        out.list("initial-actions", initialActions);
        out.list("global-actions", globalActions);
        out.list("common-actions", new ArrayList<>(commonActions.values()));
        out.open("steps");
        for (StepDescriptor step : steps) {
            step.writeXML(out);
        }
        out.close("steps");
        out.close("workflow");
    }
}
