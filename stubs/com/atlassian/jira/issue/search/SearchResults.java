// Stand-in for Jira's SearchResults: one page of found items.
package com.atlassian.jira.issue.search;

import java.util.List;

public class SearchResults<T> {
    private final List<T> results;

    public SearchResults(List<T> results) {
        this.results = results;
    }

    public List<T> getResults() {
        return results;
    }
}
