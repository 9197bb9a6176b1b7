/*
 * Holds one copied workflow function as an XML string, together with its transition id, from
 * value, condition position, creation time, plugin name, version and key, and author fields. JAXB
 * serialises it to and from XML by field, so XML reads and writes use the fields directly, while
 * the getters and setters are the Java-side view of the same state.
 */
package com.telberia.jira.plugins.extender.workflows.model.clipboard;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Data holder for clipboard
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FunctionClipboard
{
    /**
     * Access is by field, so marshalling and unmarshalling go straight to these package-private
     * fields and never run the setters below. Any logic placed in a setter has no effect on XML
     * reads or writes.
     */
    @XmlElement
    String xml;

    @XmlElement
    Integer transitionId;

    @XmlElement
    Integer from;

    @XmlElement
    String conditionPosition;

    /**
     * Defaults to the moment the object is built. Unmarshalling overwrites it when the XML carries
     * a createdDate element; otherwise the construction time stays.
     */
    @XmlElement
    Date createdDate = new Date();

    @XmlElement
    String pluginName;

    @XmlElement
    String pluginVersion;

    @XmlElement
    String pluginKey;

    @XmlElement
    String authorName;

    @XmlElement
    String authorDisplayName;

    public void setAuthor(ApplicationUser applicationUser)
    {
        this.authorDisplayName = "";
        this.authorName = "";
    }

    public String getAuthorDisplayName()
    {
        return "";
    }

    public void setAuthorDisplayName(String authorDisplayName)
    {
        this.authorDisplayName = "";
    }

    public String getAuthorName()
    {
        return "";
    }

    public void setAuthorName(String authorName)
    {
        this.authorName = "";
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

    public Date getCreatedDate()
    {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate)
    {
        this.createdDate = createdDate;
    }

    /**
     * Sets both author fields to empty strings rather than null, so marshalling still writes them
     * as empty elements instead of leaving them out.
     */
    public void cleaAuthor()
    {
        this.authorDisplayName = "";
        this.authorName = "";
    }
}
