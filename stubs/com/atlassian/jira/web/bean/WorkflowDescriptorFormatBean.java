// Stand-in for Jira's WorkflowDescriptorFormatBean: describes a condition, validator or function of a transition by
// the workflow module (of the set plugin type) whose class it runs: the module's view, else its description or name.
package com.atlassian.jira.web.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowConditionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowFunctionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowValidatorModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collections;
import java.util.Map;

public class WorkflowDescriptorFormatBean {
    private final ModuleDescriptorFactory moduleDescriptorFactory;
    private String pluginType;

    public WorkflowDescriptorFormatBean(ModuleDescriptorFactory moduleDescriptorFactory) {
        this.moduleDescriptorFactory = moduleDescriptorFactory;
    }

    /** "workflow-condition", "workflow-validator" or "workflow-function". */
    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    /** The description of the descriptor, or null when no enabled module of the plugin type runs its class. */
    public WorkflowDescriptorInfo formatDescriptor(AbstractDescriptor descriptor) {
        Object className = args(descriptor).get("class.name");
        if (className == null) {
            return null;
        }
        for (ModuleDescriptor module : ComponentAccessor.getPluginAccessor().getEnabledModuleDescriptorsByClass(moduleClass())) {
            Class<?> implementation = implementationClass(module);
            if (implementation != null && implementation.getName().equals(className.toString())) {
                String view = ((AbstractWorkflowModuleDescriptor) module).getHtml("view", descriptor);
                String text = view != null ? view : module.getDescription() != null ? module.getDescription() : module.getDisplayName();
                return new WorkflowDescriptorInfo(text);
            }
        }
        return null;
    }

    private Class<? extends ModuleDescriptor> moduleClass() {
        if ("workflow-condition".equals(pluginType)) {
            return WorkflowConditionModuleDescriptor.class;
        }
        if ("workflow-validator".equals(pluginType)) {
            return WorkflowValidatorModuleDescriptor.class;
        }
        return WorkflowFunctionModuleDescriptor.class;
    }

    private static Class<?> implementationClass(ModuleDescriptor module) {
        if (module instanceof WorkflowConditionModuleDescriptor) {
            return ((WorkflowConditionModuleDescriptor) module).getImplementationClass();
        }
        if (module instanceof WorkflowValidatorModuleDescriptor) {
            return ((WorkflowValidatorModuleDescriptor) module).getImplementationClass();
        }
        if (module instanceof WorkflowFunctionModuleDescriptor) {
            return ((WorkflowFunctionModuleDescriptor) module).getImplementationClass();
        }
        return null;
    }

    private static Map<String, Object> args(AbstractDescriptor descriptor) {
        if (descriptor instanceof ConditionDescriptor) {
            return ((ConditionDescriptor) descriptor).getArgs();
        }
        if (descriptor instanceof ValidatorDescriptor) {
            return ((ValidatorDescriptor) descriptor).getArgs();
        }
        if (descriptor instanceof FunctionDescriptor) {
            return ((FunctionDescriptor) descriptor).getArgs();
        }
        return Collections.emptyMap();
    }
}
