// Stand-in for the plugin framework's ModuleDescriptorFactory: the host's maker of module descriptors (the start builds them itself; nothing is held here).
package com.atlassian.plugin;

public class ModuleDescriptorFactory {
}
