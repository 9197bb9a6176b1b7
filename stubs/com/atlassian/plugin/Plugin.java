// Stand-in for the plugin framework's Plugin: an installed plugin with its modules.
package com.atlassian.plugin;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {
    private final String key;
    private final String name;
    private final PluginInformation pluginInformation;
    private final List<ModuleDescriptor> moduleDescriptors = new CopyOnWriteArrayList<>();

    public Plugin(String key, String name, PluginInformation pluginInformation) {
        this.key = key;
        this.name = name;
        this.pluginInformation = pluginInformation;
    }

    public void addModuleDescriptor(ModuleDescriptor moduleDescriptor) {
        moduleDescriptors.add(moduleDescriptor);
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

    public Collection<ModuleDescriptor> getModuleDescriptors() {
        return moduleDescriptors;
    }

    /** The module with this key (the part after the colon of a complete key), or null. */
    public ModuleDescriptor getModuleDescriptor(String moduleKey) {
        for (ModuleDescriptor moduleDescriptor : moduleDescriptors) {
            if (moduleDescriptor.getKey().equals(moduleKey)) {
                return moduleDescriptor;
            }
        }
        return null;
    }
}
