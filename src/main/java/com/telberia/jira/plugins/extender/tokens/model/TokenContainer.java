/*
 * Root element of the token XML: the token list and two switches, collecting usage details and
 * adding audit records. JAXB writes and reads it field by field. A newly built container has an
 * empty list and both switches false.
 */
package com.telberia.jira.plugins.extender.tokens.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Container of the REST API tokens and their settings
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TokenContainer
{
    /**
     * getTokens hands out the live list and setTokens replaces the list object itself, so a change
     * made through either one reaches the container.
     */
    @XmlElement
    private ArrayList<Token> tokens = new ArrayList<Token>();

    @XmlElement
    private boolean collectUsageDetails;

    @XmlElement
    private boolean addAuditRecord;

    public ArrayList<Token> getTokens()
    {
        return tokens;
    }

    public void setTokens(ArrayList<Token> tokens)
    {
        this.tokens = tokens;
    }

    public boolean getCollectUsageDetails()
    {
        return collectUsageDetails;
    }

    public void setCollectUsageDetails(boolean collectUsageDetails)
    {
        this.collectUsageDetails = collectUsageDetails;
    }

    public boolean getAddAuditRecord()
    {
        return addAuditRecord;
    }

    public void setAddAuditRecord(boolean addAuditRecord)
    {
        this.addAuditRecord = addAuditRecord;
    }
}
