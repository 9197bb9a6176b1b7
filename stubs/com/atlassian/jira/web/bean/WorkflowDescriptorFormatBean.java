// Stand-in for Jira's WorkflowDescriptorFormatBean: formats workflow descriptors with the module descriptors.
package com.atlassian.jira.web.bean;

import com.atlassian.plugin.ModuleDescriptorFactory;

public class WorkflowDescriptorFormatBean {
    private final ModuleDescriptorFactory moduleDescriptorFactory;

    public WorkflowDescriptorFormatBean(ModuleDescriptorFactory moduleDescriptorFactory) {
        this.moduleDescriptorFactory = moduleDescriptorFactory;
    }
}
