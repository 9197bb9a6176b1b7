// Stand-in for Jira's I18nHelper: the texts of one locale.
package com.atlassian.jira.util;

import java.util.Locale;

public class I18nHelper {
    private final Locale locale;

    public I18nHelper(Locale locale) {
        this.locale = locale;
    }
}
