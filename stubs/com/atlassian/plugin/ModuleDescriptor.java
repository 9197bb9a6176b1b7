// Stand-in for the plugin framework's ModuleDescriptor: one module of a plugin, as atlassian-plugin.xml declares it.
package com.atlassian.plugin;

public interface ModuleDescriptor {
    String getKey();

    String getPluginKey();

    String getCompleteKey();

    String getName();

    String getDescription();

    String getDisplayName();
}
