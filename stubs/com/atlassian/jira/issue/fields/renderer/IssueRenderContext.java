// Stand-in for Jira's IssueRenderContext: the issue a text is rendered for.
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.issue.Issue;

public class IssueRenderContext {
    private final Issue issue;

    public IssueRenderContext(Issue issue) {
        this.issue = issue;
    }
}
