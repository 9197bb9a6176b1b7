// Stand-in for Jira's IssueTabPanelModuleDescriptor: an issue-tab-panel module of a plugin.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public class IssueTabPanelModuleDescriptor extends AbstractModuleDescriptor {
    public IssueTabPanelModuleDescriptor(Plugin plugin, String key, String name, String description) {
        super(plugin, key, name, description);
    }

    /** The texts in the language of the logged-in user. */
    public I18nHelper getI18nBean() {
        return ComponentAccessor.getI18nHelperFactory().getInstance(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }
}
