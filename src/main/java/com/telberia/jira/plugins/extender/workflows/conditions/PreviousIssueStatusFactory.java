/*
 * Supplies the configuration screens for a workflow condition that refers to an issue status, and
 * turns the submitted form into the condition's stored arguments. The input screen receives every
 * status plus the license and plugin-removed flags. The edit screen adds the saved mostRecent flag
 * and the saved status, and the view screen reuses the edit parameters. getDescriptorParams writes
 * back the same two keys, selectedStatus and mostRecent, that edit and view read, so renaming a
 * key on one side means renaming it on the other.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PreviousIssueStatusFactory extends AbstractWorkflowPluginFactory implements
        WorkflowPluginConditionFactory {

    private final static Logger log = Logger.getLogger(PreviousIssueStatusFactory.class);

    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    private final StatusManager statusManager;

    public PreviousIssueStatusFactory(FieldService fieldService,
            ToolsHelper toolsHelper,
            @JiraImport StatusManager statusManager) {
        this.statusManager = statusManager;
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // Lists every status known to the status manager, not only those used by one workflow, so
        // the picker offers all statuses in the instance.
        Collection<Status> statuses = statusManager.getStatuses();

        // Wrapped read-only so the template cannot change the collection through this parameter.
        velocityParams.put("statuses", Collections.unmodifiableCollection(statuses));
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Starts from the input parameters, so the edit screen also has the full status list and
        // the license flags.
        getVelocityParamsForInput(velocityParams);

        // Both values come back as the strings saved by getDescriptorParams; selectedStatus is
        // looked up by id so the template receives a Status object rather than the raw id.
        velocityParams.put("mostRecent", toolsHelper.getWorkflowSingleValue(descriptor, "mostRecent"));
        velocityParams.put("selectedStatus", statusManager.getStatus(toolsHelper.getWorkflowSingleValue(descriptor, "selectedStatus")));
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // View shows the same values as edit, so it takes all of edit's parameters, including the
        // status list.
        getVelocityParamsForEdit(velocityParams, descriptor);

        velocityParams.put("selectedStatus", statusManager.getStatus(toolsHelper.getWorkflowSingleValue(descriptor, "selectedStatus")));
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        // Each form value is reduced to a single string; these are the keys the edit and view
        // screens read back from the descriptor.
        String selectedStatus = toolsHelper.extractWorkflowParams(params, "selectedStatus");
        String mostRecent = toolsHelper.extractWorkflowParams(params, "mostRecent");

        Map<String, String> mapParams = new HashMap<>();
        mapParams.put("selectedStatus", selectedStatus);
        mapParams.put("mostRecent", mostRecent);

        return mapParams;
    }

}
