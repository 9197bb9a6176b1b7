/*
 * One page of filters for REST callers: the total, where the page starts, its size, a message
 * and the filters of the page.
 */
package com.telberia.jira.plugins.extender.filter;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="filters")
@XmlAccessorType(XmlAccessType.FIELD)
public class FilterResponse {
    @XmlElement private int total;
    @XmlElement private int startAt;
    @XmlElement private int maxResults;
    @XmlElement private String message;
    @XmlElement private ArrayList<Map<String, Object>> values;

    public FilterResponse(int total, int startAt, int maxResults, String message, ArrayList<Map<String, Object>> values) {
        this.total = total;
        this.startAt = startAt;
        this.maxResults = maxResults;
        this.message = message;
        this.values = values;
    }
}
