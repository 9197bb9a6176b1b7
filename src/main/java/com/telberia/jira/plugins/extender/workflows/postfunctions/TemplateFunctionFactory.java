/*
 * Configuration factory behind TemplateFunction. It offers the saved post-function templates for
 * selection, shows the chosen template's name, description and disabled flag, and stores the
 * selected id. Every screen also gets the license and plugin-removed flags.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

public class TemplateFunctionFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory 
{
	private final ToolsHelper toolsHelper;

	public TemplateFunctionFactory(final ToolsHelper toolsHelper)
	{
		this.toolsHelper = toolsHelper;
	}
	
	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
	{
		velocityParams.put("templates", toolsHelper.getSavedTemplates().getPostFunctionsTemplates());
		velocityParams.put("license", toolsHelper.isLicenseIsValid());
		velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		getVelocityParamsForInput(velocityParams);
		velocityParams.put("templateId", toolsHelper.getWorkflowSingleValue(descriptor, "templateId"));
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		getVelocityParamsForInput(velocityParams);
		
		// The empty defaults keep the view template working when no id is stored or the template
		// no longer exists. "isDisabled" is set only when the template is found.
		velocityParams.put("templateName", "");
		velocityParams.put("templateDescription", "");
		
		final String templateId = toolsHelper.getWorkflowSingleValue(descriptor, "templateId");
		if ((templateId != null) && !templateId.equals("")) {
			// Uses the same "postFunction" category key that TemplateFunction uses to load the
			// template at run time.
			Template template = toolsHelper.getSavedTemplates().getTemplate("postFunction", Long.parseLong(templateId));
			if (template != null) {
				velocityParams.put("templateName", template.getName());
				velocityParams.put("templateDescription", template.getDescription());
				velocityParams.put("isDisabled", template.isDisabled());
			}
		}

		// "templateId" is put last, from the raw descriptor value, whether or not a template was
		// found.
		velocityParams.put("templateId", toolsHelper.getWorkflowSingleValue(descriptor, "templateId"));
	}

	@Override
	public Map<String, String> getDescriptorParams(final Map<String, Object> params) {
		final String selectedCFs = toolsHelper.extractWorkflowParams(params, "templateId");
		final Map<String, String> mapParams = new HashMap<>();
		// The same id is stored under two keys: "templateId", which TemplateFunction reads, and
		// "postFunctionExtenderTemplateId".
		mapParams.put("templateId", selectedCFs);

		mapParams.put("postFunctionExtenderTemplateId", selectedCFs);

		return mapParams;
	}	
}
