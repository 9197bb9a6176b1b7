/*
 * Describes one function template for listing, and JAXB marshals it straight from the annotated
 * fields. The workflows list is XmlTransient, so it is filled in memory through addWorkflows and
 * never marshalled. The draft author's display name is not stored but looked up from the user
 * manager on each call. Type and id have no setters, so they are fixed by the constructor or by
 * JAXB.
 */
package com.telberia.jira.plugins.extender.workflows.model.template;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Data holder for the description of one Custom Function Template
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Template
{
    @XmlElement
    String type;

    @XmlElement
    String name;

    @XmlElement
    String description;

    @XmlElement
    Long id;

    @XmlElement
    Date date;

    @XmlElement
    String author;

    /**
     * Primitive, so a template reads as enabled until setDisabled(true) is called.
     */
    @XmlElement
    boolean disabled;

    // null when there is no draft
    @XmlElement
    Date draftDate;

    // user key of the draft's author
    @XmlElement
    String draftAuthor;

    // the transitions that use the template, collected for the templates page
    @XmlTransient
    List<HashMap<String, Object>> workflows = new ArrayList<HashMap<String, Object>>();

    /**
     * No-argument constructor for JAXB; it leaves every field null or false except the empty
     * workflows list.
     */
    Template()
    {
    }

    public Template(String type, String name, String description, Long id, Date date, String author)
    {
        this.type = type;
        this.name = name;
        this.description = description;
        this.id = id;
        this.date = date;
        this.author = author;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Long getId()
    {
        return id;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    public Date getDraftDate()
    {
        return draftDate;
    }

    public void setDraftDate(Date draftDate)
    {
        this.draftDate = draftDate;
    }

    public String getDraftAuthor()
    {
        return draftAuthor;
    }

    public void setDraftAuthor(String draftAuthor)
    {
        this.draftAuthor = draftAuthor;
    }

    /**
     * Looks the stored user key up through the user manager and returns that user's display name,
     * or the raw key when no user has it. For example, key u1 whose user shows as Team Lead gives
     * Team Lead, and a key with no user gives u1 back. With field access JAXB ignores this getter,
     * so the name is not in the marshalled output.
     */
    public String getDraftAuthorDisplayName()
    {
        ApplicationUser applicationUser = ComponentAccessor.getUserManager().getUserByKey(draftAuthor);
        return applicationUser != null ? applicationUser.getDisplayName() : draftAuthor;
    }

    /**
     * Returns the live list, not a copy, so changes made through it show up in the template.
     */
    public List<HashMap<String, Object>> getWorkflows()
    {
        return workflows;
    }

    /**
     * Appends one entry per call with no duplicate check, so a map added twice appears twice.
     */
    public void addWorkflows(HashMap<String, Object> workflow)
    {
        workflows.add(workflow);
    }
}
