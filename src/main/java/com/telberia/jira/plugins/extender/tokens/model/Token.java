/*
 * Holds one REST API token as JAXB writes it into the token container's XML, reading and writing
 * the fields directly. It keeps the label, the owning user and user key, the token text, the
 * creation and expiry dates and the allowed path rules. It also keeps usage data, the last IP, the
 * last use and a use count, which callers update through the setters and addCounter.
 */
package com.telberia.jira.plugins.extender.tokens.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Data holder for one REST API token
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Token
{
    @XmlElement
    String label;

    @XmlElement
    String user;

    // null in tokens saved before user keys were stored; ToolsHelper.getSavedTokens migrates them
    @XmlElement
    String userKey;

    @XmlElement
    String token;

    @XmlElement
    Date dateCreated;

    // null means the token never expires
    @XmlElement
    Date validUntil;

    // <br> separated regular expressions of the allowed REST paths, optionally prefixed by [get], [post], ...
    @XmlElement
    String limitTo;

    @XmlElement
    String ip;

    @XmlElement
    Date lastUsed;

    /**
     * The use count starts at 0; it has no setter, so it only grows through addCounter or comes
     * back as stored in the XML.
     */
    @XmlElement
    long counter;

    /**
     * JAXB needs this no-argument constructor to build tokens while it reads XML; the fields the
     * XML lacks stay null, or 0 for the counter.
     */
    Token()
    {
    }

    /**
     * Builds a new token; ip, lastUsed and counter are left empty or 0 until the token is used.
     */
    public Token(String label, String user, String userKey, String token, Date validUntil, String limitTo)
    {
        this.label = label;
        this.user = user;
        this.userKey = userKey;
        this.token = token;
        // The creation date is always the moment of construction and cannot be passed in; tokens
        // read back from XML keep their stored date instead.
        this.dateCreated = new Date();
        this.validUntil = validUntil;
        this.limitTo = limitTo;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getUser()
    {
        return user;
    }

    public String getUserKey()
    {
        return userKey;
    }

    public void setUserKey(String userKey)
    {
        this.userKey = userKey;
    }

    public String getToken()
    {
        return token;
    }

    public Date getDateCreated()
    {
        return dateCreated;
    }

    public Date getValidUntil()
    {
        return validUntil;
    }

    public String getLimitTo()
    {
        return limitTo;
    }

    public void setLimitTo(String limitTo)
    {
        this.limitTo = limitTo;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public Date getLastUsed()
    {
        return lastUsed;
    }

    public void setLastUsed(Date lastUsed)
    {
        this.lastUsed = lastUsed;
    }

    public long getCounter()
    {
        return counter;
    }

    public void addCounter()
    {
        this.counter++;
    }
}
