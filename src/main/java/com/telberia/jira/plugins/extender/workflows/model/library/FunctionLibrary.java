/*
 * Holds one saved library function as a bean that JAXB reads and writes straight through its
 * fields, so the XmlElement annotations decide what is marshalled, not the getters. Each getter
 * and setter only reads or replaces one field, with no checks. It has no root element annotation,
 * so JAXB marshals it on its own only when it is wrapped in a JAXBElement.
 */
package com.telberia.jira.plugins.extender.workflows.model.library;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Data holder for one saved library function
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FunctionLibrary
{
    /**
     * A primitive, so an unset id reads as 0 rather than null.
     */
    @XmlElement
    long id;

    // how often the function was used; null or "" counts as 1
    @XmlElement
    String rank;

    // the function's descriptor XML, or key====value lines for properties
    @XmlElement
    String xml;

    /**
     * Boxed like from, so both stay null when not set, and JAXB then leaves them out of the
     * marshalled output.
     */
    @XmlElement
    Integer transitionId;

    @XmlElement
    Integer from;

    @XmlElement
    String conditionPosition;

    /**
     * The three plugin fields are independent strings; none is derived from the others or from
     * xml.
     */
    @XmlElement
    String pluginKey;

    @XmlElement
    String pluginName;

    @XmlElement
    String pluginVersion;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getRank()
    {
        return rank;
    }

    public void setRank(String rank)
    {
        this.rank = rank;
    }

    public String getXml()
    {
        return xml;
    }

    public void setXml(String xml)
    {
        this.xml = xml;
    }

    public Integer getTransitionId()
    {
        return transitionId;
    }

    public void setTransitionId(Integer transitionId)
    {
        this.transitionId = transitionId;
    }

    public Integer getFrom()
    {
        return from;
    }

    public void setFrom(Integer from)
    {
        this.from = from;
    }

    public String getConditionPosition()
    {
        return conditionPosition;
    }

    public void setConditionPosition(String conditionPosition)
    {
        this.conditionPosition = conditionPosition;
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
}
