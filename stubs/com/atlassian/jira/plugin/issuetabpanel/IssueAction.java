// Stand-in for Jira's IssueAction: one entry that an issue tab panel shows.
package com.atlassian.jira.plugin.issuetabpanel;

public interface IssueAction {
    /** The entry as the tab shows it. */
    String getHtml();
}
