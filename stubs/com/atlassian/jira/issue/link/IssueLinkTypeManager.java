// Stand-in for Jira's IssueLinkTypeManager: the issue link types, in memory, each also an "IssueLinkType" row (id,
// linkname, inward, outward).
package com.atlassian.jira.issue.link;

import com.atlassian.jira.component.ComponentAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

/**
 * Takes each type with its id ready-made and stores no style column, unlike Jira's
 * createIssueLinkType, which assigns the id.
 */
public class IssueLinkTypeManager {
    private final List<IssueLinkType> linkTypes = new CopyOnWriteArrayList<>();

    public void addIssueLinkType(IssueLinkType linkType) {
        linkTypes.add(linkType);
        ComponentAccessor.getComponent(DelegatorInterface.class).store(new GenericValue("IssueLinkType", UtilMisc.toMap("id",
                linkType.getId(), "linkname", linkType.getName(), "inward", linkType.getInward(), "outward", linkType.getOutward())));
    }

    public IssueLinkType getIssueLinkType(Long id) {
        return linkTypes.stream().filter(linkType -> linkType.getId().equals(id)).findFirst().orElse(null);
    }

    public Collection<IssueLinkType> getIssueLinkTypes() {
        return new ArrayList<>(linkTypes);
    }
}
