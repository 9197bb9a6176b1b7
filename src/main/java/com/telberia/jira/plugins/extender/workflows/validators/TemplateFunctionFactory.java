/*
 * Prepares the workflow editor screens for the template validator and stores the chosen template
 * id. The input screen lists the saved validator templates with the licence and plugin-removed
 * flags. The edit screen adds the stored id. The view screen looks the template up to show its
 * name, description and disabled state.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

public class TemplateFunctionFactory extends AbstractWorkflowPluginFactory
        implements WorkflowPluginValidatorFactory {
    private final ToolsHelper toolsHelper;

    public TemplateFunctionFactory(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        velocityParams.put("templates", toolsHelper.getSavedTemplates().getValidatorsTemplates());
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        velocityParams.put("templateId", toolsHelper.getWorkflowSingleValue(descriptor, "templateId"));
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        // Empty defaults keep the view renderable when no id is stored or when the id matches no
        // saved template. isDisabled is set only when a template is found.
        velocityParams.put("templateName", "");
        velocityParams.put("templateDescription", "");
        String templateId = toolsHelper.getWorkflowSingleValue(descriptor, "templateId");
        if (templateId != null && !templateId.equals("")) {
            // The stored id must be numeric, since Long.parseLong throws on any other text.
            Template template = toolsHelper.getSavedTemplates().getTemplate("validator", Long.parseLong(templateId));
            if (template != null) {
                velocityParams.put("templateName", template.getName());
                velocityParams.put("templateDescription", template.getDescription());
                velocityParams.put("isDisabled", template.isDisabled());
            }
        }
        velocityParams.put("templateId", toolsHelper.getWorkflowSingleValue(descriptor, "templateId"));
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        String selectedCFs = toolsHelper.extractWorkflowParams(params, "templateId");
        Map<String, String> mapParams = new HashMap<>();
        // The same id is stored under two keys. templateId is the one TemplateFunction reads when
        // the transition runs.
        mapParams.put("templateId", selectedCFs);
        mapParams.put("validatorExtenderTemplateId", selectedCFs);

        return mapParams;
    }
}
