/*
 * Supplies the Velocity template values for a post-function that holds free-text notes and a style
 * setting, and turns the submitted form back into the two stored descriptor arguments. Every
 * screen gets the license and plugin-removed flags. The edit screen shows the raw stored notes,
 * while the view screen converts line breaks to HTML and strips script tags before display.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

public class AddNotesFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

    private final ToolsHelper toolsHelper;

    public AddNotesFactory(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    /**
     * The input screen has no stored descriptor yet, so only the two status flags are offered
     * here.
     */
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @SuppressWarnings("unchecked")
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        velocityParams.put("notes", toolsHelper.getWorkflowSingleValue(descriptor, "notes"));
        velocityParams.put("notesStyle", toolsHelper.getWorkflowSingleValue(descriptor, "notesStyle"));
    }

    @SuppressWarnings("unchecked")
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        velocityParams.put("notesStyle", toolsHelper.getWorkflowSingleValue(descriptor, "notesStyle"));
        // Newlines become <br> before script tags are removed, so a stored note of "a\nb" is shown
        // as "a<br>b"; edit keeps the raw text so the textarea shows exactly what was saved.
        velocityParams.put("notes", toolsHelper.removeJavaScriptTag(
                toolsHelper.getWorkflowSingleValue(descriptor, "notes").replaceAll("\n", "<br>")));
    }

    /**
     * Whatever the form held for notes and notesStyle is stored under the same keys that the edit
     * and view methods read back.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        String notes = toolsHelper.extractWorkflowParams(params, "notes");
        String notesStyle = toolsHelper.extractWorkflowParams(params, "notesStyle");

        Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("notes", notes);
        mapParams.put("notesStyle", notesStyle);

        return mapParams;
    }
}
