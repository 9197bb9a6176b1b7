// Stand-in for Jira's WorkflowFunctionModuleDescriptor: a workflow-function module of a plugin and its implementation class.
package com.atlassian.jira.plugin.workflow;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public class WorkflowFunctionModuleDescriptor extends AbstractModuleDescriptor {
    private final Class<?> implementationClass;

    public WorkflowFunctionModuleDescriptor(Plugin plugin, String key, String name, String description, Class<?> implementationClass) {
        super(plugin, key, name, description);
        this.implementationClass = implementationClass;
    }

    public Class<?> getImplementationClass() {
        return implementationClass;
    }
}
