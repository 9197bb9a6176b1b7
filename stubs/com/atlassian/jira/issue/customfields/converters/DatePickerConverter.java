// Stand-in for Jira's DatePickerConverter: reads a date in the date picker's format (d/MMM/yy, English).
package com.atlassian.jira.issue.customfields.converters;

import com.atlassian.jira.issue.customfields.impl.FieldValidationException;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DatePickerConverter {
    public Timestamp getTimestamp(String value) throws FieldValidationException {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // The pattern and English locale are fixed here, unlike Jira, which uses the configured
        // date picker format.
        SimpleDateFormat format = new SimpleDateFormat("d/MMM/yy", Locale.ENGLISH);
        format.setLenient(false);
        try {
            return new Timestamp(format.parse(value.trim()).getTime());
        } catch (ParseException e) {
            throw new FieldValidationException("Invalid date format. Please enter the date in the format \"d/MMM/yy\".");
        }
    }
}
