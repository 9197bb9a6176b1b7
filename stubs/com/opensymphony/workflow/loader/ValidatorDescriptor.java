// Stand-in for the workflow engine's ValidatorDescriptor: a validator of a transition, with its type, name and arguments.
package com.opensymphony.workflow.loader;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidatorDescriptor extends AbstractDescriptor {
    private final Map<String, Object> args = new LinkedHashMap<>();
    private String type;
    private String name;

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

    @Override
    void writeXML(XmlOut out) {
        out.open("validator", "id", hasId() ? getId() : null, "name", name, "type", type);
        out.args(args);
        out.close("validator");
    }
}
