// Part of the workflow engine stand-in (no such type there): the type, name and arguments that a condition, validator and function share, and their XML element.
package com.opensymphony.workflow.loader;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class TypedDescriptor extends AbstractDescriptor {
    private final Map<String, Object> args = new LinkedHashMap<>();
    private final String tag;
    private String type;
    private String name;

    TypedDescriptor(String tag) {
        this.tag = tag;
    }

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

    /** The value of the element's negate attribute; null leaves it out. */
    String negateAttribute() {
        return null;
    }

    @Override
    void writeXML(XmlOut out) {
        out.open(tag, "id", hasId() ? getId() : null, "name", name, "type", type, "negate", negateAttribute());
        out.args(args);
        out.close(tag);
    }
}
