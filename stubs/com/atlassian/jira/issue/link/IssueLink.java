// Stand-in for Jira's IssueLink: a link of one type from a source issue to a destination issue.
package com.atlassian.jira.issue.link;

public class IssueLink {
    private final Long sourceId;
    private final Long destinationId;
    private final Long linkTypeId;

    public IssueLink(Long sourceId, Long destinationId, Long linkTypeId) {
        this.sourceId = sourceId;
        this.destinationId = destinationId;
        this.linkTypeId = linkTypeId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public Long getDestinationId() {
        return destinationId;
    }

    public Long getLinkTypeId() {
        return linkTypeId;
    }
}
