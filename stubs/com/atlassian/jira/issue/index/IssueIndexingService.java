// Stand-in for Jira's IssueIndexingService: there is no search index; re-indexing notes the issue's id and changes nothing else.
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssueIndexingService {
    private final List<Long> reindexedIssueIds = new CopyOnWriteArrayList<>();

    public void reIndex(Issue issue) throws IndexException {
        reindexedIssueIds.add(issue.getId());
    }

    /** The ids of the issues re-indexed so far, in order (for tests). */
    public List<Long> getReindexedIssueIds() {
        return new ArrayList<>(reindexedIssueIds);
    }
}
