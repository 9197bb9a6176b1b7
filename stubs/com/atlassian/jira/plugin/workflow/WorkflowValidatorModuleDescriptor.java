// Stand-in for Jira's WorkflowValidatorModuleDescriptor: a workflow-validator module of a plugin, its implementation class, factory and templates.
package com.atlassian.jira.plugin.workflow;

import com.atlassian.plugin.Plugin;

import java.util.Map;

public class WorkflowValidatorModuleDescriptor extends AbstractWorkflowModuleDescriptor {
    public WorkflowValidatorModuleDescriptor(Plugin plugin, String key, String name, String description, Class<?> implementationClass) {
        this(plugin, key, name, description, implementationClass, null, null);
    }

    public WorkflowValidatorModuleDescriptor(Plugin plugin, String key, String name, String description, Class<?> implementationClass,
            Class<?> factoryClass, Map<String, String> resources) {
        super(plugin, key, name, description, implementationClass, factoryClass, resources);
    }
}
