// Stand-in for the workflow engine's StepDescriptor: a step (Jira status), its meta attributes and the actions leaving it.
package com.opensymphony.workflow.loader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StepDescriptor extends AbstractDescriptor {
    private final Map<String, String> metaAttributes = new LinkedHashMap<>();
    private final List<ActionDescriptor> actions = new ArrayList<>();
    private final List<Integer> commonActions = new ArrayList<>();
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getMetaAttributes() {
        return metaAttributes;
    }

    /** All actions leaving this step, common ones included. */
    public List<ActionDescriptor> getActions() {
        return actions;
    }

    /** The ids of the common actions this step shares. */
    public List<Integer> getCommonActions() {
        return commonActions;
    }

    /** The action of this step with this id, or null. */
    public ActionDescriptor getAction(int id) {
        return find(actions, id);
    }

    @Override
    void writeXML(XmlOut out) {
        out.open("step", "id", getId(), "name", name);
        out.metas(metaAttributes);
        if (!actions.isEmpty()) {
            out.open("actions");
            for (ActionDescriptor action : actions) {
                if (action.isCommon() && commonActions.contains(action.getId())) {
                    out.empty("common-action", "id", action.getId());
                } else {
                    action.writeXML(out);
                }
            }
            out.close("actions");
        }
        out.close("step");
    }
}
