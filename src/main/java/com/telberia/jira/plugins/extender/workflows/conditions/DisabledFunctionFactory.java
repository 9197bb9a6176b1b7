/*
 * Configures a condition that carries another workflow condition as stored XML and, when viewed,
 * renders that embedded condition's HTML through WorkflowFunctionHelper. Add and edit supply the
 * license and plugin-removed flags, and edit also returns the stored xml argument. Saving keeps
 * only that xml argument.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Factory class that is used to get and store workflow configuration.
 */
public class DisabledFunctionFactory
        extends AbstractWorkflowPluginFactory
        implements WorkflowPluginConditionFactory
{
    private static final Logger log = Logger.getLogger(DisabledFunctionFactory.class);

    /**
     * Type and kind labels passed to WorkflowFunctionHelper so that it renders the embedded
     * descriptor as a workflow condition.
     */
    private static final String PLUGIN_TYPE = "workflow-condition";
    private static final String FUNCTION = "condition";
    
    private final ToolsHelper toolsHelper;
    private final WorkflowFunctionHelper workflowFunctionHelper;

    public DisabledFunctionFactory(final ToolsHelper toolsHelper,
    		final WorkflowFunctionHelper workflowFunctionHelper) {
        this.toolsHelper = toolsHelper;
        this.workflowFunctionHelper = workflowFunctionHelper;
    }

    /* (non-Javadoc)
	 * @see com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory#getVelocityParamsForInput(java.util.Map)
	 */
	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory#getVelocityParamsForEdit(java.util.Map, com.opensymphony.workflow.loader.AbstractDescriptor)
	 */
	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
        velocityParams.put("xml", toolsHelper.getWorkflowSingleValue(descriptor, "xml"));
	}

	protected void getVelocityParamsForView(final Map<String, Object> velocityParams, final AbstractDescriptor descriptor)
    {
    	getVelocityParamsForInput(velocityParams);
    	
    	String functionXml = toolsHelper.getWorkflowSingleValue(descriptor, "xml");
    	String content = toolsHelper.getWorkflowSingleValue(descriptor, "content");
    	
    	String html = "";
    	
    	// A non-empty content argument takes priority and is rendered from storage; only when it
    	// is absent is the xml argument parsed into a ConditionDescriptor.
    	if (content != null && !content.equals("")) {
    		html = workflowFunctionHelper.showWorkflowFunctionFromStorage(FUNCTION, PLUGIN_TYPE, content, false);
    	} else {
    		ConditionDescriptor function = workflowFunctionHelper.getConditionDescriptorFromXml(functionXml);
    		// If the XML yields no descriptor, html stays empty and the view shows nothing for the
    		// embedded condition.
    		if (function != null) {
    			// The class.name argument of the parsed descriptor selects the implementation
    			// whose HTML is produced.
    			html = workflowFunctionHelper.getFunctionHtml(PLUGIN_TYPE, function, function.getArgs().get("class.name").toString(), false);
    		}
    	}
    	
    	// The current time in milliseconds serves as an id value for the template, and differs
    	// between views rendered at different moments.
    	velocityParams.put("id", new Date().getTime());
        velocityParams.put("success", "ok");
    	velocityParams.put("html", html);
    }

    public Map<String, String> getDescriptorParams(final Map<String, Object> params)
    {
        // Only the xml argument is written by this method; nothing is saved under content here.
        final String xml = toolsHelper.extractWorkflowParams(params, "xml");
        final Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("xml", xml);
        return mapParams;
    }
}
