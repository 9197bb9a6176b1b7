/*
 * Supplies the configuration screens and saved parameters for a workflow post function that works
 * on a chosen set of fields. The input screen gets every field from FieldService, plus the license
 * and plugin-removed flags. The edit and view screens add the current selection. A selection is
 * kept as one comma-separated string of field ids under "selectedCFs": getDescriptorParams saves
 * it, and getSelectedValues turns it back into Field objects for the templates.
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
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class ClearFieldFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {
    private final static Logger log = Logger.getLogger(ClearFieldFactory.class);
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    private final FieldManager fieldManager;

    public ClearFieldFactory(@JiraImport final FieldManager fieldManager,
                                       FieldService fieldService, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.fieldManager = fieldManager;
        this.fieldService = fieldService;

    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        final Collection<Field> cfs = fieldService.getAllFields();
        // The field list goes to the template as a read-only wrapper, so the template cannot add
        // to or remove from the collection FieldService returned.
        velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        // Edit and view first load the input parameters, then put the resolved Field objects under
        // the same key that stores the raw id string.
        velocityParams.put("selectedCFs", getSelectedValues(descriptor, "selectedCFs"));
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        velocityParams.put("selectedCFs", getSelectedValues(descriptor, "selectedCFs"));
    }

    /**
     * The submitted selectedCFs string is saved as is, with no check or splitting here;
     * getSelectedValues later splits it on commas.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params)
    {
        final String selectedCFs = toolsHelper.extractWorkflowParams(params, "selectedCFs");
        Map<String,String> mapParams=new HashMap<String, String>();
        mapParams.put("selectedCFs",selectedCFs);
        return mapParams;
    }


    /**
     * Turns a comma-separated id list from the descriptor's args into fields. For
     * "customfield_10000,summary" it looks up both ids and returns the fields that exist. Unknown
     * ids are dropped without notice, and StringTokenizer skips empty tokens, so "a,,b" looks up
     * only a and b. An empty string gives an empty collection. The descriptor must carry the
     * parameter, because a null string makes the StringTokenizer constructor throw.
     */
    private Collection getSelectedValues(final AbstractDescriptor descriptor, final String paramName) {
        final Collection<Field> selectedValues = new ArrayList<Field>();

        // Only function descriptors carry the args map read below, so any other descriptor is
        // rejected with IllegalArgumentException.
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        final FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        final String values = (String) functionDescriptor.getArgs().get(paramName);
        final StringTokenizer st = new StringTokenizer(values, ",");
        while (st.hasMoreTokens()) {
            final String fieldKey = st.nextToken();
            final Field field =  fieldService.getFieldById(fieldKey);

            // Ids that no longer resolve to a field are left out rather than passed to the
            // template as null.
            if (field != null) {
                selectedValues.add(field);
            }
        }

        return selectedValues;
    }

}
