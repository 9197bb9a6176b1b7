// Stand-in for Jira's IssueTabPanelModuleDescriptor: an issue-tab-panel module of a plugin, with its panel (made through the plugin's wiring) and its velocity resources.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import standin.VelocityViews;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class IssueTabPanelModuleDescriptor extends AbstractModuleDescriptor {
    private final Class<?> moduleClass;
    private final Map<String, String> resources;
    private IssueTabPanel2 module;

    public IssueTabPanelModuleDescriptor(Plugin plugin, String key, String name, String description, Class<?> moduleClass,
            Map<String, String> resources) {
        super(plugin, key, name, description);
        this.moduleClass = moduleClass;
        this.resources = new HashMap<>(resources);
    }

    /** The tab panel, made once through the plugin's wiring and inited with this descriptor, as the host does. */
    public synchronized IssueTabPanel2 getModule() {
        if (module == null) {
            module = (IssueTabPanel2) ComponentAccessor.getComponent(AutowireCapableBeanFactory.class).createBean(moduleClass);
            module.init(this);
        }
        return module;
    }

    /** The texts in the language of the logged-in user. */
    public I18nHelper getI18nBean() {
        return ComponentAccessor.getI18nHelperFactory().getInstance(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }

    /** The velocity resource of that name rendered with the params and Jira's $baseurl; null without it. */
    public String getHtml(String resourceName, Map<String, ?> params) {
        String location = resources.get(resourceName);
        if (location == null) {
            return null;
        }
        Map<String, Object> values = new HashMap<>(params);
        values.put("baseurl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
        return VelocityViews.render(location, values);
    }
}
