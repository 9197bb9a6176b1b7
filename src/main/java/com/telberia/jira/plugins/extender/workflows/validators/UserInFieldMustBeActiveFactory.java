/*
 * Supplies the workflow editor screens for the active-user validator and converts its form back
 * into descriptor arguments. Only user picker fields are offered for selection. The edit screen
 * turns the stored comma-separated id list back into field objects so the form can mark them. The
 * view screen reuses those edit values with the message replaced by its translated text.
 * getDescriptorParams stores the submitted values as strings under the keys
 * UserInFieldMustBeActive reads.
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

import org.apache.log4j.Logger;

public class UserInFieldMustBeActiveFactory extends AbstractWorkflowPluginFactory
        implements WorkflowPluginValidatorFactory {
    private static final Logger log = Logger.getLogger(UserInFieldMustBeActiveFactory.class);
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;

    public UserInFieldMustBeActiveFactory(FieldService fieldService, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        Collection<Field> cfs = fieldService.getUserPickerFields();
        velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        velocityParams.put("selectedCFs", getSelectedValues(descriptor, "selectedCFs"));
        velocityParams.put("validationMessage", toolsHelper.getWorkflowSingleValue(descriptor, "validationMessage"));
        velocityParams.put("bindToFields", toolsHelper.getWorkflowSingleValue(descriptor, "bindToFields"));
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        // Edit fills every saved key, so only the message needs overwriting afterwards to show its
        // translated form.
        getVelocityParamsForEdit(velocityParams, descriptor);
        velocityParams.put("validationMessage", fieldService.getTranslatedErrorMessage(toolsHelper.getWorkflowSingleValue(descriptor, "validationMessage")));
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        String selectedCFs = toolsHelper.extractWorkflowParams(params, "selectedCFs");
        String validationMessage = toolsHelper.extractWorkflowParams(params, "validationMessage");
        String bindToFields = toolsHelper.extractWorkflowParams(params, "bindToFields");
        Map<String, String> mapParams = new HashMap<>();

        // The field ids are stored as extracted, and the validator splits them on commas again
        // when the transition runs.
        mapParams.put("selectedCFs", selectedCFs);
        mapParams.put("validationMessage", validationMessage);
        mapParams.put("bindToFields", bindToFields);

        return mapParams;
    }

    /**
     * Splits the stored comma-separated ids and keeps only the fields that still resolve. For
     * "a,b" where only a exists, the result holds one field. Any descriptor other than a validator
     * descriptor is rejected with IllegalArgumentException.
     */
    private Collection getSelectedValues(final AbstractDescriptor descriptor, final String paramName) {
        Collection<Field> selectedValues = new ArrayList<>();
        if (descriptor instanceof ValidatorDescriptor) {
            ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
            String values = (String) validatorDescriptor.getArgs().get(paramName);
            StringTokenizer st = new StringTokenizer(values, ",");
            while (st.hasMoreTokens()) {
                String fieldKey = st.nextToken();
                Field field = fieldService.getFieldById(fieldKey);
                if (field != null) {
                    selectedValues.add(field);
                }
            }

            return selectedValues;
        }

        throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");
    }
}
