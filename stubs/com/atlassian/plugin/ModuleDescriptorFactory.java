// Stand-in for the plugin framework's ModuleDescriptorFactory.
package com.atlassian.plugin;

public class ModuleDescriptorFactory {
}
