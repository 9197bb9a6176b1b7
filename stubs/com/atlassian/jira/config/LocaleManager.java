// Stand-in for Jira's LocaleManager: locales from their names, the installed locales (in memory), and a user's locale: the user's "jira.user.locale" preference, else the application's default locale.
package com.atlassian.jira.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LocaleManager {
    private final Set<Locale> installedLocales = new CopyOnWriteArraySet<>();

    public void addInstalledLocale(Locale locale) {
        installedLocales.add(locale);
    }

    public Set<Locale> getInstalledLocales() {
        return new LinkedHashSet<>(installedLocales);
    }

    public Locale getLocale(String locale) {
        return Locale.forLanguageTag(locale.replace('_', '-'));
    }

    public Locale getLocaleFor(ApplicationUser user) {
        if (user != null) {
            String locale = ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(user).getString("jira.user.locale");
            if (locale != null && !locale.isEmpty()) {
                return getLocale(locale);
            }
        }
        return ComponentAccessor.getApplicationProperties().getDefaultLocale();
    }
}
