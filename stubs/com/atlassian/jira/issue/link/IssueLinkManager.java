// Stand-in for Jira's IssueLinkManager: the links between issues, in memory; linking is on.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class IssueLinkManager {
    private final List<IssueLink> links = new CopyOnWriteArrayList<>();

    public boolean isLinkingEnabled() {
        return true;
    }

    public void createIssueLink(Long sourceId, Long destinationId, Long linkTypeId, Long sequence, ApplicationUser user) {
        links.add(new IssueLink(sourceId, destinationId, linkTypeId));
    }

    /** The links from this issue, in the order they were made. */
    public List<IssueLink> getOutwardLinks(Long sourceId) {
        return links.stream().filter(link -> link.getSourceId().equals(sourceId)).collect(Collectors.toList());
    }
}
