// Stand-in for Jira's PortletConfiguration: one gadget on a dashboard (place, colour, spec URI or module, preferences).
package com.atlassian.jira.portal;

import com.atlassian.gadgets.dashboard.Color;
import com.atlassian.plugin.ModuleCompleteKey;
import io.atlassian.fugue.Option;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Jira's PortletConfiguration is an interface; this stub is a concrete class with a public
 * constructor and setters.
 */
public class PortletConfiguration {
    private final Long id;
    private final Long dashboardPageId;
    private final Option<URI> openSocialSpecUri;
    private final Option<ModuleCompleteKey> completeModuleKey;
    private Integer column;
    private Integer row;
    private Color color;
    private Map<String, String> userPrefs;

    public PortletConfiguration(Long id, Long dashboardPageId, Integer column, Integer row, Option<URI> openSocialSpecUri,
                                Color color, Map<String, String> userPrefs, Option<ModuleCompleteKey> completeModuleKey) {
        this.id = id;
        this.dashboardPageId = dashboardPageId;
        this.column = column;
        this.row = row;
        this.openSocialSpecUri = openSocialSpecUri == null ? Option.none() : openSocialSpecUri;
        this.color = color;
        this.userPrefs = userPrefs == null ? new HashMap<>() : new HashMap<>(userPrefs);
        this.completeModuleKey = completeModuleKey == null ? Option.none() : completeModuleKey;
    }

    public Long getId() {
        return id;
    }

    public Long getDashboardPageId() {
        return dashboardPageId;
    }

    public Integer getColumn() {
        return column;
    }

    public void setColumn(Integer column) {
        this.column = column;
    }

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Map<String, String> getUserPrefs() {
        return userPrefs;
    }

    public void setUserPrefs(Map<String, String> userPrefs) {
        this.userPrefs = new HashMap<>(userPrefs);
    }

    public Option<URI> getOpenSocialSpecUri() {
        return openSocialSpecUri;
    }

    public Option<ModuleCompleteKey> getCompleteModuleKey() {
        return completeModuleKey;
    }
}
