/*
 * Provides Velocity parameters for configuring the PreviousIssueStatus validator and converts
 * submitted values into descriptor arguments. Input lists the statuses from StatusManager along
 * with the license and removal flags. Edit adds the stored mostRecent flag, the configured status
 * looked up from its stored id, and the raw message. View builds on edit and replaces the message
 * with its translation. getDescriptorParams stores selectedStatus, mostRecent and
 * validationMessage, the keys PreviousIssueStatus reads when it validates.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation {@link AbstractWorkflowPluginFactory} for the workflow function
 * "Previous Issue Status"
 */
public class PreviousIssueStatusFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginValidatorFactory {
    private final static Logger log = Logger.getLogger(PreviousIssueStatusFactory.class);

    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    private final StatusManager statusManager;

    /*
     * Initializes OSGi interface implementations via constructor injection.
     */
    public PreviousIssueStatusFactory(FieldService fieldService, ToolsHelper toolsHelper, @JiraImport StatusManager statusManager) {
        this.statusManager = statusManager;
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
    }


    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        Collection<Status> statuses = statusManager.getStatuses();
        // Wrapped read-only so the template cannot alter the status collection.
        velocityParams.put("statuses", Collections.unmodifiableCollection(statuses));
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());

    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        velocityParams.put("mostRecent", toolsHelper.getWorkflowSingleValue(descriptor, "mostRecent"));
        // The stored value is a status id, turned into a Status object here so the template gets
        // the object.
        velocityParams.put("selectedStatus", statusManager.getStatus(toolsHelper.getWorkflowSingleValue(descriptor, "selectedStatus")));
        velocityParams.put("validationMessage", toolsHelper.getWorkflowSingleValue(descriptor, "validationMessage"));
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // View does not call input itself, because edit already does.
        getVelocityParamsForEdit(velocityParams, descriptor);
        velocityParams.put("selectedStatus", statusManager.getStatus(toolsHelper.getWorkflowSingleValue(descriptor, "selectedStatus")));
        // Replaces the raw message that edit stored with its translated text.
        velocityParams.put("validationMessage", fieldService.getTranslatedErrorMessage(toolsHelper.getWorkflowSingleValue(descriptor, "validationMessage")));
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {

        // selectedStatus holds the status id that PreviousIssueStatus passes to
        // StatusManager.getStatus.
        String selectedStatus = toolsHelper.extractWorkflowParams(params,"selectedStatus");
        String mostRecent = toolsHelper.extractWorkflowParams(params,"mostRecent");
        String validationMessage = toolsHelper.extractWorkflowParams(params,"validationMessage");

        Map<String, String> mapParams = new HashMap<>();

        mapParams.put("selectedStatus", selectedStatus);
        mapParams.put("mostRecent", mostRecent);
        mapParams.put("validationMessage", validationMessage);

        return mapParams;
    }
}
