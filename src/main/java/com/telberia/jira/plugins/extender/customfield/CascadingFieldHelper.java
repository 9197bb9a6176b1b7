/*
 * Holds one option of a cascading field for JAXB output under the root name cascadinghelper: its
 * id, name, disabled flag, position and child options. Because access is by field, the marshaller
 * reads the private fields directly, so only setters exist and nothing here reads the values back.
 */
package com.telberia.jira.plugins.extender.customfield;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Helper class for Scheme Data.
 */
@XmlRootElement(name = "cascadinghelper")
@XmlAccessorType(XmlAccessType.FIELD)
public class CascadingFieldHelper
{
    /**
     * Boxed, so an id may be left null, while position and disabled are primitives and always
     * carry a value.
     */
    @XmlElement
    private Long id;
    @XmlElement
    private String name;
    @XmlElement
    private boolean disabled;
    @XmlElement
    private long position;
    /**
     * Each map describes one child option as string keys to values of any type; the list is kept
     * by reference, not copied.
     */
    @XmlElement
    private ArrayList<Map<String, Object>> childOptions;
    
    public CascadingFieldHelper(
            Long id,
            String name,
            boolean disabled,
            long position,
            ArrayList<Map<String, Object>> childOptions) {
        this.id = id;
        this.name = name;
        this.disabled = disabled;
        this.position = position;
        this.childOptions = childOptions;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public void setPosition(long position) {
        this.position = position;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
    
    public void setChildOptions(ArrayList<Map<String, Object>> childOptions) {
        this.childOptions = childOptions;
    }
}
