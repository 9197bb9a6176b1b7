// Stand-in for Jira's DateTimeStyle: the ways a DateTimeFormatter writes dates.
package com.atlassian.jira.datetime;

public enum DateTimeStyle {
    COMPLETE, DATE_PICKER, ISO_8601_DATE_TIME
}
