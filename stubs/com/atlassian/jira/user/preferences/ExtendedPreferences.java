// Stand-in for Jira's ExtendedPreferences: a user's preferences, kept in the user's property set.
package com.atlassian.jira.user.preferences;

import com.opensymphony.module.propertyset.PropertySet;

public class ExtendedPreferences {
    private final PropertySet propertySet;

    public ExtendedPreferences(PropertySet propertySet) {
        this.propertySet = propertySet;
    }

    /** Null while unset. */
    public String getString(String key) {
        return propertySet.exists(key) ? propertySet.getString(key) : null;
    }

    /** 0 while unset. */
    public long getLong(String key) {
        return propertySet.exists(key) ? propertySet.getLong(key) : 0L;
    }

    /** False while unset. */
    public boolean getBoolean(String key) {
        return propertySet.exists(key) && propertySet.getBoolean(key);
    }

    public void setString(String key, String value) {
        propertySet.setString(key, value);
    }

    public void setLong(String key, long value) {
        propertySet.setLong(key, value);
    }

    public void setBoolean(String key, boolean value) {
        propertySet.setBoolean(key, value);
    }
}
