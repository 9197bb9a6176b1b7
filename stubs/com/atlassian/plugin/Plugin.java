// Stand-in for the plugin framework's Plugin: an installed plugin with its modules.
package com.atlassian.plugin;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {
    private final String key;
    private final String name;
    private final PluginInformation pluginInformation;
    private final List<AbstractModuleDescriptor> moduleDescriptors = new CopyOnWriteArrayList<>();

    public Plugin(String key, String name, PluginInformation pluginInformation) {
        this.key = key;
        this.name = name;
        this.pluginInformation = pluginInformation;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }

    public Collection<AbstractModuleDescriptor> getModuleDescriptors() {
        return moduleDescriptors;
    }
}
