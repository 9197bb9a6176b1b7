/*
 * Builds the configuration screens for the user-to-group post-function and stores the chosen
 * settings. The input screen lists text and group-picker fields as group sources, user-picker
 * fields as user sources and groups from the group picker search, plus license and plugin-removed
 * flags. Edit and view add the saved choices, parsing the comma-separated field ids and group
 * names stored in the descriptor back into Field and Group objects. getDescriptorParams writes the
 * form values back as the five string arguments that AddRemoveUserFromToGroup reads at run time.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class AddRemoveUserFromToGroupFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

	private static final Logger log = Logger.getLogger(AddRemoveUserFromToGroupFactory.class);
	private final ToolsHelper toolsHelper;
	private final FieldService fieldService;
	private final GroupPickerSearchService groupPickerSearchService;
	private final CustomFieldManager customFieldManager;
	private final FieldManager fieldManager;

	public AddRemoveUserFromToGroupFactory( @JiraImport FieldManager fieldManager, 
			@JiraImport GroupPickerSearchService groupPickerSearchService,
			@JiraImport CustomFieldManager customFieldManager,
			FieldService fieldService,
			ToolsHelper toolsHelper) {
		this.toolsHelper = toolsHelper;
		this.fieldManager = fieldManager;
		this.fieldService = fieldService;
		this.groupPickerSearchService = groupPickerSearchService;
		this.customFieldManager = customFieldManager;
	}

	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		// Text fields and group-picker fields are merged into one collection because either kind
		// can name a group at run time; the group-picker fields are added to the collection
		// returned for text fields.
		Collection<Field> groupAndTextFields = fieldService.getTextFields();
		groupAndTextFields.addAll(fieldService.getGroupPickerFields());
		Collection<Field> users = fieldService.getUserPickerFields();
		Collection<Group> groupList = groupPickerSearchService.findGroups("");
		// Collections are wrapped read-only before they reach the template.
		velocityParams.put("groups", Collections.unmodifiableCollection(groupList));
		velocityParams.put("groupAndTextFields", Collections.unmodifiableCollection(groupAndTextFields));

		velocityParams.put("users", Collections.unmodifiableCollection(users));
		velocityParams.put("license", toolsHelper.isLicenseIsValid());
		velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
	}

	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);

		// selectedCFs and selectedCfGroups both hold field ids, so both go through
		// getSelectedValuesCf; selectedGroups holds group names.
		velocityParams.put("selectedCFs", getSelectedValuesCf(descriptor, "selectedCFs"));
		velocityParams.put("selectedGroups", getSelectedValuesGroup(descriptor, "selectedGroups"));
		velocityParams.put("selectedCfGroups", getSelectedValuesCf(descriptor, "selectedCfGroups"));
		velocityParams.put("to", toolsHelper.getWorkflowSingleValue(descriptor, "to"));
		velocityParams.put("action", toolsHelper.getWorkflowSingleValue(descriptor, "action"));
	}

	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		// View offers the template the same values as edit, including the input-screen lists.
		getVelocityParamsForEdit(velocityParams, descriptor);
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		// Each value is kept as the string the form submitted, so the lists stay comma-separated,
		// e.g. "dev,qa".
		Map<String, String> mapParams = new HashMap<String, String>();
		String to = toolsHelper.extractWorkflowParams(params, "to");
		String selectedCFs = toolsHelper.extractWorkflowParams(params, "selectedCFs");
		String selectedGroups = toolsHelper.extractWorkflowParams(params, "selectedGroups");
		String selectedCfGroups = toolsHelper.extractWorkflowParams(params, "selectedCfGroups");

		String action = toolsHelper.extractWorkflowParams(params, "action");
		mapParams.put("action", action);
		mapParams.put("to", to);
		mapParams.put("selectedCFs", selectedCFs);
		mapParams.put("selectedGroups", selectedGroups);
		mapParams.put("selectedCfGroups", selectedCfGroups);

		return mapParams;
	}

	private Collection getSelectedValuesGroup(AbstractDescriptor descriptor, String paramName) {
		Collection<Group> selectedValues = new ArrayList<Group>();
		// Only function descriptors carry the args map read below; any other descriptor is
		// rejected.
		if (!(descriptor instanceof FunctionDescriptor)) {
			throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
		}
		FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
		String values = (String) functionDescriptor.getArgs().get(paramName);
		// For example "dev,qa" gives two lookups; a name the search service does not return is
		// left out, so a deleted group silently drops off the edit screen.
		StringTokenizer st = new StringTokenizer(values, ",");
		while (st.hasMoreTokens()) {
			String groupName = st.nextToken();
			Group group = groupPickerSearchService.getGroupByName(groupName);

			if (group != null) {
				selectedValues.add(group);
			}
		}

		return selectedValues;
	}

	private Collection getSelectedValuesCf(AbstractDescriptor descriptor, String paramName) {
		Collection<Field> selectedValues = new ArrayList<Field>();
		if (!(descriptor instanceof FunctionDescriptor)) {
			throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
		}
		FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
		String values = (String) functionDescriptor.getArgs().get(paramName);
		StringTokenizer st = new StringTokenizer(values, ",");
		while (st.hasMoreTokens()) {
			String cfId = st.nextToken();
			// Ids that no longer resolve to a field are dropped rather than failing the screen.
			Field field = fieldService.getFieldById(cfId);
			if (field != null) {
				selectedValues.add(field);
			}
		}

		return selectedValues;
	}

}
