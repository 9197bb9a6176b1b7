/*
 * Carries the outcome of a user activation run back to REST callers. JAXB writes it as an XML root
 * named userstatus and reads the three name lists and the message straight from the fields, not
 * through the getters. The constructor and setters keep the caller's list objects exactly as
 * given, so any later change to those lists also appears in the response.
 */
package com.telberia.jira.plugins.extender.user;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="userstatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserResponse {
    @XmlElement private ArrayList<String> deactivated;
    @XmlElement private ArrayList<String> activated;
    @XmlElement private ArrayList<String> skipped;
    @XmlElement private String message;



    /**
     * This is the only constructor, and nothing here checks its arguments, so a null list is
     * stored as null.
     */
    public UserResponse(String message,ArrayList<String> deactivated,ArrayList<String> activated,ArrayList<String> skipped ) {
        this.message = message;
        this.deactivated = deactivated;
        this.skipped=skipped;
        this.activated=activated;
    }

    public ArrayList<String> getDeactivated() {
        return deactivated;
    }

    public void setDeactivated(ArrayList<String> deactivated) {
        this.deactivated = deactivated;
    }

    public ArrayList<String> getSkipped() {
        return skipped;
    }

    public void setSkipped(ArrayList<String> skipped) {
        this.skipped = skipped;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ArrayList<String> getActivated() {
        return activated;
    }

    public void setActivated(ArrayList<String> activated) {
        this.activated = activated;
    }
}
