// Stand-in for the plugin framework's PluginAccessor: the installed plugins, in memory; each one added is enabled.
package com.atlassian.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * getEnabledPlugin returns any added plugin here, unlike the plugin framework, which gives null
 * for a disabled plugin.
 */
public class PluginAccessor {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    public Plugin getPlugin(String pluginKey) {
        return plugins.get(pluginKey);
    }

    public Plugin getEnabledPlugin(String pluginKey) {
        return plugins.get(pluginKey);
    }

    public <D extends ModuleDescriptor> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        List<D> descriptors = new ArrayList<>();
        for (Plugin plugin : plugins.values()) {
            for (ModuleDescriptor descriptor : plugin.getModuleDescriptors()) {
                if (descriptorClass.isInstance(descriptor)) {
                    descriptors.add(descriptorClass.cast(descriptor));
                }
            }
        }
        return descriptors;
    }
}
