// Stand-in for Jira's GenericMessageAction: an issue tab panel entry that only shows a message.
package com.atlassian.jira.issue.tabpanels;

import com.atlassian.jira.plugin.issuetabpanel.IssueAction;

public class GenericMessageAction implements IssueAction {
    private final String message;

    public GenericMessageAction(String message) {
        this.message = message;
    }

    public String getHtml() {
        return message;
    }
}
