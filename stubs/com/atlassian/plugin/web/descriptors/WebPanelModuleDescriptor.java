// Stand-in for the plugin framework's WebPanelModuleDescriptor: a web-panel module of a plugin.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public class WebPanelModuleDescriptor extends AbstractModuleDescriptor {
    public WebPanelModuleDescriptor(Plugin plugin, String key, String name, String description) {
        super(plugin, key, name, description);
    }
}
