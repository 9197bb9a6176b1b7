// Stand-in for Jira's IssueLinkTypeManager: the issue link types, in memory.
package com.atlassian.jira.issue.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssueLinkTypeManager {
    private final List<IssueLinkType> linkTypes = new CopyOnWriteArrayList<>();

    public void addIssueLinkType(IssueLinkType linkType) {
        linkTypes.add(linkType);
    }

    public IssueLinkType getIssueLinkType(Long id) {
        return linkTypes.stream().filter(linkType -> linkType.getId().equals(id)).findFirst().orElse(null);
    }

    public Collection<IssueLinkType> getIssueLinkTypes() {
        return new ArrayList<>(linkTypes);
    }
}
