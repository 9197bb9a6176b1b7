// Stand-in for the workflow engine's AbstractDescriptor: one element of a workflow descriptor, written back as XML.
package com.opensymphony.workflow.loader;

import java.util.List;

public abstract class AbstractDescriptor {
    private int id;
    private boolean hasId;
    private AbstractDescriptor parent;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
        this.hasId = true;
    }

    boolean hasId() {
        return hasId;
    }

    public AbstractDescriptor getParent() {
        return parent;
    }

    public void setParent(AbstractDescriptor parent) {
        this.parent = parent;
    }

    /** This element as workflow XML (no XML declaration), in the shape WorkflowLoader reads. */
    public String asXML() {
        XmlOut out = new XmlOut();
        writeXML(out);
        return out.toString();
    }

    abstract void writeXML(XmlOut out);

    /** The first of the descriptors with this id, or null. */
    static <T extends AbstractDescriptor> T find(List<T> descriptors, int id) {
        for (T descriptor : descriptors) {
            if (descriptor.getId() == id) {
                return descriptor;
            }
        }
        return null;
    }
}
