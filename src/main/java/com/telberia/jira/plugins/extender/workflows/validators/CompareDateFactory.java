/*
 * Supplies the Velocity parameters for the CompareDate validator's input, edit and view screens.
 * It also turns submitted form values into the string args that CompareDate.validate reads under
 * the same keys. Input lists every date field as a candidate and adds the license and
 * plugin-removal flags. Edit builds on input and adds the saved settings, with dateOne and dateTwo
 * resolved to Field objects. View builds on edit and replaces validationMessage with its
 * translated form.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class CompareDateFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginValidatorFactory {


	ToolsHelper toolsHelper;
	private final FieldService fieldService;

	public CompareDateFactory(ToolsHelper toolsHelper, FieldService fieldService) {
		this.fieldService = fieldService;
		this.toolsHelper = toolsHelper;

	}

	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		final Collection<Field> cfs = fieldService.getAllDateFields("");
		// The collection is wrapped as unmodifiable so the template cannot change the one
		// FieldService returned.
		velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
		velocityParams.put("license", toolsHelper.isLicenseIsValid());
		velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
	}

	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		// Field ids are turned into Field objects so the template can preselect them; the other
		// settings go through as raw strings.
		velocityParams.put("dateOne", getSelectedValues(descriptor, "dateOne"));
		velocityParams.put("condition", toolsHelper.getWorkflowSingleValue(descriptor, "condition"));
		velocityParams.put("dateTwo", getSelectedValues(descriptor, "dateTwo"));
		velocityParams.put("compareWith", toolsHelper.getWorkflowSingleValue(descriptor, "compareWith"));
		velocityParams.put("includeTime", toolsHelper.getWorkflowSingleValue(descriptor, "includeTime"));
		velocityParams.put("expression", toolsHelper.getWorkflowSingleValue(descriptor, "expression"));
		velocityParams.put("validationMessage", toolsHelper.getWorkflowSingleValue(descriptor, "validationMessage"));
		velocityParams.put("bindToFields", toolsHelper.getWorkflowSingleValue(descriptor, "bindToFields"));
	}

	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		// Edit calls input again, so the input params are written twice with the same values; the
		// translated message then replaces the raw one that edit set.
		getVelocityParamsForEdit(velocityParams, descriptor);
		velocityParams.put("validationMessage",
				fieldService.getTranslatedErrorMessage(toolsHelper.getWorkflowSingleValue(descriptor, "validationMessage")));
	}

	/**
	 * Each key here must match the key CompareDate.validate reads from args; renaming one on only
	 * one side leaves that setting null at validation time.
	 */
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {

		String dateOne = toolsHelper.extractWorkflowParams(params, "dateOne");
		String condition = toolsHelper.extractWorkflowParams(params, "condition");
		String dateTwo = toolsHelper.extractWorkflowParams(params, "dateTwo");
		String includeTime = toolsHelper.extractWorkflowParams(params, "includeTime");
		String compareWith = toolsHelper.extractWorkflowParams(params, "compareWith");
		String expression = toolsHelper.extractWorkflowParams(params, "expression");
		String validationMessage = toolsHelper.extractWorkflowParams(params, "validationMessage");
		String bindToFields = toolsHelper.extractWorkflowParams(params, "bindToFields");
		Map<String, String> mapParams = new HashMap<>();
		mapParams.put("dateOne", dateOne);
		mapParams.put("condition", condition);
		mapParams.put("dateTwo", dateTwo);
		mapParams.put("includeTime", includeTime);
		mapParams.put("compareWith", compareWith);
		mapParams.put("expression", expression);
		mapParams.put("validationMessage", validationMessage);
		mapParams.put("bindToFields", bindToFields);


		return mapParams;
	}

	@SuppressWarnings("rawtypes")
	private Collection getSelectedValues(AbstractDescriptor descriptor, String paramName) {
		Collection<Field> selectedValues = new ArrayList<>();

		// Only validator descriptors carry the args map used here; any other descriptor is
		// rejected.
		if (!(descriptor instanceof ValidatorDescriptor))
			throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");

		ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
		String values = (String) validatorDescriptor.getArgs().get(paramName);

		// The stored value may list several ids separated by commas. Ids that no longer resolve to
		// a field are dropped, so a deleted field shrinks the selection instead of failing.
		for (StringTokenizer st = new StringTokenizer(values, ","); st.hasMoreTokens();) {
			String fieldKey = st.nextToken();
			Field field = fieldService.getFieldById(fieldKey);
			if (field != null)
				selectedValues.add(field);

		}

		return selectedValues;
	}
}
