// Stand-in for Jira's WorkflowFunctionModuleDescriptor: a workflow-function module of a plugin, its implementation class, factory and templates.
package com.atlassian.jira.plugin.workflow;

import com.atlassian.plugin.Plugin;

import java.util.Map;

public class WorkflowFunctionModuleDescriptor extends AbstractWorkflowModuleDescriptor {
    public WorkflowFunctionModuleDescriptor(Plugin plugin, String key, String name, String description, Class<?> implementationClass) {
        this(plugin, key, name, description, implementationClass, null, null);
    }

    public WorkflowFunctionModuleDescriptor(Plugin plugin, String key, String name, String description, Class<?> implementationClass,
            Class<?> factoryClass, Map<String, String> resources) {
        super(plugin, key, name, description, implementationClass, factoryClass, resources);
    }
}
