// Stand-in for Jira's JiraRendererModuleDescriptor: a renderer module of a plugin (wiki, plain text ...).
package com.atlassian.jira.plugin.renderer;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public class JiraRendererModuleDescriptor extends AbstractModuleDescriptor {
    public JiraRendererModuleDescriptor(Plugin plugin, String key, String name, String description) {
        super(plugin, key, name, description);
    }
}
