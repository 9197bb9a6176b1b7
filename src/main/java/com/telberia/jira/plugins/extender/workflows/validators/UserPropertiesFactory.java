/*
 * Supplies the configuration pages of a workflow validator with their template values, and turns
 * the submitted form back into the string parameters stored on the workflow descriptor. The input
 * page gets the user picker fields plus the license and plugin-removed flags. The edit page adds
 * the six stored parameters read back from the descriptor. The view page builds on both and then
 * swaps the raw validation message for a translated one. getDescriptorParams writes the same six
 * keys that the edit page reads, so renaming a key in one place means renaming it in the other.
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

/**
 * Class used to validate that user has correct user property and values
 */
public class UserPropertiesFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginValidatorFactory {

    private static final Logger log = Logger.getLogger(UserPropertiesFactory.class);

    private final FieldService fieldService;
    private final ToolsHelper toolsHelper;

    public UserPropertiesFactory(FieldService fieldService,
                                 ToolsHelper toolsHelper) {
        this.fieldService = fieldService;
        this.toolsHelper = toolsHelper;
    }

    /**
     * Shared base for all three pages. The field list is wrapped as unmodifiable, so templates
     * cannot alter the collection that fieldService returned.
     */
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        Collection<Field> cfs = fieldService.getUserPickerFields();
        velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    /**
     * Set velocity params for page for editing
     *
     * @param velocityParams
     * @param descriptor
     */
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        velocityParams.put("selectedCF", toolsHelper.getWorkflowSingleValue(descriptor, "selectedCF"));
        velocityParams.put("selectedCFid", toolsHelper.getWorkflowSingleValue(descriptor, "selectedCFid"));
        velocityParams.put("property", toolsHelper.getWorkflowSingleValue(descriptor, "property"));
        velocityParams.put("regexp", toolsHelper.getWorkflowSingleValue(descriptor, "regexp"));
        velocityParams.put("validationMessage", toolsHelper.getWorkflowSingleValue(descriptor, "validationMessage"));
        velocityParams.put("bindToFields", toolsHelper.getWorkflowSingleValue(descriptor, "bindToFields"));
    }

    /**
     * Set velocity params for page with workflow configuration
     *
     * @param velocityParams
     * @param descriptor
     */
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForEdit(velocityParams, descriptor);
        // Must run after the edit call. That call stores the raw validationMessage under this same
        // key, and this put overwrites it with the translated text.
        velocityParams.put("validationMessage", fieldService.getTranslatedErrorMessage(toolsHelper.getWorkflowSingleValue(descriptor, "validationMessage")));

    }

    /**
     * Method used to create Descriptor with parameters
     *
     * @param params
     * @return
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {

        Map<String, String> mapParams = new HashMap<>();

        String selectedCF = toolsHelper.extractWorkflowParams(params, "selectedCF");
        // The value "currentUser" means the acting user is checked instead of a picker field. It
        // is stored with the display name "Current user" and keeps "currentUser" as its id.
        if (!selectedCF.equals("currentUser")) {
            Field field = fieldService.getFieldById(selectedCF);
            // If the id matches no field, neither selectedCF nor selectedCFid is written to the
            // descriptor.
            if (field != null) {
                // The name is what the edit and view pages later show under selectedCF, while the
                // id is kept separately under selectedCFid.
                mapParams.put("selectedCF", field.getName());
                mapParams.put("selectedCFid", field.getId());
            }

        } else {
            mapParams.put("selectedCF", "Current user");
            mapParams.put("selectedCFid", selectedCF);

        }
        String validationMessage = toolsHelper.extractWorkflowParams(params, "validationMessage");
        String bindToFields = toolsHelper.extractWorkflowParams(params, "bindToFields");
        String regexp = toolsHelper.extractWorkflowParams(params, "regexp");
        String property = toolsHelper.extractWorkflowParams(params, "property");
        // These four values are stored exactly as extracted; nothing here checks them, for example
        // whether regexp compiles.
        mapParams.put("validationMessage", validationMessage);
        mapParams.put("bindToFields", bindToFields);
        mapParams.put("regexp", regexp);
        mapParams.put("property", property);

        return mapParams;
    }
}
