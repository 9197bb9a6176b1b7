/*
 * Supplies the configuration screens and saved parameters for the message post function that
 * DisplayMessage runs. getDescriptorParams saves six settings as plain strings: body, title, type,
 * autoClose, width and renderer. The edit screen returns them untouched for the form. The view
 * screen fills in defaults and prepares the body for display: it removes script tags, then either
 * converts wiki markup to HTML or turns newlines into line breaks. Every screen also gets the full
 * field list and the license and plugin-removed flags from the input step.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DisplayMessageFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    private final TextHelper textHelper;

    public DisplayMessageFactory(ToolsHelper toolsHelper, FieldService fieldService, TextHelper textHelper) {
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
        this.textHelper = textHelper;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        final Collection<Field> cfs = fieldService.getAllFields();
        // The full field list reaches the template under cfs as a read-only collection.
        velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        // Edit passes the stored values back as saved, with no defaults and no script removal, so
        // the form shows exactly what getDescriptorParams wrote.
        velocityParams.put("body", toolsHelper.getWorkflowSingleValue(descriptor, "body"));
        velocityParams.put("title", toolsHelper.getWorkflowSingleValue(descriptor, "title"));
        velocityParams.put("type", toolsHelper.getWorkflowSingleValue(descriptor, "type"));
        velocityParams.put("autoClose", toolsHelper.getWorkflowSingleValue(descriptor, "autoClose"));
        velocityParams.put("width", toolsHelper.getWorkflowSingleValue(descriptor, "width"));
        velocityParams.put("renderer", toolsHelper.getWorkflowSingleValue(descriptor, "renderer"));
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);

        velocityParams.put("title", toolsHelper.getWorkflowSingleValue(descriptor, "title"));
        velocityParams.put("type", toolsHelper.getWorkflowSingleValue(descriptor, "type"));
        velocityParams.put("autoClose", toolsHelper.getWorkflowSingleValue(descriptor, "autoClose"));

        Object widthObject = toolsHelper.getWorkflowSingleValue(descriptor, "width");
        // A missing width shows as "default", the same value DisplayMessage uses when none is set.
        final String width = widthObject == null ? "default" : widthObject + "";

        velocityParams.put("width", width);

        Object rendererObject = toolsHelper.getWorkflowSingleValue(descriptor, "renderer");
        // A missing renderer shows as "html".
        final String renderer = rendererObject == null ? "html" : rendererObject + "";
        velocityParams.put("renderer", renderer);

        Object bodyObject = toolsHelper.getWorkflowSingleValue(descriptor, "body");
        // A missing body becomes an empty string. Otherwise script tags are stripped before any
        // rendering.
        final String body = bodyObject == null ? "" : toolsHelper.removeJavaScriptTag(bodyObject + "");


        // Conversion happens only when the stored renderer is exactly "wikiMarkup". An empty or
        // any other value takes the plain path, where "a\nb" becomes "a<br>b".
        if (rendererObject != null && rendererObject.equals("wikiMarkup")) {
            velocityParams.put("body", textHelper.convertWikiMarkupToHtml(body));
        } else {
            velocityParams.put("body", body.replaceAll("\n", "<br>"));
        }
    }


    /**
     * Each value is copied as extracted, with no defaults applied. DisplayMessage and the view
     * screen fill in defaults when they read the values.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        final String body = toolsHelper.extractWorkflowParams(params, "body");
        final String title = toolsHelper.extractWorkflowParams(params, "title");
        final String type = toolsHelper.extractWorkflowParams(params, "type");
        final String autoClose = toolsHelper.extractWorkflowParams(params, "autoClose");
        final String width = toolsHelper.extractWorkflowParams(params, "width");
        final String renderer = toolsHelper.extractWorkflowParams(params, "renderer");


        Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("body", body);
        mapParams.put("title", title);
        mapParams.put("type", type);
        mapParams.put("autoClose", autoClose);
        mapParams.put("width", width);
        mapParams.put("renderer", renderer);
        return mapParams;
    }
}
