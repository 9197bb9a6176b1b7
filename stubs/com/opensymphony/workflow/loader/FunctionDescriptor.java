// Stand-in for the workflow engine's FunctionDescriptor: a function of a transition, with its arguments.
package com.opensymphony.workflow.loader;

import java.util.LinkedHashMap;
import java.util.Map;

public class FunctionDescriptor extends AbstractDescriptor {
    private final Map<String, Object> args = new LinkedHashMap<>();

    public Map<String, Object> getArgs() {
        return args;
    }
}
