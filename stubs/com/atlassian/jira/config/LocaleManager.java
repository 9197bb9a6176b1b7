// Stand-in for Jira's LocaleManager: locales from their names; users keep the JVM's default locale.
package com.atlassian.jira.config;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

public class LocaleManager {
    public Locale getLocale(String locale) {
        return Locale.forLanguageTag(locale.replace('_', '-'));
    }

    public Locale getLocaleFor(ApplicationUser user) {
        return Locale.getDefault();
    }
}
