// Stand-in for Jira's ApplicationProperties: one in-memory store of text values by key.
package com.atlassian.jira.config.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationProperties {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String getString(String key) {
        return values.get(key);
    }

    public String getText(String key) {
        return values.get(key);
    }

    /** Stores the value; null removes the key. */
    public void setText(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** Stores the value; null removes the key. Text and string values share one store. */
    public void setString(String key, String value) {
        setText(key, value);
    }

    /** The JVM's default locale: the stand-in has no locale setting of its own. */
    public Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public Collection<String> getKeys() {
        return new ArrayList<>(values.keySet());
    }

    public String getEncoding() {
        return values.getOrDefault("webwork.i18n.encoding", "UTF-8");
    }
}
