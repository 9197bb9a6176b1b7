/*
 * Supplies the configuration screens and saved parameters for GetUserProperties. The input step
 * offers all fields as targets and user picker fields as sources, plus the license and
 * plugin-removed flags. getDescriptorParams turns the chosen source into a display name and an id.
 * The edit screen returns every stored value. The view screen replaces the target field id with
 * that field's name for display.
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

public class GetUserPropertiesFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {
    private final static Logger log = Logger.getLogger(GetUserPropertiesFactory.class);
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    private final FieldManager fieldManager;

    public GetUserPropertiesFactory(@JiraImport final FieldManager fieldManager,
                             final FieldService fieldService,
                             ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.fieldManager = fieldManager;
        this.fieldService = fieldService;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        final Collection<Field> cfs = fieldService.getAllFields();
        // Only user picker fields are offered as sources, which matches the ApplicationUser cast
        // done when the function runs.
        final Collection<Field> users = fieldService.getUserPickerFields();

        velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
        velocityParams.put("users", Collections.unmodifiableCollection(users));
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);

        // selectedCF holds the display name, and selectedCFid holds the id used when the function
        // runs.
        velocityParams.put("selectedCF", toolsHelper.getWorkflowSingleValue(descriptor, "selectedCF"));
        velocityParams.put("selectedCFs", toolsHelper.getWorkflowSingleValue(descriptor, "selectedCFs"));
        velocityParams.put("selectedCFid", toolsHelper.getWorkflowSingleValue(descriptor, "selectedCFid"));
        velocityParams.put("property", toolsHelper.getWorkflowSingleValue(descriptor, "property"));
        velocityParams.put("prefix", toolsHelper.getWorkflowSingleValue(descriptor, "prefix"));

    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {

        getVelocityParamsForInput(velocityParams);
        // The edit values are loaded first, so the selectedCFs entry below can replace the stored
        // id with a readable name.
        getVelocityParamsForEdit(velocityParams, descriptor);

        // For a stored id such as customfield_10100, the view shows that field's name. An id that
        // no longer resolves shows a quoted notice instead.
        Field field = fieldService.getFieldById(toolsHelper.getWorkflowSingleValue(descriptor, "selectedCFs"));
        if (field == null) {
            velocityParams.put("selectedCFs", "'Selected field does not exist'");
        } else {
            velocityParams.put("selectedCFs", field.getName());
        }
    }

    /**
     * Builds the saved arguments. The source choice is stored twice: as a name for display and as
     * an id for running the function. Property, target field and prefix are copied as submitted.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        final Map<String, String> mapParams = new HashMap<>();
        final String selectedCF = toolsHelper.extractWorkflowParams(params, "selectedCF");

        // The form must send selectedCF, because equals is called on it. The literal "currentUser"
        // is kept as the id, with "Current user" as its label; GetUserProperties checks for that
        // id to use the logged-in user.
        if (!selectedCF.equals("currentUser")) {
            final Field field = fieldService.getFieldById(selectedCF);
            // If the submitted id does not resolve, neither selectedCF nor selectedCFid is put in
            // the map.
            if (field != null) {
                mapParams.put("selectedCF", field.getName());
                mapParams.put("selectedCFid", field.getId());
            }
        } else {
            mapParams.put("selectedCF", "Current user");
            mapParams.put("selectedCFid", selectedCF);
        }
        final String property = toolsHelper.extractWorkflowParams(params, "property");
        final String selectedCFs = toolsHelper.extractWorkflowParams(params, "selectedCFs");
        final String prefix = toolsHelper.extractWorkflowParams(params, "prefix");

        mapParams.put("prefix", prefix);
        mapParams.put("property", property);
        mapParams.put("selectedCFs", selectedCFs);

        return mapParams;
    }


}
