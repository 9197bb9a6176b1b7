/*
 * Supplies the Velocity parameters for configuring the status condition and converts the saved
 * form into the args map that IssueIsInStatus reads. The input screen lists every status from the
 * StatusManager, together with the default operator, the default issue choice and the license and
 * plugin-removal flags. Edit and view place the stored selectedStatuses, operator and issueToCheck
 * on top, resolving the stored comma-separated ids back into Status objects.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;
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
public class IssueIsInStatusFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginConditionFactory {
	private static final Logger log = Logger.getLogger(IssueIsInStatusFactory.class);

	private final ToolsHelper toolsHelper;

	private final StatusManager statusManager;

	public IssueIsInStatusFactory(ToolsHelper toolsHelper, @JiraImport StatusManager statusManager) {
		this.statusManager = statusManager;
		this.toolsHelper = toolsHelper;
	}

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		Collection<Status> statuses = this.statusManager.getStatuses();

		velocityParams.put("statuses", Collections.unmodifiableCollection(statuses));
		velocityParams.put("operator", this.toolsHelper.getDefaultOperatorIn());
		velocityParams.put("issueToCheck", this.toolsHelper.getDefaultOperatorIssue());
		velocityParams.put("license", this.toolsHelper.isLicenseIsValid());
		velocityParams.put("pluginRemoved", this.toolsHelper.isPluginRemoved());
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		velocityParams.put("selectedStatuses", getSelectedValues(descriptor, "selectedStatuses"));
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
		String selectedStatuses = this.toolsHelper.extractWorkflowParams(params, "selectedStatuses");
		String operator = this.toolsHelper.extractWorkflowParams(params, "operator");
		String issueToCheck = this.toolsHelper.extractWorkflowParams(params, "issueToCheck");

		Map<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("selectedStatuses", selectedStatuses);
		mapParams.put("operator", operator);
		mapParams.put("issueToCheck", issueToCheck);

		return mapParams;
	}

	@SuppressWarnings("rawtypes")
	private Collection getSelectedValues(AbstractDescriptor descriptor, String paramName) {
		Collection<Status> selectedValues = new ArrayList<Status>();

		if (!(descriptor instanceof ConditionDescriptor)) {
			throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
		}

		ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
		String values = (String) conditionDescriptor.getArgs().get(paramName);

		StringTokenizer st = new StringTokenizer(values, ",");

		while (st.hasMoreTokens()) {
			String statusId = st.nextToken();

			Status status = this.statusManager.getStatus(statusId);
			if (status != null)
				selectedValues.add(status);
		}

		return selectedValues;
	}
}
