/*
 * Builds the reply envelope that JAXB writes under the root name cfoptionstatus: message and
 * status text plus lists of custom field data, scheme data, scheme options, and names skipped or
 * deleted. Scheme options are CascadingFieldHelper objects, so each is written as a nested element
 * with its own fields and child option maps. Field access means serialization reads the fields
 * directly; the getters and setters serve Java callers only.
 */
package com.telberia.jira.plugins.extender.customfield;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * CF options response.
 */
@XmlRootElement(name = "cfoptionstatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFieldOptionResponse
{
    
    @XmlElement
    private ArrayList<Map<String, Object>> customFields;
    
    @XmlElement
    private ArrayList<Map<String, String>> customFieldSchemes;
    
    @XmlElement
    private String message;
    
    @XmlElement
    private String status;
    
    @XmlElement
    private ArrayList<CascadingFieldHelper> schemeOptions;
    
    /**
     * Skipped and deleted share the type ArrayList<String>, so swapping them in a constructor call
     * still compiles and silently mislabels the two lists.
     */
    @XmlElement
    private ArrayList<String> skipped;
    
    /**
     * Like every field here, a null value is left out of the serialized output rather than written
     * as an empty element.
     */
    @XmlElement
    private ArrayList<String> deleted;
    
    /**
     * Constructor method with all custom response fields.
     * @param message response message
     * @param customFields customFields data
     * @param customFieldSchemes customFieldSchemes data
     * @param schemeOptions schemeOptions data
     * @param skipped skipped data
     * @param deleted deleted data
     * @param status status
     */
    public CustomFieldOptionResponse(
            String message,
            ArrayList<Map<String, Object>> customFields,
            ArrayList<Map<String, String>> customFieldSchemes,
            ArrayList<CascadingFieldHelper> schemeOptions,
            ArrayList<String> skipped,
            ArrayList<String> deleted,
            String status) {
        // Parameter order differs from field order: message comes first and status last, so
        // positional calls must follow this signature, not the field declarations above.
        this.message = message;
        // Each list is stored by reference, not copied, so later changes by the caller show up in
        // the response.
        this.customFields = customFields;
        this.customFieldSchemes = customFieldSchemes;
        this.schemeOptions = schemeOptions;
        this.skipped = skipped;
        this.deleted = deleted;
        this.status = status;
    }
    
    /**
     * Returns the stored list itself, so adding to it changes what will be serialized.
     */
    public ArrayList<Map<String, Object>> getCustomFields() {
        return this.customFields;
    }
    
    public void setCustomFields(ArrayList<Map<String, Object>> customFields) {
        this.customFields = customFields;
    }
    
    public ArrayList<Map<String, String>> getCustomFieldSchemes() {
        return this.customFieldSchemes;
    }
    
    public void setCustomFieldSchemes(ArrayList<Map<String, String>> customFieldSchemes) {
        this.customFieldSchemes = customFieldSchemes;
    }
    
    public ArrayList<CascadingFieldHelper> getSchemeOptions() {
        return this.schemeOptions;
    }
    
    public void setSchemeOptions(ArrayList<CascadingFieldHelper> schemeOptions) {
        this.schemeOptions = schemeOptions;
    }
    
    public String getMessage() {
        return message;
    }
    
    public String getStatus() {
        return this.status;
    }
    
    public ArrayList<String> getSkipped() {
        return skipped;
    }
    
    public void setSkipped(ArrayList<String> skipped) {
        this.skipped = skipped;
    }
    
    public ArrayList<String> getDeleted() {
        return deleted;
    }
    
    public void setDeleted(ArrayList<String> deleted) {
        this.deleted = deleted;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    
}
