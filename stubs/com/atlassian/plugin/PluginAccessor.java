// Stand-in for the plugin framework's PluginAccessor: the enabled plugins, in memory.
package com.atlassian.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginAccessor {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    public Plugin getEnabledPlugin(String pluginKey) {
        return plugins.get(pluginKey);
    }

    public <D> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        List<D> descriptors = new ArrayList<>();
        for (Plugin plugin : plugins.values()) {
            for (Object descriptor : plugin.getModuleDescriptors()) {
                if (descriptorClass.isInstance(descriptor)) {
                    descriptors.add(descriptorClass.cast(descriptor));
                }
            }
        }
        return descriptors;
    }
}
