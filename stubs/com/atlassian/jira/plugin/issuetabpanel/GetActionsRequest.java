// Stand-in for Jira's GetActionsRequest: the issue, user and reading order for which the host asks a tab for its entries.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public class GetActionsRequest {
    private final Issue issue;
    private final ApplicationUser remoteUser;
    private final Batching batching;

    public GetActionsRequest(Issue issue, ApplicationUser remoteUser, Batching.FetchMode fetchMode) {
        this.issue = issue;
        this.remoteUser = remoteUser;
        this.batching = new Batching(fetchMode);
    }

    public Issue issue() {
        return issue;
    }

    public ApplicationUser remoteUser() {
        return remoteUser;
    }

    public Batching batching() {
        return batching;
    }

    public static class Batching {
        public enum FetchMode {
            FROM_OLDEST, FROM_NEWER
        }

        private final FetchMode fetchMode;

        public Batching(FetchMode fetchMode) {
            this.fetchMode = fetchMode;
        }

        public FetchMode fetchMode() {
            return fetchMode;
        }
    }
}
