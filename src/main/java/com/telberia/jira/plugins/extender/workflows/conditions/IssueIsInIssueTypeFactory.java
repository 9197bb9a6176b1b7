/*
 * Supplies the add, edit and view screens of the issue-type condition and saves the submitted
 * choices as the selectedIssueTypes, operator and issueToCheck arguments. The add parameters list
 * every issue type, with default operator and issue-to-check values from ToolsHelper. Edit layers
 * the stored arguments on top, and view reuses edit. Stored issue type ids are turned back into
 * IssueType objects by getSelectedValues.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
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

/**
 * Factory class that is used to get and store workflow configuration.
 */
public class IssueIsInIssueTypeFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginConditionFactory {
    private static final Logger log = Logger.getLogger(IssueIsInIssueTypeFactory.class);

    private final ToolsHelper toolsHelper;
    private final IssueTypeManager issueTypeManager;

    public IssueIsInIssueTypeFactory(final ToolsHelper toolsHelper,
    		@JiraImport IssueTypeManager issueTypeManager) {
        this.issueTypeManager = issueTypeManager;
        this.toolsHelper = toolsHelper;
    }

    /**
     * This method is called when the function is added and it's used to populate the body of the
     * form with all the issue types that will be displayed on the Add/Edit screen.
     */
    @Override
    protected void getVelocityParamsForInput(final Map<String, Object> velocityParams) {
    	final Collection<IssueType> statuses = issueTypeManager.getIssueTypes();
		// The list is wrapped read-only so the template cannot change the collection returned by
		// IssueTypeManager through it.
		velocityParams.put("issueTypes", Collections.unmodifiableCollection(statuses));
		
		// These defaults are replaced by the stored values when edit calls this method first.
		velocityParams.put("operator", toolsHelper.getDefaultOperatorIn());
		
		velocityParams.put("issueToCheck", toolsHelper.getDefaultOperatorIssue());

        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    /**
     * Called when the function is edited.
     */
    @Override
    protected void getVelocityParamsForEdit(final Map<String, Object> velocityParams, final AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        velocityParams.put("selectedIssueTypes", getSelectedValues(descriptor, "selectedIssueTypes"));
        // These puts come after the call to getVelocityParamsForInput, so the stored operator and
        // issue-to-check values replace its defaults.
        velocityParams.put("operator", toolsHelper.getWorkflowSingleValue(descriptor, "operator"));
        velocityParams.put("issueToCheck", toolsHelper.getWorkflowSingleValue(descriptor, "issueToCheck"));
    }

    /**
     * Called when the function is viewed.
     */
    @Override
    protected void getVelocityParamsForView(final Map<String, Object> velocityParams, final AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        // getVelocityParamsForEdit calls getVelocityParamsForInput itself, so the view ends with
        // the same parameters as the edit screen.
        getVelocityParamsForEdit(velocityParams, descriptor);
    }

    /**
     * The method is called when the function is saved.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getDescriptorParams(final Map<String, Object> params) {
        // The three values are saved as strings; selectedIssueTypes stays a comma-separated id
        // list, the form the condition splits on commas.
        final String selectedIssueTypes = toolsHelper.extractWorkflowParams(params, "selectedIssueTypes");
        final String operator = toolsHelper.extractWorkflowParams(params, "operator");
        final String issueToCheck = toolsHelper.extractWorkflowParams(params, "issueToCheck");

        final Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("selectedIssueTypes", selectedIssueTypes);
        mapParams.put("operator", operator);
        mapParams.put("issueToCheck", issueToCheck);
        
        return mapParams;
    }

    /**
     * Returns the issue types stored in the descriptor; used by getVelocityParamsForEdit.
     */
    private Collection getSelectedValues(final AbstractDescriptor descriptor, final String paramName) {
        final Collection<IssueType> selectedValues = new ArrayList<IssueType>();
        
        // Only condition descriptors carry the arguments read here; any other descriptor type
        // raises IllegalArgumentException.
        if (!(descriptor instanceof ConditionDescriptor)) {
        	throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
        }
        
        ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
        final String values = (String) conditionDescriptor.getArgs().get(paramName);
        
        // Ids are split on commas and each one is looked up; ids with no matching issue type are
        // dropped, so "1,99,3" with 99 unknown yields two IssueType objects in stored order.
        final StringTokenizer st = new StringTokenizer(values, ",");
        while (st.hasMoreTokens()) {
        	final String issueTypeId = st.nextToken();

            final IssueType issueType = issueTypeManager.getIssueType(issueTypeId);
            if (issueType != null) {
                selectedValues.add(issueType);
            }
        }
        
		return selectedValues;
	}
}
