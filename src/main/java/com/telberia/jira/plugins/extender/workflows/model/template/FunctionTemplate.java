/*
 * Carries the body of one function template through JAXB. As a root element it can be marshalled
 * on its own, and field access makes the annotated fields, not the getters, the marshalled
 * content. The four-argument constructor fills id, transition, type and xml. Every other field
 * stays null until a setter, JAXB, code in the same package or clearAuthor sets it.
 */
package com.telberia.jira.plugins.extender.workflows.model.template;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Data holder for the body of one Custom Function Template
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FunctionTemplate
{
    /**
     * Has no setter, so only the constructor or JAXB sets it, and a null passed in stays null.
     */
    @XmlElement
    Long id;

    @XmlElement
    Integer transitionId;

    // "postFunction", "condition" or "validator"
    @XmlElement
    String type;

    // the workflow descriptor XML of the template
    @XmlElement
    String xml;

    // the draft's workflow descriptor XML; null when there is no draft
    @XmlElement
    String draftXml;

    @XmlElement
    String pluginKey;

    @XmlElement
    String pluginName;

    @XmlElement
    String pluginVersion;

    @XmlElement
    String authorName;

    @XmlElement
    String authorDisplayName;

    /**
     * Package-private no-argument constructor, which JAXB needs to create the object when
     * unmarshalling.
     */
    FunctionTemplate()
    {
    }

    public FunctionTemplate(Long id, Integer transitionId, String type, String xml)
    {
        this.id = id;
        this.transitionId = transitionId;
        this.type = type;
        this.xml = xml;
    }

    public Long getId()
    {
        return id;
    }

    public Integer getTransitionId()
    {
        return transitionId;
    }

    public void setTransitionId(Integer transitionId)
    {
        this.transitionId = transitionId;
    }

    public String getType()
    {
        return type;
    }

    public String getXml()
    {
        return xml;
    }

    public void setXml(String xml)
    {
        this.xml = xml;
    }

    public String getDraftXml()
    {
        return draftXml;
    }

    public void setDraftXml(String draftXml)
    {
        this.draftXml = draftXml;
    }

    public String getPluginKey()
    {
        return pluginKey;
    }

    public void setPluginKey(String pluginKey)
    {
        this.pluginKey = pluginKey;
    }

    public String getPluginName()
    {
        return pluginName;
    }

    public void setPluginName(String pluginName)
    {
        this.pluginName = pluginName;
    }

    public String getPluginVersion()
    {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion)
    {
        this.pluginVersion = pluginVersion;
    }

    /**
     * Sets both author fields to empty strings rather than null, so they are still marshalled as
     * empty elements instead of being left out. They have no setters, so outside JAXB and the
     * package this is the only way to change them.
     */
    public void clearAuthor()
    {
        this.authorDisplayName = "";
        this.authorName = "";
    }
}
