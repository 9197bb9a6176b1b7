// Stand-in for Jira's DateTimeFormatter: formats and parses dates with java.text in a style, a locale and a time zone (the JVM's, or the logged-in user's locale and "jira.user.timezone" preference).
package com.atlassian.jira.datetime;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeFormatter {
    private final DateTimeStyle style;
    private final Locale locale;
    private final TimeZone timeZone;

    public DateTimeFormatter() {
        this(DateTimeStyle.COMPLETE, Locale.getDefault(), TimeZone.getDefault());
    }

    private DateTimeFormatter(DateTimeStyle style, Locale locale, TimeZone timeZone) {
        this.style = style;
        this.locale = locale;
        this.timeZone = timeZone;
    }

    public DateTimeFormatter forLoggedInUser() {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (user == null) {
            return this;
        }
        String zone = ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(user).getString("jira.user.timezone");
        return new DateTimeFormatter(style, ComponentAccessor.getLocaleManager().getLocaleFor(user),
                zone == null ? timeZone : TimeZone.getTimeZone(zone));
    }

    public DateTimeFormatter withStyle(DateTimeStyle style) {
        return new DateTimeFormatter(style, locale, timeZone);
    }

    public String format(Date date) {
        return format().format(date);
    }

    /** Parses text written in this formatter's style; IllegalArgumentException when it is not. */
    public Date parse(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("'" + text + "' is not a date in the style " + style, e);
        }
    }

    /**
     * The patterns here are java.text's locale styles, unlike Jira, which formats each style with
     * the date and time patterns its administrators set.
     */
    private DateFormat format() {
        DateFormat format;
        switch (style) {
            case DATE_PICKER:
                format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                break;
            case ISO_8601_DATE_TIME:
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
                break;
            default:
                format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
        }
        format.setTimeZone(timeZone);
        return format;
    }
}
