// Stand-in for Jira's TranslationManager: the translated names and descriptions of custom fields by locale,
// in memory.
package com.atlassian.jira.web.action.admin.translation;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TranslationManager {
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Map<String, String> descriptions = new ConcurrentHashMap<>();

    public void setCustomFieldTranslation(CustomField customField, Locale locale, String name, String description) {
        String key = key(customField, locale);
        if (name != null) {
            names.put(key, name);
        }
        if (description != null) {
            descriptions.put(key, description);
        }
    }

    public String getCustomFieldNameTranslation(CustomField customField, Locale locale) {
        return names.get(key(customField, locale));
    }

    public String getCustomFieldDescriptionTranslation(CustomField customField, Locale locale) {
        return descriptions.get(key(customField, locale));
    }

    private static String key(CustomField customField, Locale locale) {
        return customField.getId() + "\n" + locale;
    }
}
