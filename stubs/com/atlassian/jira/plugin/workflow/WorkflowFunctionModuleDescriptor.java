// Stand-in for Jira's WorkflowFunctionModuleDescriptor: a workflow-function module of a plugin.
package com.atlassian.jira.plugin.workflow;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public class WorkflowFunctionModuleDescriptor extends AbstractModuleDescriptor {
    public WorkflowFunctionModuleDescriptor(Plugin plugin, String key) {
        super(plugin, key);
    }
}
