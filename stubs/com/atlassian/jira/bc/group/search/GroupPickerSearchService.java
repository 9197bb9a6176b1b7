// Stand-in for Jira's GroupPickerSearchService: finds the groups of the stand-in's GroupManager by name.
package com.atlassian.jira.bc.group.search;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupPickerSearchService {
    /** The groups whose name contains the query, ignoring case; an empty query finds all of them. */
    public List<Group> findGroups(String query) {
        String text = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<Group> groups = new ArrayList<>();
        for (Group group : ComponentAccessor.getGroupManager().getAllGroups()) {
            if (group.getName().toLowerCase(Locale.ROOT).contains(text)) {
                groups.add(group);
            }
        }
        return groups;
    }

    public Group getGroupByName(String groupName) {
        return ComponentAccessor.getGroupManager().getGroup(groupName);
    }
}
