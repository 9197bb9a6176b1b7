/*
 * Supplies the workflow editor screens for a validator configured with one field, a regular
 * expression, a message and bind fields, and turns the submitted form back into stored descriptor
 * arguments. The input screen gets every field plus the licence and plugin-removed flags. The edit
 * screen adds the saved values read back from the descriptor. The view screen reuses the edit
 * values but shows the translated message. getDescriptorParams is the reverse path, from form
 * parameters to the string map kept on the validator.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RegexpCheckerFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginValidatorFactory {
    private static final Logger log = Logger.getLogger(RegexpCheckerFactory.class);
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;

    public RegexpCheckerFactory(FieldService fieldService, ToolsHelper toolsHelper) {
        this.fieldService = fieldService;
        this.toolsHelper = toolsHelper;
    }

    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        Collection<Field> cfs = fieldService.getAllFields();
        velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Adds the field list and flags first so the edit form can show every choice next to the
        // saved selection.
        getVelocityParamsForInput(velocityParams);
        velocityParams.put("selectedCF", toolsHelper.getWorkflowSingleValue(descriptor, "selectedCF"));
        velocityParams.put("selectedCFid", toolsHelper.getWorkflowSingleValue(descriptor, "selectedCFid"));
        velocityParams.put("regexp", toolsHelper.getWorkflowSingleValue(descriptor, "regexp"));
        velocityParams.put("validationMessage", toolsHelper.getWorkflowSingleValue(descriptor, "validationMessage"));
        velocityParams.put("bindToFields", toolsHelper.getWorkflowSingleValue(descriptor, "bindToFields"));
    }

    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        // Edit already fills every saved key, so only the message is overwritten here, and the
        // view shows the translated text instead of the stored raw value.
        getVelocityParamsForEdit(velocityParams, descriptor);
        velocityParams.put("validationMessage", fieldService.getTranslatedErrorMessage(toolsHelper.getWorkflowSingleValue(descriptor, "validationMessage")));
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        Map<String, String> mapParams = new HashMap<>();
        String selectedCF = toolsHelper.extractWorkflowParams(params, "selectedCF");
        // The submitted id is resolved to a field so both its display name and its id can be
        // stored. An id that matches no field leaves both keys out of the map, while the other
        // three keys are still saved.
        Field field = fieldService.getFieldById(selectedCF);
        if (field != null) {
            mapParams.put("selectedCF", field.getName());
            mapParams.put("selectedCFid", field.getId());
        }

        String validationMessage = toolsHelper.extractWorkflowParams(params, "validationMessage");
        String bindToFields = toolsHelper.extractWorkflowParams(params, "bindToFields");
        String regexp = toolsHelper.extractWorkflowParams(params, "regexp");

        mapParams.put("validationMessage", validationMessage);
        mapParams.put("bindToFields", bindToFields);
        mapParams.put("regexp", regexp);

        return mapParams;
    }
}
