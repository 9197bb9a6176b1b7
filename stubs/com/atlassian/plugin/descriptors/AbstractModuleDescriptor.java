// Stand-in for the plugin framework's AbstractModuleDescriptor: one module of a plugin.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.Plugin;

public abstract class AbstractModuleDescriptor {
    private final Plugin plugin;
    private final String key;

    protected AbstractModuleDescriptor(Plugin plugin, String key) {
        this.plugin = plugin;
        this.key = key;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
