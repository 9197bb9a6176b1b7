/*
 * Configures the DisabledFunction validator, which holds a validator definition as XML that the
 * shown code never runs. Only the "xml" parameter is saved, and the edit screen shows it raw. View
 * renders the definition as HTML through WorkflowFunctionHelper, either by parsing the XML or,
 * when the descriptor has a non-empty "content" value, by loading the function from storage. All
 * three screens share the license and plugin-removal flags set by input.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DisabledFunctionFactory extends AbstractWorkflowPluginFactory  implements WorkflowPluginValidatorFactory {

	private static final Logger log = Logger.getLogger(DisabledFunctionFactory.class);
	private static final String PLUGIN_TYPE = "workflow-validator";
	private static final String FUNCTION = "validator";

	private final ToolsHelper toolsHelper;	
	private final WorkflowFunctionHelper workflowFunctionHelper;
	
	public DisabledFunctionFactory(ToolsHelper toolsHelper,WorkflowFunctionHelper workflowFunctionHelper) {
		this.toolsHelper = toolsHelper;
		this.workflowFunctionHelper = workflowFunctionHelper;
	}

	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {

		velocityParams.put("license", toolsHelper.isLicenseIsValid());
		velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
	}

	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		velocityParams.put("xml", toolsHelper.getWorkflowSingleValue(descriptor, "xml"));
	}

	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {

		getVelocityParamsForInput(velocityParams);
		
		String functionXml = toolsHelper.getWorkflowSingleValue(descriptor, "xml");
		
		// check if object has id saved in jira workflow plugin store 
		String content = toolsHelper.getWorkflowSingleValue(descriptor, "content");
		String html = "";

		// content is empty
		if (content == null || content.equals("")) {

			// A null descriptor parsed from the XML leaves html empty; otherwise its "class.name"
			// arg names the implementation passed for rendering.
			ValidatorDescriptor function = workflowFunctionHelper.getValidatorDescriptorFromXml(functionXml);
			if (function != null) {
				String functionClazz = function.getArgs().get("class.name").toString();	
				html = workflowFunctionHelper.getFunctionHtml(PLUGIN_TYPE, function, functionClazz, false);
			}
		} else // get function from jira workflow plugin store
			html = workflowFunctionHelper.showWorkflowFunctionFromStorage(FUNCTION, PLUGIN_TYPE, content, false);

		// id is the current time in milliseconds, so each render gets a different value.
		velocityParams.put("id", new Date().getTime());
		velocityParams.put("success", "ok");
		velocityParams.put("html", html);
	}

	/**
	 * Only "xml" is persisted; the "content" value read by the view method is never written here.
	 */
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		String xml = toolsHelper.extractWorkflowParams(params, "xml");
		Map<String, String> mapParams = new HashMap<>();
		mapParams.put("xml", xml);
		return mapParams;
	}

}
