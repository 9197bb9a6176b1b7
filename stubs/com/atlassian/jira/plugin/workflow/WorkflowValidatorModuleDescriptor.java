// Stand-in for Jira's WorkflowValidatorModuleDescriptor: a workflow-validator module of a plugin.
package com.atlassian.jira.plugin.workflow;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public class WorkflowValidatorModuleDescriptor extends AbstractModuleDescriptor {
    public WorkflowValidatorModuleDescriptor(Plugin plugin, String key) {
        super(plugin, key);
    }
}
