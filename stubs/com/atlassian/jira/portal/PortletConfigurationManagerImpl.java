// Stand-in for Jira's PortletConfigurationManagerImpl: the gadgets of all dashboards, in memory by id.
package com.atlassian.jira.portal;

import com.atlassian.gadgets.dashboard.Color;
import com.atlassian.plugin.ModuleCompleteKey;
import io.atlassian.fugue.Option;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class PortletConfigurationManagerImpl {
    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<Long, PortletConfiguration> gadgets = new ConcurrentHashMap<>();

    public PortletConfiguration addGadget(Long portalPageId, Integer column, Integer row, URI gadgetXml, Color color,
                                          Map<String, String> userPreferences) {
        return addDashBoardItem(portalPageId, column, row, Option.option(gadgetXml), color, userPreferences, Option.none());
    }

    public synchronized PortletConfiguration addDashBoardItem(Long portalPageId, Integer column, Integer row,
                                                              Option<URI> openSocialSpecUri, Color color,
                                                              Map<String, String> userPreferences,
                                                              Option<ModuleCompleteKey> completeModuleKey) {
        int gadgetColumn = column == null ? 0 : column;
        int gadgetRow = row != null ? row : (int) getByPortalPage(portalPageId).stream()
                .filter(gadget -> gadget.getColumn() != null && gadget.getColumn() == gadgetColumn).count();
        // Gadget ids here count up from 10001; Jira takes them from its database.
        PortletConfiguration gadget = new PortletConfiguration(ids.incrementAndGet(), portalPageId, gadgetColumn, gadgetRow,
                openSocialSpecUri, color == null ? Color.color1 : color, userPreferences, completeModuleKey);
        gadgets.put(gadget.getId(), gadget);
        return gadget;
    }

    public PortletConfiguration getByPortletId(Long portletId) {
        return portletId == null ? null : gadgets.get(portletId);
    }

    public List<PortletConfiguration> getByPortalPage(Long portalPageId) {
        return gadgets.values().stream().filter(gadget -> gadget.getDashboardPageId().equals(portalPageId))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public void store(PortletConfiguration portletConfiguration) {
        gadgets.put(portletConfiguration.getId(), portletConfiguration);
    }
}
