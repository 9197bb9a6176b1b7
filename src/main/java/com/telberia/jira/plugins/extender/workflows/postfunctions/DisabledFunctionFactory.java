/*
 * Builds the configuration screens for a post function entry that holds another function's
 * definition as an XML string under "xml". The input screen carries only the license and
 * plugin-removed flags. The edit screen gets the raw XML back. The view screen turns the stored
 * definition into HTML through WorkflowFunctionHelper, so the wrapped function can be shown.
 * getDescriptorParams saves only the xml parameter.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DisabledFunctionFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {
    /**
     * These plugin type and function kind values are passed to WorkflowFunctionHelper when it
     * renders the wrapped function's HTML.
     */
    private final static String PLUGIN_TYPE = "workflow-function";
    private final static String FUNCTION = "postFunction";
    private final static Logger log = Logger.getLogger(DisabledFunctionFactory.class);
    private final ToolsHelper toolsHelper;
    private final WorkflowFunctionHelper workflowFunctionHelper;

    public DisabledFunctionFactory(ToolsHelper toolsHelper,WorkflowFunctionHelper workflowFunctionHelper) {
        this.toolsHelper = toolsHelper;
        this.workflowFunctionHelper = workflowFunctionHelper;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        velocityParams.put("xml", toolsHelper.getWorkflowSingleValue(descriptor, "xml"));
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);

        final String functionXml = toolsHelper.getWorkflowSingleValue(descriptor, "xml");

        // A non-empty "content" parameter takes priority and is rendered from storage. The XML is
        // parsed only when content is missing or empty.
        final String content = toolsHelper.getWorkflowSingleValue(descriptor, "content");
        String html = "";

        if (content != null && !content.equals("")) {
            html = workflowFunctionHelper.showWorkflowFunctionFromStorage(FUNCTION, PLUGIN_TYPE, content, false);
        } else {
            final FunctionDescriptor function = workflowFunctionHelper.getFunctionDescriptorFromXml(functionXml);
            // If the XML does not parse into a descriptor, html stays empty. The parsed function
            // must have a "class.name" arg, because toString is called on it without a null check.
            if (function != null) {
                html = workflowFunctionHelper.getFunctionHtml(PLUGIN_TYPE, function, function.getArgs().get("class.name").toString(), false);
            }
        }
        // id is the current time in milliseconds, so each view render gets a different value.
        velocityParams.put("id", new Date().getTime());
        velocityParams.put("success", "ok");
        velocityParams.put("html", html);
    }

    /**
     * Only xml is saved here. This method never writes content, so the view reads content only if
     * the descriptor already has it.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        final String xml = toolsHelper.extractWorkflowParams(params, "xml");

        Map<String, String> mapParams = new HashMap<>();
        mapParams.put("xml", xml);
        return mapParams;
    }
}
