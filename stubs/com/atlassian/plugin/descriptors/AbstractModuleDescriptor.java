// Stand-in for the plugin framework's AbstractModuleDescriptor: one module of a plugin, with its key, name and description.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

public abstract class AbstractModuleDescriptor implements ModuleDescriptor {
    private final Plugin plugin;
    private final String key;
    private final String name;
    private final String description;

    protected AbstractModuleDescriptor(Plugin plugin, String key) {
        this(plugin, key, null, null);
    }

    protected AbstractModuleDescriptor(Plugin plugin, String key, String name, String description) {
        this.plugin = plugin;
        this.key = key;
        this.name = name;
        this.description = description;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getPluginKey() {
        return plugin.getKey();
    }

    @Override
    public String getCompleteKey() {
        return getPluginKey() + ":" + key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /** The module's name, or its key when atlassian-plugin.xml gives it no name. */
    @Override
    public String getDisplayName() {
        return name != null ? name : key;
    }
}
