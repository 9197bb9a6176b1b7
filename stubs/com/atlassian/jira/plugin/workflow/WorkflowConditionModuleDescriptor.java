// Stand-in for Jira's WorkflowConditionModuleDescriptor: a workflow-condition module of a plugin.
package com.atlassian.jira.plugin.workflow;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public class WorkflowConditionModuleDescriptor extends AbstractModuleDescriptor {
    public WorkflowConditionModuleDescriptor(Plugin plugin, String key) {
        super(plugin, key);
    }
}
