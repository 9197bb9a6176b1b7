/*
 * Builds one entry of the conditions tab for a single workflow transition of one issue, resolving
 * the issue's workflow once in the constructor. generateConditionsHtml must run before the HTML
 * getters: conditionHtml starts empty, and isConditionExist and isConditionPassed only inspect
 * that stored string. populateVelocityParams hands the object itself to the template as "action",
 * so the template reaches every public getter by name. getStepIdParameter and getScreenId give a
 * query-string fragment and a screen id for building links.
 */
package com.telberia.jira.plugins.extender.helper.conditions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowActionsBean;
import com.atlassian.jira.workflow.WorkflowManager;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConditionsHelperIssueAction extends AbstractIssueAction {

    protected final IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor;
    protected ActionDescriptor actionDescriptor;
    protected ApplicationUser applicationUser;
    protected Issue issue;
    private final ToolsHelper toolsHelper;
    private final JiraWorkflow jiraWorkflow;
    private final WorkflowFunctionHelper workflowFunctionHelper;
    /**
     * Stays empty until generateConditionsHtml runs, and an empty value is read as "no
     * conditions".
     */
    private String conditionHtml = "";

    private static final Logger log = Logger.getLogger(ConditionsHelperIssueAction.class);

    public ConditionsHelperIssueAction(IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor, ToolsHelper toolsHelper, ActionDescriptor actionDescriptor, Issue issue,
                                       ApplicationUser applicationUser, WorkflowManager workflowManager, WorkflowFunctionHelper workflowFunctionHelper) {
        super(issueTabPanelModuleDescriptor);
        this.issueTabPanelModuleDescriptor = issueTabPanelModuleDescriptor;
        this.actionDescriptor = actionDescriptor;
        this.toolsHelper = toolsHelper;
        this.issue = issue;
        this.applicationUser = applicationUser;
        // The workflow is resolved once here, and getWorkflowName, getStepIdParameter and the HTML
        // generation all reuse it.
        this.jiraWorkflow = workflowManager.getWorkflow(issue);
        this.workflowFunctionHelper = workflowFunctionHelper;
    }

    @Override
    public Date getTimePerformed() {
        return null;
    }

    @Override
    protected void populateVelocityParams(Map params) {
        params.put("action", this);
    }

    public void generateConditionsHtml() {
        // Replaces any earlier result and asks the helper about this descriptor's transition id,
        // for the user held at construction.
        this.conditionHtml = workflowFunctionHelper.getConditionsPreviewWithPassHtml(jiraWorkflow, issue, getTransitionId(), applicationUser);
    }

    public String getConditionHtml() {
        return conditionHtml;
    }

    public boolean isConditionExist() {
        // Before generateConditionsHtml has run, this is always false because the field is still
        // empty.
        return !this.conditionHtml.equals("");
    }

    public boolean isConditionPassed() {
        // Pass or fail is judged only by searching the rendered HTML for the marker text, so an
        // empty result also counts as passed.
        return !this.conditionHtml.contains("Condition not passed!");
    }

    public String getTransitionName() {
        return this.actionDescriptor.getName();
    }

    public int getTransitionId() {
        return this.actionDescriptor.getId();
    }

    public boolean isJiraAdministrator() {
        return toolsHelper.isJiraAdministrator();
    }

    public String getWorkflowName() {
        return jiraWorkflow.getName();
    }

    public String getWorkflowNameParameter() {
        return toolsHelper.encodeURIComponent(jiraWorkflow.getName());
    }

    public String getStepIdParameter() {
        // A common action is shared and not tied to one step, so the first step in descriptor
        // order that lists the action's id is used. For example, if steps 1 and 3 both hold action
        // 11, the result is "workflowStep=1&".
        if (this.actionDescriptor.isCommon()) {
            List<StepDescriptor> steps = (List<StepDescriptor>) jiraWorkflow.getDescriptor().getSteps();
            for (int ii = 0; ii < steps.size(); ii++) {
                StepDescriptor stepDescriptor = steps.get(ii);
                if (stepDescriptor.getAction(this.actionDescriptor.getId()) != null) {
                    return "workflowStep=" + stepDescriptor.getId() + "&";
                }
            }
        }
        // Uses the parent step's id when it is positive; otherwise the empty string, so no
        // parameter is added.
        return this.actionDescriptor.getParent().getId() > 0 ? "workflowStep=" + this.actionDescriptor.getParent().getId() + "&" : "";
    }

    public String getScreenId() {
        try {
            // Any exception here ends in an empty string, such as when the transition has no view
            // screen. It is logged only at debug level.
            FieldScreen fieldScreen = new WorkflowActionsBean().getFieldScreenForView(actionDescriptor);
            return fieldScreen.getId().toString();
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Field screen for step '" + this.actionDescriptor.getId() + "' not exits");
            }
        }
        return "";
    }
}
