// Stand-in for the workflow engine's ConditionDescriptor: a condition of a transition, with its type, name and arguments.
package com.opensymphony.workflow.loader;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConditionDescriptor extends AbstractDescriptor {
    private final Map<String, Object> args = new LinkedHashMap<>();
    private String type;
    private String name;
    private boolean negate;

    public Map<String, Object> getArgs() {
        return args;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNegate() {
        return negate;
    }

    public void setNegate(boolean negate) {
        this.negate = negate;
    }

    @Override
    void writeXML(XmlOut out) {
        out.open("condition", "id", hasId() ? getId() : null, "name", name, "type", type, "negate", negate ? "true" : null);
        out.args(args);
        out.close("condition");
    }
}
