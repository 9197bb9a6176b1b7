// Stand-in for Jira's DefaultPortalPageManager: the dashboards, in memory by id; their gadgets come from the
// PortletConfigurationManagerImpl.
package com.atlassian.jira.portal;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.sharing.SharePermissionImpl;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.sharing.rights.ShareRights;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.EnclosedIterable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class DefaultPortalPageManager {
    private final AtomicLong ids = new AtomicLong(10000);
    private final AtomicLong permissionIds = new AtomicLong(10000);
    private final Map<Long, PortalPage> pages = new LinkedHashMap<>();

    public synchronized PortalPage create(PortalPage portalPage) {
        // Ids here count up from 10001; Jira takes dashboard ids from its database.
        PortalPage created = new PortalPage(ids.incrementAndGet(), portalPage.getName(), portalPage.getDescription(),
                portalPage.getOwner(), portalPage.getLayout(), withIds(portalPage.getPermissions()), 0L,
                portalPage.isSystemDefaultPortalPage());
        pages.put(created.getId(), created);
        return created;
    }

    public synchronized PortalPage update(PortalPage portalPage) {
        PortalPage stored = pages.get(portalPage.getId());
        if (stored == null) {
            throw new IllegalArgumentException("No dashboard with id " + portalPage.getId());
        }
        long version = stored.getVersion() == null ? 0L : stored.getVersion();
        PortalPage updated = new PortalPage(portalPage.getId(), portalPage.getName(), portalPage.getDescription(),
                portalPage.getOwner(), portalPage.getLayout(), withIds(portalPage.getPermissions()), version + 1,
                portalPage.isSystemDefaultPortalPage());
        pages.put(updated.getId(), updated);
        return updated;
    }

    public synchronized PortalPage getPortalPageById(Long portalPageId) {
        return portalPageId == null ? null : pages.get(portalPageId);
    }

    public synchronized PortalPage getPortalPageByName(ApplicationUser owner, String name) {
        return getAllOwnedPortalPages(owner).stream().filter(page -> page.getName() != null && page.getName().equals(name))
                .findFirst().orElse(null);
    }

    public synchronized List<PortalPage> getAllOwnedPortalPages(ApplicationUser owner) {
        return pages.values().stream().filter(page -> owner != null && owner.equals(page.getOwner()))
                .collect(Collectors.toList());
    }

    public synchronized EnclosedIterable<PortalPage> getAll() {
        return new EnclosedIterable<>(new ArrayList<>(pages.values()));
    }

    /** The gadgets of a dashboard: one list per column of its layout, each ordered by row. */
    public List<List<PortletConfiguration>> getPortletConfigurations(Long portalPageId) {
        PortalPage page = getPortalPageById(portalPageId);
        List<PortletConfiguration> gadgets = ComponentAccessor.getComponent(PortletConfigurationManagerImpl.class)
                .getByPortalPage(portalPageId);
        int columns = page == null ? 0 : page.getLayout().getNumberOfColumns();
        for (PortletConfiguration gadget : gadgets) {
            columns = Math.max(columns, gadget.getColumn() + 1);
        }
        List<List<PortletConfiguration>> result = new ArrayList<>();
        for (int column = 0; column < columns; column++) {
            final int current = column;
            result.add(gadgets.stream().filter(gadget -> gadget.getColumn() == current)
                    .sorted(Comparator.comparing(PortletConfiguration::getRow)).collect(Collectors.toList()));
        }
        return result;
    }

    private SharedEntity.SharePermissions withIds(SharedEntity.SharePermissions permissions) {
        Set<SharePermission> result = new LinkedHashSet<>();
        for (SharePermission permission : permissions.getPermissionSet()) {
            // Permissions without an id get one from a second counter; in Jira, saving them to the
            // database assigns it.
            result.add(permission.getId() != null ? permission : new SharePermissionImpl(permissionIds.incrementAndGet(),
                    permission.getType(), permission.getParam1(), permission.getParam2(),
                    permission.isEdit() ? ShareRights.VIEW_EDIT : ShareRights.VIEW));
        }
        return new SharedEntity.SharePermissions(result);
    }
}
