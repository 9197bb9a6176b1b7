// Stand-in for the workflow engine's ActionDescriptor: a transition with meta attributes, conditions, validators, functions, results.
package com.opensymphony.workflow.loader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a transition's parts in mutable lists that the getters hand out as they are. writeXML
 * emits the meta attributes, restrict-to, validators, pre-functions, results (conditional first,
 * then unconditional) and post-functions, in that order, passing null for auto and finish when
 * they are false.
 */
public class ActionDescriptor extends AbstractDescriptor {
    private Map<String, String> metaAttributes = new LinkedHashMap<>();
    private final List validators = new ArrayList();
    final List preFunctions = new ArrayList();
    final List postFunctions = new ArrayList();
    final List<ResultDescriptor> conditionalResults = new ArrayList<>();
    private ResultDescriptor unconditionalResult;
    private RestrictionDescriptor restriction;
    private String name;
    String view;
    boolean autoExecute;
    boolean finish;
    boolean common;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getView() {
        return view;
    }

    public Map<String, String> getMetaAttributes() {
        return metaAttributes;
    }

    public void setMetaAttributes(Map<String, String> metaAttributes) {
        this.metaAttributes = metaAttributes;
    }

    /** The conditions of the action (restrict-to), or null when it has none. */
    public RestrictionDescriptor getRestriction() {
        return restriction;
    }

    public void setRestriction(RestrictionDescriptor restriction) {
        this.restriction = restriction;
    }

    /** ValidatorDescriptors, in order. */
    public List getValidators() {
        return validators;
    }

    public ResultDescriptor getUnconditionalResult() {
        return unconditionalResult;
    }

    public void setUnconditionalResult(ResultDescriptor unconditionalResult) {
        this.unconditionalResult = unconditionalResult;
    }

    /** True for an action of the workflow's common-actions, which steps share by id. */
    public boolean isCommon() {
        return common;
    }

    @Override
    void writeXML(XmlOut out) {
        out.open("action", "id", getId(), "name", name, "view", view,
                "auto", autoExecute ? "true" : null, "finish", finish ? "true" : null);
        out.metas(metaAttributes);
        if (restriction != null) {
            restriction.writeXML(out);
        }
        out.list("validators", validators);
        out.list("pre-functions", preFunctions);
        out.open("results");
        for (ResultDescriptor result : conditionalResults) {
            result.writeXML(out);
        }
        if (unconditionalResult != null) {
            unconditionalResult.writeXML(out);
        }
        out.close("results");
        out.list("post-functions", postFunctions);
        out.close("action");
    }
}
