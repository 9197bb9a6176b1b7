package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory class that is used to get and store workflow configuration.
 */
public class AddNotesFactory
        extends AbstractWorkflowPluginFactory
        implements WorkflowPluginConditionFactory
{
    private final ToolsHelper toolsHelper;

    public AddNotesFactory(final ToolsHelper toolsHelper)
    {
        this.toolsHelper = toolsHelper;
    }

    /**
     * Provides the parameters for the UI when the condition is added.
     */
    protected void getVelocityParamsForInput(final Map<String, Object> velocityParams)
    {
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    /**
     * Provides the parameters for the UI when the condition is edited.
     */
    protected void getVelocityParamsForEdit(final Map<String, Object> velocityParams, final AbstractDescriptor descriptor)
    {
        getVelocityParamsForInput(velocityParams);
        velocityParams.put("notes", toolsHelper.getWorkflowSingleValue(descriptor, "notes"));
        velocityParams.put("notesStyle", toolsHelper.getWorkflowSingleValue(descriptor, "notesStyle"));
    }

    /**
     * Provides the parameters for the UI when the condition is viewed.
     */
    protected void getVelocityParamsForView(final Map<String, Object> velocityParams, final AbstractDescriptor descriptor)
    {
        velocityParams.put("informations", "(this condition always is <b>true</b>)");
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
        velocityParams.put("notesStyle", toolsHelper.getWorkflowSingleValue(descriptor, "notesStyle"));
        velocityParams.put("notes", toolsHelper.removeJavaScriptTag(toolsHelper.getWorkflowSingleValue(descriptor, "notes").replaceAll("\n", "<br>")));
    }

    /**
     * Returns the values to store in the workflow descriptor when the condition is saved.
     */
    public Map<String, String> getDescriptorParams(final Map<String, Object> params)
    {
        final String notes = toolsHelper.extractWorkflowParams(params, "notes");
        final String notesStyle = toolsHelper.extractWorkflowParams(params, "notesStyle");
        final Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("notes", notes);
        mapParams.put("notesStyle", notesStyle);
        return mapParams;
    }
}
