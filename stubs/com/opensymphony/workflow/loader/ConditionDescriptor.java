// Stand-in for the workflow engine's ConditionDescriptor: a condition of a transition, with its arguments.
package com.opensymphony.workflow.loader;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConditionDescriptor extends AbstractDescriptor {
    private final Map<String, Object> args = new LinkedHashMap<>();

    public Map<String, Object> getArgs() {
        return args;
    }
}
