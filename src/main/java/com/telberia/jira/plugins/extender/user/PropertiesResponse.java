/*
 * Carries the outcome of a user property call back to REST callers: a message and, for a read,
 * the properties by key.
 */
package com.telberia.jira.plugins.extender.user;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="properties")
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertiesResponse {
    @XmlElement private String message;
    @XmlElement private Map<String, String> properties;

    public PropertiesResponse(String message, Map<String, String> properties) {
        this.message = message;
        this.properties = properties;
    }
}
