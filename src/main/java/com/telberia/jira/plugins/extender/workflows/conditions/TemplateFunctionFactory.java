/*
 * Backs the configuration screens of the template-based workflow condition and stores the chosen
 * template id as its argument. The input screen offers the saved condition templates and edit adds
 * the stored id. The view screen also looks up the template's name, description and disabled flag
 * for display.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

public class TemplateFunctionFactory  extends AbstractWorkflowPluginFactory implements WorkflowPluginConditionFactory {

    private final ToolsHelper toolsHelper;

    public TemplateFunctionFactory(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        velocityParams.put("templates", toolsHelper.getSavedTemplates().getConditionsTemplates());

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
        // View starts from the input parameters, so it also carries the template list and the
        // license flags.
        getVelocityParamsForInput(velocityParams);

        // These defaults keep the view renderable when no id is stored or the template no longer
        // exists; isDisabled is set only when the template is found.
        velocityParams.put("templateName", "");
        velocityParams.put("templateDescription", "");
        String templateId = toolsHelper.getWorkflowSingleValue(descriptor, "templateId");
        if(templateId != null && !templateId.equals("")) {
            // Uses the same condition category as the evaluating condition, so the template shown
            // here is the one that runs.
            Template template =  toolsHelper.getSavedTemplates().getTemplate("condition", Long.parseLong(templateId));
            if(template != null) {
                velocityParams.put("templateName", template.getName());
                velocityParams.put("templateDescription", template.getDescription());
                velocityParams.put("isDisabled", template.isDisabled());
            }
        }

        velocityParams.put("templateId", toolsHelper.getWorkflowSingleValue(descriptor, "templateId"));
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        // The selected template id is saved under two keys with the same value; templateId is the
        // key read by the condition and by the edit and view screens.
        String selectedCFs = toolsHelper.extractWorkflowParams(params, "templateId");

        Map<String, String> mapParams = new HashMap<>();
        mapParams.put("templateId", selectedCFs);
        mapParams.put("conditionExtenderTemplateId", selectedCFs);

        return mapParams;
    }

}
