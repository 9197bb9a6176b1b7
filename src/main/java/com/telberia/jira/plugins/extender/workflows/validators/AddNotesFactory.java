/*
 * Supplies the Velocity parameters for the AddNotes validator's screens and saves its two
 * settings, "notes" and "notesStyle", as descriptor args. Every screen gets the license and
 * plugin-removal flags from the input method. Edit adds the raw saved values, and view adds a
 * display form of the notes.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

public class AddNotesFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginValidatorFactory {


	ToolsHelper toolsHelper;

	public AddNotesFactory(ToolsHelper toolsHelper) {
		this.toolsHelper = toolsHelper;
	}

	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {

		velocityParams.put("license", toolsHelper.isLicenseIsValid());
		velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
	}

	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {

		getVelocityParamsForInput(velocityParams);
		// Edit shows the notes exactly as saved, so the form round-trips the text unchanged.
		velocityParams.put("notes", toolsHelper.getWorkflowSingleValue(descriptor, "notes"));
		velocityParams.put("notesStyle", toolsHelper.getWorkflowSingleValue(descriptor, "notesStyle"));
	}

	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		velocityParams.put("notesStyle", toolsHelper.getWorkflowSingleValue(descriptor, "notesStyle"));
		// Line breaks become <br> before removeJavaScriptTag runs, so multi-line notes keep their
		// layout in HTML; e.g. "a\nb" becomes "a<br>b".
		velocityParams.put("notes", toolsHelper.removeJavaScriptTag(toolsHelper.getWorkflowSingleValue(descriptor, "notes").replaceAll("\n", "<br>")));
	}

	public Map<String, String> getDescriptorParams(Map<String, Object> params) {

		// These keys match the ones the edit and view methods read back, and both values are
		// stored as extractWorkflowParams returns them.
		String notes = toolsHelper.extractWorkflowParams(params, "notes");
		String notesStyle = toolsHelper.extractWorkflowParams(params, "notesStyle");
		Map<String, String> mapParams = new HashMap<>();
		mapParams.put("notes", notes);
		mapParams.put("notesStyle", notesStyle);

		return mapParams;
	}

}
