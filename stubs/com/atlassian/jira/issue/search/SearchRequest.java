// Stand-in for Jira's SearchRequest: a saved filter with its share permissions.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.sharing.SharedEntity;

import java.util.Collections;

public class SearchRequest {
    private SharedEntity.SharePermissions permissions = new SharedEntity.SharePermissions(Collections.emptySet());

    public SharedEntity.SharePermissions getPermissions() {
        return permissions;
    }
}
