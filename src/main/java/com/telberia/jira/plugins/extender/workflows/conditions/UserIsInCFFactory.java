/*
 * Backs the configuration screens of the user-in-custom-field condition and stores its selectedCFs
 * and operator arguments. The input screen lists only user and group picker fields, and edit adds
 * the saved selection. The view screen shows the saved selection without the field list. Saved ids
 * are stored as one comma-separated string, which getSelectedValues turns back into custom field
 * objects for display.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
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

public class UserIsInCFFactory  extends AbstractWorkflowPluginFactory implements WorkflowPluginConditionFactory {

    private final static Logger log = Logger.getLogger(UserIsInCFFactory.class);

    private final ToolsHelper toolsHelper;
    private final CustomFieldManager customFieldManager;

    public UserIsInCFFactory(ToolsHelper toolsHelper, @JiraImport CustomFieldManager customFieldManager) {

        this.customFieldManager = customFieldManager;
        this.toolsHelper = toolsHelper;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        Collection<CustomField> cfs = new ArrayList<>();

        // Every custom field is scanned and kept only when its lowercased type key is one of the
        // four system user or group picker types, the value kinds the condition knows how to
        // compare.
        for(CustomField customField : customFieldManager.getCustomFieldObjects()) {
            String cfTypeKey = customField.getCustomFieldType().getKey().toLowerCase();

            if(cfTypeKey.equals("com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker") ||
                    cfTypeKey.equals("com.atlassian.jira.plugin.system.customfieldtypes:grouppicker") ||
                    cfTypeKey.equals("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker") ||
                    cfTypeKey.equals("com.atlassian.jira.plugin.system.customfieldtypes:userpicker")) {
                cfs.add(customField);
            }
        }

        velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
        // The operator starts at the helper's default; edit then replaces it with the saved
        // operator.
        velocityParams.put("operator", toolsHelper.getDefaultOperatorIn());

        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Edit reuses the input parameters, so the field list stays available while the saved
        // selection is preselected.
        getVelocityParamsForInput(velocityParams);

        velocityParams.put("selectedCFs", getSelectedValues(descriptor, "selectedCFs"));
        velocityParams.put("operator", toolsHelper.getWorkflowSingleValue(descriptor, "operator"));
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {

        velocityParams.put("selectedCFs", getSelectedValues(descriptor, "selectedCFs"));
        velocityParams.put("operator", toolsHelper.getWorkflowSingleValue(descriptor, "operator"));

        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        // selectedCFs is kept as the submitted string. The condition splits it on commas and
        // parses each part as a long, so it must be a comma-separated list of numeric field ids.
        String selectedCFs = toolsHelper.extractWorkflowParams(params, "selectedCFs");
        String operator = toolsHelper.extractWorkflowParams(params, "operator");

        Map<String, String> mapParams = new HashMap<>();
        mapParams.put("selectedCFs", selectedCFs);
        mapParams.put("operator", operator);

        return mapParams;
    }

    /**
     * Only condition descriptors carry these arguments, and any other descriptor is rejected with
     * IllegalArgumentException. Ids are resolved in stored order and ids of deleted fields are
     * dropped, so "10100,99999" yields only field 10100 if field 99999 no longer exists.
     */
    private Collection getSelectedValues(AbstractDescriptor descriptor, String paramName) {
        Collection<CustomField> selectedValues = new ArrayList<>();

        if (!(descriptor instanceof ConditionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
        }

        ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
        String values = (String) conditionDescriptor.getArgs().get(paramName);

        StringTokenizer st = new StringTokenizer(values, ",");
        while (st.hasMoreTokens()) {
            String cfId = st.nextToken();
            CustomField customField = customFieldManager.getCustomFieldObject(Long.valueOf(Long.parseLong(cfId)));
            if(customField != null)
                selectedValues.add(customField);
        }
        return selectedValues;
    }

}
