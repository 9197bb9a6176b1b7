// Stand-in for Jira's CachingI18nFactory: one I18nHelper per locale.
package com.atlassian.jira.i18n;

import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CachingI18nFactory {
    private final Map<Locale, I18nHelper> helpers = new ConcurrentHashMap<>();

    public I18nHelper getInstance(Locale locale) {
        return helpers.computeIfAbsent(locale, I18nHelper::new);
    }
}
