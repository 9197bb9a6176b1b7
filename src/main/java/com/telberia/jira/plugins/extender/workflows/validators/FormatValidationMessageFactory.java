/*
 * Supplies Velocity parameters for the configuration screens of the FormatValidationMessage
 * validator and converts submitted form values into descriptor arguments. Input exposes only the
 * license and removal flags; edit adds the stored toHtml and messageType values; view reuses edit
 * without changes. getDescriptorParams stores the same two keys that edit reads back and that
 * FormatValidationMessage reads at run time.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation {@link AbstractWorkflowPluginFactory} for the workflow function
 * "Format Validation Message"
 */
public class FormatValidationMessageFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginValidatorFactory {
    private final static Logger log = Logger.getLogger(FormatValidationMessageFactory.class);

    /**
     * Injected helper that reads stored descriptor values, extracts form parameters and reports
     * license state.
     */
    private final ToolsHelper toolsHelper;

    /*
     * Initializes OSGi interface implementations via constructor injection.
     */
    public FormatValidationMessageFactory(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Edit starts from the input flags so that both screens get the license and removal
        // values.
        getVelocityParamsForInput(velocityParams);
        velocityParams.put("toHtml", toolsHelper.getWorkflowSingleValue(descriptor, "toHtml"));

        velocityParams.put("messageType", toolsHelper.getWorkflowSingleValue(descriptor, "messageType"));
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Input runs twice, once here and once inside edit; the second run only writes the same
        // keys again.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {

        String toHtml = toolsHelper.extractWorkflowParams(params, "toHtml");
        String messageType = toolsHelper.extractWorkflowParams(params, "messageType");

        // Keys here must match those read in getVelocityParamsForEdit and in
        // FormatValidationMessage.validate, or saved settings would not be found.
        Map<String, String> mapParams = new HashMap<>();

        mapParams.put("toHtml", toHtml);
        mapParams.put("messageType", messageType);

        return mapParams;
    }
}
