/*
 * Configuration factory behind SetUserProperties. It fills the Velocity context for the add, edit
 * and view screens and maps the submitted form to the descriptor arguments. The input screen
 * receives every field and the user picker fields as read-only collections. Edit adds the saved
 * arguments, and view also replaces the source field id with its display name. On save, the chosen
 * user field is stored twice: the display name goes under "selectedCF" and the id under
 * "selectedCFid", which is the key the function uses to find the user.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SetUserPropertiesFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {
    private static final Logger log = Logger.getLogger(SetUserPropertiesFactory.class);
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    private final FieldManager fieldManager;

    public SetUserPropertiesFactory(final @JiraImport FieldManager fieldManager,
            final FieldService fieldService,
            final ToolsHelper toolsHelper) {

        this.toolsHelper = toolsHelper;
        this.fieldManager = fieldManager;
        this.fieldService = fieldService;
    }

    @Override
    protected void getVelocityParamsForInput(final Map<String, Object> velocityParams) {
        final Collection<Field> cfs = this.fieldService.getAllFields();
        final Collection<Field> users = this.fieldService.getUserPickerFields();

        // The template receives read-only views, so it cannot change the collections FieldService
        // returned.
        velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
        velocityParams.put("users", Collections.unmodifiableCollection(users));
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    protected void getVelocityParamsForEdit(final Map<String, Object> velocityParams,
                                            final AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        // After saving, "selectedCF" holds the display name rather than the id; the id is in
        // "selectedCFid".
        velocityParams.put("selectedCF", toolsHelper.getWorkflowSingleValue(descriptor, "selectedCF"));
        velocityParams.put("selectedCFs", toolsHelper.getWorkflowSingleValue(descriptor, "selectedCFs"));
        velocityParams.put("selectedCFid", toolsHelper.getWorkflowSingleValue(descriptor, "selectedCFid"));
        velocityParams.put("property", toolsHelper.getWorkflowSingleValue(descriptor, "property"));
        velocityParams.put("from", toolsHelper.getWorkflowSingleValue(descriptor, "from"));
        velocityParams.put("statictext", toolsHelper.getWorkflowSingleValue(descriptor, "statictext"));

    }

    @Override
    protected void getVelocityParamsForView(final Map<String, Object> velocityParams,
                                            final AbstractDescriptor descriptor) {
        // getVelocityParamsForEdit calls getVelocityParamsForInput itself, so the input parameters
        // are built twice here.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForEdit(velocityParams, descriptor);
        // Replaces the raw id that the edit step put under "selectedCFs" with the field's display
        // name. If no field has that id, for example after the field is deleted, a quoted message
        // is shown instead.
        final Field field = fieldService.getFieldById(toolsHelper.getWorkflowSingleValue(descriptor, "selectedCFs"));
        if (field == null) {
            velocityParams.put("selectedCFs", "'Selected field does not exist'");
        } else {
            velocityParams.put("selectedCFs", field.getName());
        }
    }

    @Override
    public Map<String, String> getDescriptorParams(final Map<String, Object> params) {
        final Map<String, String> mapParams = new HashMap<>();

        final String selectedCF = toolsHelper.extractWorkflowParams(params, "selectedCF");

        // The form sends either "currentUser" or a field id. For a field id such as
        // "customfield_10200" whose field is named "Approver", this stores selectedCF "Approver"
        // and selectedCFid "customfield_10200".
        if (!selectedCF.equals("currentUser")) {
            final Field field = this.fieldService.getFieldById(selectedCF);
            // If no field has that id, neither key is written.
            if (field != null) {
                mapParams.put("selectedCF", field.getName());
                mapParams.put("selectedCFid", field.getId());
            }
        } else {
            // For the logged-in user the label is fixed, and the id keeps the literal
            // "currentUser", which SetUserProperties checks for.
            mapParams.put("selectedCF", "Current user");
            mapParams.put("selectedCFid", selectedCF);
        }

        final String property = toolsHelper.extractWorkflowParams(params, "property");
        // Unlike "selectedCF", "selectedCFs" is stored as the raw id of the field whose value is
        // copied.
        final String selectedCFs = toolsHelper.extractWorkflowParams(params, "selectedCFs");
        final String from = toolsHelper.extractWorkflowParams(params, "from");
        final String statictext = toolsHelper.extractWorkflowParams(params,"statictext");

        mapParams.put("property", property);
        mapParams.put("selectedCFs", selectedCFs);
        mapParams.put("from", from);
        mapParams.put("statictext", statictext);

        return mapParams;
    }
}
