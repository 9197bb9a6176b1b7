// Stand-in for Jira's SearchRequest: a saved filter (query, owner, name, description) with its share permissions.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.Collections;

/**
 * Query, name and description are fixed at construction, unlike Jira's SearchRequest, which has
 * setters for them; the id is set from within the package.
 */
public class SearchRequest {
    Long id;
    private final Query query;
    private ApplicationUser owner;
    private final String name;
    private final String description;
    private SharedEntity.SharePermissions permissions = new SharedEntity.SharePermissions(Collections.emptySet());

    /** A filter not saved yet: SearchRequestManager.create gives it its id. */
    public SearchRequest(Query query, ApplicationUser owner, String name, String description) {
        this.query = query;
        this.owner = owner;
        this.name = name;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public Query getQuery() {
        return query;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ApplicationUser getOwner() {
        return owner;
    }

    public String getOwnerUserName() {
        return owner == null ? null : owner.getUsername();
    }

    public void setOwner(ApplicationUser owner) {
        this.owner = owner;
    }

    public SharedEntity.SharePermissions getPermissions() {
        return permissions;
    }

    public void setPermissions(SharedEntity.SharePermissions permissions) {
        this.permissions = permissions;
    }
}
