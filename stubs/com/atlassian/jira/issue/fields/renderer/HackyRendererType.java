// Stand-in for Jira's HackyRendererType: the renderer types known by key, with the i18n key of their display
// name; the start or a test adds them (add).
package com.atlassian.jira.issue.fields.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HackyRendererType {
    private static final Map<String, HackyRendererType> TYPES = new ConcurrentHashMap<>();

    private final String key;
    private final String displayNameI18nKey;

    public HackyRendererType(String key, String displayNameI18nKey) {
        this.key = key;
        this.displayNameI18nKey = displayNameI18nKey;
    }

    public static void add(HackyRendererType rendererType) {
        TYPES.put(rendererType.key, rendererType);
    }

    public static HackyRendererType fromKey(String key) {
        return key == null ? null : TYPES.get(key);
    }

    public String getDisplayNameI18nKey() {
        return displayNameI18nKey;
    }
}
