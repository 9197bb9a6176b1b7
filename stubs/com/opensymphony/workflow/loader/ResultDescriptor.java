// Stand-in for the workflow engine's ResultDescriptor: where an action leads (step, status) and what runs then.
package com.opensymphony.workflow.loader;

import java.util.ArrayList;
import java.util.List;

/** A conditional result (element "result") has conditions; the unconditional one has none. */
public class ResultDescriptor extends AbstractDescriptor {
    final List validators = new ArrayList();
    final List preFunctions = new ArrayList();
    private final List postFunctions = new ArrayList();
    final List conditions = new ArrayList();
    String conditionsType;
    String oldStatus;
    String status;
    String owner;
    int step;

    /** The id of the step the action leads to; -1 stays in the current step. */
    public int getStep() {
        return step;
    }

    public String getOldStatus() {
        return oldStatus;
    }

    public String getStatus() {
        return status;
    }

    /** FunctionDescriptors run after the transition, in order. */
    public List getPostFunctions() {
        return postFunctions;
    }

    @Override
    void writeXML(XmlOut out) {
        boolean conditional = !conditions.isEmpty();
        String tag = conditional ? "result" : "unconditional-result";
        Object[] attrs = {"id", hasId() ? getId() : null, "old-status", oldStatus, "status", status, "step", step, "owner", owner};
        if (!conditional && validators.isEmpty() && preFunctions.isEmpty() && postFunctions.isEmpty()) {
            out.empty(tag, attrs);
            return;
        }
        out.open(tag, attrs);
        if (conditional) {
            out.open("conditions", "type", conditionsType);
            for (Object condition : conditions) {
                ((AbstractDescriptor) condition).writeXML(out);
            }
            out.close("conditions");
        }
        out.list("validators", validators);
        out.list("pre-functions", preFunctions);
        out.list("post-functions", postFunctions);
        out.close(tag);
    }
}
