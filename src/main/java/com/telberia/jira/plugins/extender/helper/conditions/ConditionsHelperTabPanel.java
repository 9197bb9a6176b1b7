/*
 * Issue tab panel that lists the workflow transitions relevant to the issue's current status, one
 * ConditionsHelperIssueAction per match. The panel is shown only while the license check passes,
 * and as the configuration's conditions tab settings allow (on/off, projects, groups).
 * getActions skips initial actions. It adds an action once for every source step whose linked
 * status equals the issue's status. For actions that match no source step, it falls back to a test
 * on the destination step. When nothing qualifies, it returns a single localized message entry
 * instead of an empty list.
 */
package com.telberia.jira.plugins.extender.helper.conditions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.tabpanels.GenericMessageAction;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsReply;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelReply;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ConditionsHelperTabPanel extends AbstractIssueTabPanel2 {

    private final WorkflowManager workflowManager;
    private final WorkflowFunctionHelper workflowFunctionHelper;
    private final ToolsHelper toolsHelper;
    private final ExtenderConfiguration configuration;
    private final GroupManager groupManager;

    private static final Logger log = Logger.getLogger(ConditionsHelperTabPanel.class);

    public ConditionsHelperTabPanel(@JiraImport WorkflowManager workflowManager, WorkflowFunctionHelper workflowFunctionHelper, ToolsHelper toolsHelper,
            ExtenderConfiguration configuration, @JiraImport GroupManager groupManager) {
        this.workflowManager = workflowManager;
        this.workflowFunctionHelper = workflowFunctionHelper;
        this.toolsHelper = toolsHelper;
        this.configuration = configuration;
        this.groupManager = groupManager;
    }

    @Override
    public ShowPanelReply showPanel(ShowPanelRequest showPanelRequest) {
        if (configuration.getConditionsValidatorTabConfiguration().equals("false")) {
            return ShowPanelReply.create(false);
        }
        List<String> projects = configuration.getConditionsValidatorTabProject();
        List<String> groups = configuration.getConditionsValidatorTabGroup();
        // The panel is hidden entirely while the license is invalid. With no project or group
        // limit every issue shows it; otherwise a project match or a group match of the user does.
        if (toolsHelper.isLicenseIsValid()) {
            boolean show = (projects.isEmpty() && groups.isEmpty()) || projects.contains(showPanelRequest.issue().getProjectObject().getKey());
            for (String group : groups) {
                show = show || groupManager.isUserInGroup(showPanelRequest.remoteUser(), group);
            }
            return ShowPanelReply.create(show);
        } else {
            return ShowPanelReply.create(false);
        }
    }

    @Override
    public GetActionsReply getActions(GetActionsRequest actionsRequest) {
        Issue issue = actionsRequest.issue();
        JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(issue);
        List<IssueAction> actions = new ArrayList<IssueAction>();

        for (ActionDescriptor actionDescriptor : jiraWorkflow.getAllActions()) {
            // Initial actions are never listed.
            boolean isInitialAction = jiraWorkflow.isInitialAction(actionDescriptor);
            if (!isInitialAction) {
                boolean addedAsSource = false;
                // An action is added once per matching step. If two of its source steps both link
                // to the issue's status, it appears twice.
                for (StepDescriptor stepDescriptor : jiraWorkflow.getStepsForTransition(actionDescriptor)) {
                    Status status = jiraWorkflow.getLinkedStatus(stepDescriptor);
                    if (status.equals(issue.getStatus())) {
                        addedAsSource = true;
                        actions.add(getConditionsHelperIssueAction(actionDescriptor, actionsRequest));
                    }
                }
                // Fallback for actions with no source step in the current status: the decision
                // moves to the destination step.
                if (!addedAsSource) {
                    int destinationStep = workflowFunctionHelper.getDestinationStepId(actionDescriptor);
                    StepDescriptor stepDescriptor = workflowFunctionHelper.getStepDescriptor(jiraWorkflow, destinationStep);
                    // If the destination step is missing, has no meta attributes, or lacks
                    // "jira.status.id", the else branch adds the action unconditionally.
                    if (stepDescriptor != null
                            && stepDescriptor.getMetaAttributes() != null
                            && stepDescriptor.getMetaAttributes().get("jira.status.id") != null) {
                        // Concatenating "" turns the meta-attribute value into the String id the
                        // helper expects.
                        Status destinationStatus = workflowFunctionHelper.getStatus(stepDescriptor.getMetaAttributes().get("jira.status.id") + "");
                        Status sourceStatus = jiraWorkflow.getLinkedStatus(stepDescriptor);
                        // Both statuses come from the same destination step: one through its
                        // "jira.status.id" attribute, one through the workflow's link. The action
                        // is kept only when the first equals the issue's status and the second
                        // does not.
                        if (destinationStatus.equals(issue.getStatus()) && !sourceStatus.equals(issue.getStatus())) {
                            actions.add(getConditionsHelperIssueAction(actionDescriptor, actionsRequest));
                        }
                    } else {
                        actions.add(getConditionsHelperIssueAction(actionDescriptor, actionsRequest));
                    }
                }
            }
        }
        if (actions.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Empty actions");
            }
            // Returns a single message entry, whose text comes from the plugin's i18n key, in
            // place of an empty list.
            return GetActionsReply.create(new IssueAction[]{new GenericMessageAction(descriptor().getI18nBean().getText("conditions-validator.validation.no.conditions"))});
        }
        if (log.isDebugEnabled()) {
            log.debug("Actions : " + actions.size());
        }
        return GetActionsReply.create(actions);
    }

    private ConditionsHelperIssueAction getConditionsHelperIssueAction(ActionDescriptor actionDescriptor, GetActionsRequest actionsRequest) {
        // Each entry receives the request's issue and remote user. No condition HTML is generated
        // here.
        return new ConditionsHelperIssueAction(descriptor(), toolsHelper, actionDescriptor, actionsRequest.issue(), actionsRequest.remoteUser(), workflowManager, workflowFunctionHelper);
    }
}
