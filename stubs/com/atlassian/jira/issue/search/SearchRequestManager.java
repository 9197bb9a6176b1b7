// Stand-in for Jira's SearchRequestManager: the saved filters, in memory; create gives each its id; each is also a "SearchRequest" row (id, request = its JQL).
package com.atlassian.jira.issue.search;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.EnclosedIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

public class SearchRequestManager {
    private final AtomicLong ids = new AtomicLong(10000);
    private final List<SearchRequest> searchRequests = new CopyOnWriteArrayList<>();

    /** Saves a new filter (also the way the start and tests put one in). */
    public SearchRequest create(SearchRequest searchRequest) {
        // Ids come from this in-memory counter, so the first filter gets 10001, whereas in Jira
        // the database assigns them.
        searchRequest.id = ids.incrementAndGet();
        return update(searchRequest);
    }

    public SearchRequest update(SearchRequest searchRequest) {
        searchRequests.removeIf(saved -> saved.getId().equals(searchRequest.getId()));
        searchRequests.add(searchRequest);
        ComponentAccessor.getComponent(DelegatorInterface.class).store(new GenericValue("SearchRequest", UtilMisc.toMap("id", searchRequest.getId(),
                "request", searchRequest.getQuery() == null ? null : searchRequest.getQuery().getQueryString())));
        return searchRequest;
    }

    public SearchRequest update(ApplicationUser user, SearchRequest searchRequest) {
        return update(searchRequest);
    }

    public void delete(Long id) {
        searchRequests.removeIf(saved -> saved.getId().equals(id));
        ComponentAccessor.getComponent(DelegatorInterface.class).removeByAnd("SearchRequest", UtilMisc.toMap("id", id));
    }

    public SearchRequest getSearchRequestById(Long id) {
        return searchRequests.stream().filter(saved -> saved.getId().equals(id)).findFirst().orElse(null);
    }

    public EnclosedIterable<SearchRequest> getAll() {
        return new EnclosedIterable<>(new ArrayList<>(searchRequests));
    }

    public Collection<SearchRequest> getAllOwnedSearchRequests(ApplicationUser user) {
        return searchRequests.stream().filter(saved -> user != null && user.equals(saved.getOwner())).collect(Collectors.toList());
    }

    public SearchRequest getOwnedSearchRequestByName(ApplicationUser user, String name) {
        return getAllOwnedSearchRequests(user).stream().filter(saved -> saved.getName().equals(name)).findFirst().orElse(null);
    }
}
