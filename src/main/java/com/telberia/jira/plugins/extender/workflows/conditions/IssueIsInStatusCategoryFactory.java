/*
 * Builds the Velocity parameters for the add, edit and view screens of the status-category
 * condition and turns the submitted form back into the string arguments the condition reads at run
 * time. The input screen gets the user-visible categories, the default operator and issue choice,
 * and the license and plugin-removal flags. Edit and view add the stored selection, resolving its
 * comma-separated keys back into category objects. The argument keys written by
 * getDescriptorParams must match those that IssueIsInStatusCategory reads.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.config.StatusCategoryManager;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class IssueIsInStatusCategoryFactory extends AbstractWorkflowPluginFactory implements
		WorkflowPluginConditionFactory {
	private static final Logger log = Logger.getLogger(IssueIsInStatusCategoryFactory.class);

	private final ToolsHelper toolsHelper;

	private final StatusCategoryManager statusCategoryManager;

	public IssueIsInStatusCategoryFactory(ToolsHelper toolsHelper, @JiraImport StatusCategoryManager statusCategoryManager) {
		this.statusCategoryManager = statusCategoryManager;
		this.toolsHelper = toolsHelper;
	}

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		Collection<StatusCategory> statusesCategory = this.statusCategoryManager.getUserVisibleStatusCategories();

		velocityParams.put("statusesCategory", Collections.unmodifiableCollection(statusesCategory));
		velocityParams.put("operator", this.toolsHelper.getDefaultOperatorIn());
		velocityParams.put("issueToCheck", this.toolsHelper.getDefaultOperatorIssue());
		velocityParams.put("license", this.toolsHelper.isLicenseIsValid());
		velocityParams.put("pluginRemoved", this.toolsHelper.isPluginRemoved());
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		velocityParams.put("selectedStatusesCategory", getSelectedValues(descriptor, "selectedStatusesCategory"));
		velocityParams.put("operator", this.toolsHelper.getWorkflowSingleValue(descriptor, "operator"));
		velocityParams.put("issueToCheck", this.toolsHelper.getWorkflowSingleValue(descriptor, "issueToCheck"));
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForEdit(velocityParams, descriptor);
	}

	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		String selectedStatusesCategory = this.toolsHelper.extractWorkflowParams(params, "selectedStatusesCategory");
		String operator = this.toolsHelper.extractWorkflowParams(params, "operator");
		String issueToCheck = this.toolsHelper.extractWorkflowParams(params, "issueToCheck");

		Map<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("selectedStatusesCategory", selectedStatusesCategory);
		mapParams.put("operator", operator);
		mapParams.put("issueToCheck", issueToCheck);

		return mapParams;
	}

	@SuppressWarnings("rawtypes")
	private Collection getSelectedValues(AbstractDescriptor descriptor, String paramName) {
		Collection<StatusCategory> selectedValues = new ArrayList<StatusCategory>();

		if (!(descriptor instanceof ConditionDescriptor)) {
			throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
		}

		ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
		String values = (String) conditionDescriptor.getArgs().get(paramName);

		StringTokenizer st = new StringTokenizer(values, ",");

		while (st.hasMoreTokens()) {
			String statusCategoryKey = st.nextToken();

			StatusCategory statusCategory = this.statusCategoryManager.getStatusCategoryByKey(statusCategoryKey);
			if (statusCategory != null)
				selectedValues.add(statusCategory);
		}

		return selectedValues;
	}
}
