/*
 * Prepares the configuration screens of the group-rewriting post-function and converts the
 * submitted form into its stored arguments. The input screen offers only single and multi group
 * picker custom fields. Edit and view both reload the stored source and destination ids as Field
 * objects, along with the stored operator. getDescriptorParams saves the three values as strings,
 * which RewriteUserGroupsInCF later splits on commas.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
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

public class RewriteUserGroupsInCFFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {
    private static final Logger log = Logger.getLogger(RewriteUserGroupsInCFFactory.class);
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    private final CustomFieldManager customFieldManager;

    public RewriteUserGroupsInCFFactory(@JiraImport CustomFieldManager customFieldManager, FieldService fieldService, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
        this.customFieldManager = customFieldManager;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // Narrows all custom fields down to the two group picker types by lower-cased type key,
        // matching the casts to group collections in RewriteUserGroupsInCF.
        Collection<CustomField> cfs = new ArrayList<>();
        for(CustomField customField : customFieldManager.getCustomFieldObjects()) {
            final String cfTypeKey = customField.getCustomFieldType().getKey().toLowerCase();
            if(cfTypeKey.equals("com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker") || cfTypeKey.equals("com.atlassian.jira.plugin.system.customfieldtypes:grouppicker")) {
                cfs.add(customField);
            }
        }

        velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));

        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);

        // Source and destination come back as collections of Field, not as raw id strings, and ids
        // that no longer match a field are dropped.
        velocityParams.put("selectedCFsSource", getSelectedValues(descriptor, "selectedCFsSource"));
        velocityParams.put("selectedCFsDestination", getSelectedValues(descriptor, "selectedCFsDestination"));
        velocityParams.put("operator", toolsHelper.getWorkflowSingleValue(descriptor, "operator"));
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Builds the same parameters as the edit screen, without calling getVelocityParamsForEdit.
        getVelocityParamsForInput(velocityParams);

        velocityParams.put("selectedCFsSource", getSelectedValues(descriptor, "selectedCFsSource"));
        velocityParams.put("selectedCFsDestination", getSelectedValues(descriptor, "selectedCFsDestination"));
        velocityParams.put("operator", toolsHelper.getWorkflowSingleValue(descriptor, "operator"));
    }

    /**
     * Values are taken from the submitted form through ToolsHelper and stored under the same keys
     * that RewriteUserGroupsInCF reads from its args.
     */
    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        String selectedCFsSource = toolsHelper.extractWorkflowParams(params, "selectedCFsSource");
        String selectedCFsDestination = toolsHelper.extractWorkflowParams(params, "selectedCFsDestination");
        String operator = toolsHelper.extractWorkflowParams(params,"operator");

        Map<String, String> mapParams = new HashMap<>();

        mapParams.put("selectedCFsSource", selectedCFsSource);
        mapParams.put("selectedCFsDestination", selectedCFsDestination);
        mapParams.put("operator", operator);

        return mapParams;
    }

    /**
     * Splits the comma-separated argument into ids and returns the Fields that FieldService
     * resolves, in stored order, skipping unknown ids and empty tokens. Example:
     * "customfield_1,gone,customfield_2" yields two fields when gone matches nothing. The args map
     * is read through FunctionDescriptor, so any other descriptor type is rejected with
     * IllegalArgumentException before parsing.
     */
    private Collection getSelectedValues(AbstractDescriptor descriptor, String paramName) {
        Collection<Field> selectedValues = new ArrayList<>();

        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        // The named argument must be present in the stored args, because StringTokenizer cannot
        // take a null string.
        final String values = (String) functionDescriptor.getArgs().get(paramName);

        StringTokenizer st = new StringTokenizer(values, ",");
        while (st.hasMoreTokens()) {
            final String fieldKey = st.nextToken();
            Field field = fieldService.getFieldById(fieldKey);

            if(field != null) {
                selectedValues.add(field);
            }
        }
        return selectedValues;
    }

}
