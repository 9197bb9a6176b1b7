// Stand-in for Jira's WorkflowPluginFactory: template parameters of a workflow module, and form values to descriptor args.
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Map;

public interface WorkflowPluginFactory {
    /** resourceName is the velocity resource of the module: "input-parameters", "edit-parameters" or "view". */
    Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

    Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
