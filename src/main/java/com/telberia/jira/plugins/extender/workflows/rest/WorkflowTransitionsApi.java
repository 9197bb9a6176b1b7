package com.telberia.jira.plugins.extender.workflows.rest;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.ConfigurableJiraWorkflow;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowActionsBean;
import com.atlassian.jira.workflow.WorkflowUtil;
import com.atlassian.jira.workflow.edit.TransitionData;
import com.atlassian.jira.workflow.edit.Workflow;
import com.atlassian.jira.workflow.edit.WorkflowGlobalTransitions;
import com.atlassian.jira.workflow.edit.WorkflowLoopedTransitions;
import com.atlassian.jira.workflow.edit.WorkflowTransitions;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.telberia.jira.plugins.extender.workflows.model.clipboard.FunctionClipboard;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import org.apache.log4j.Logger;

@Path("/workflow")
public class WorkflowTransitionsApi {

    private static final Logger log = Logger.getLogger(WorkflowTransitionsApi.class);
    private final ToolsHelper toolsHelper;
    private final TextHelper textHelper;
    private final PluginAccessor pluginAccessor;
    private final WorkflowFunctionHelper workflowFunctionHelper;
    private final StatusManager statusManager;
    private final IssueManager issueManager;
    private final WorkflowActionsBean workflowActionsBean;

    public WorkflowTransitionsApi(@JiraImport StatusManager statusManager, @JiraImport IssueManager issueManager,
                                  ToolsHelper toolsHelper, TextHelper textHelper,
                                  WorkflowFunctionHelper workflowFunctionHelper) {
        this.statusManager = statusManager;
        this.toolsHelper = toolsHelper;
        this.textHelper = textHelper;
        this.issueManager = issueManager;
        this.pluginAccessor = ComponentAccessor.getComponent(PluginAccessor.class);
        this.workflowFunctionHelper = workflowFunctionHelper;
        this.workflowActionsBean = new WorkflowActionsBean();
    }

    /**
     * Generates the documentation transition HTML preview for a specified transition.
     *
     * <p>
     * This API endpoint is used to generate an HTML preview of the documentation for a specified transition.
     * The generated HTML can be utilized by other applications or applications.
     * </p>
     *
     * <p>
     * Example usage:
     * <pre>
     * {@code
     * curl -X POST -H "Content-Type: application/json"
     * -d '{"transitionId": 123, "workflowName": "MyWorkflow", "pluginModuleKey": "com.example:myplugin:mymodule"}'
     * https://myapplication.example.com/rest/your-plugin/1.0/workflow/transition
     * /preview
     * }
     * </pre>
     * </p>
     *
     * <p>
     * Permission checks and license validity checks are performed.
     * </p>
     *
     * <p>
     * Response format: JSON with the following structure:
     * <pre>
     * {
     *   "functionName": "MyFunction",
     *   "html": "&lt;div&gt;HTML preview content&lt;/div&gt;",
     *   "pluginRemoved": "Plugin Removed Text"
     * }
     * </pre>
     * </p>
     *
     * @param jsonString A JSON string representing the request data containing transition ID, workflow name,
     *                   and plugin module key.
     * @return A JSON response containing the HTML preview of the documentation transition and related information.
     * @throws JSONException If there's an issue with parsing the JSON request.
     */
    @POST
    @Produces({APPLICATION_JSON})
    @Path("/transition/preview")
    public Response getTransitionPreview(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        int transitionId = jsonObject.getInt("transitionId");
        String workflowName = jsonObject.getString("workflowName");
        String pluginModuleKey = jsonObject.getString("pluginModuleKey");
        final Map<String, Object> response = new HashMap<>();
        if (log.isDebugEnabled()) {
            log.debug("pluginModuleKey: " + pluginModuleKey);
            log.debug("pluginKey: " + pluginModuleKey.substring(0, pluginModuleKey.indexOf(":")));
        }
        response.put("functionName", "");
        if (pluginModuleKey != null && pluginModuleKey.toLowerCase().startsWith("com.telberia.jira")
                && pluginAccessor.getPlugin(pluginModuleKey.substring(0, pluginModuleKey.indexOf(":"))) != null) {
            for (ModuleDescriptor moduleDescriptor : pluginAccessor
                    .getPlugin(pluginModuleKey.substring(0, pluginModuleKey.indexOf(":"))).getModuleDescriptors()) {
                if (pluginModuleKey.equals(moduleDescriptor.getCompleteKey())) {
                    response.put("functionName", moduleDescriptor.getDisplayName());
                    if (log.isDebugEnabled()) {
                        log.debug("moduleDescriptor: " + moduleDescriptor.getDisplayName());
                    }
                }
            }
        }
        final JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflow(workflowName, true);
        if (jiraWorkflow == null) {
            return toolsHelper.notFound("Jira Workflow");
        }
        final ActionDescriptor actionDescriptor = workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId);
        if (actionDescriptor == null) {
            return toolsHelper.notFound("Action Descriptor");
        }
        final String htmlPreview = textHelper.getDocumentationTransitionView(jiraWorkflow, actionDescriptor,
                jiraWorkflow.isInitialAction(actionDescriptor), true);
        response.put("html", htmlPreview);
        response.put("pluginRemoved", toolsHelper.getPluginRemovedText());
        return Response.ok(response).build();
    }

    /**
     * Retrieves a list of all transitions for a specified workflow.
     *
     * <p>
     * This API endpoint allows you to retrieve a list of all transitions defined in a Workflow.
     * You can specify the workflow by either its name or an associated issue ID. Additionally, you can specify
     * whether you are interested in the "Draft" or "Live" version of the workflow using the "workflowMode" parameter.
     * </p>
     *
     * <p>
     * Example usage:
     * <pre>
     * {@code
     * curl -X GET "https://myapplication.example.com/rest/your-plugin/1.0/workflow/transitions?workflowName=MyWorkflow&issueId=123"
     * }
     * </pre>
     * </p>
     *
     * <p>
     * Permission checks and license validity checks are performed.
     * </p>
     *
     * <p>
     * Response format: JSON with the following structure:
     * <pre>
     * {
     *   "workflowName": "MyWorkflow",
     *   "isDraftWorkflow": false,
     *   "isSystemWorkflow": false,
     *   "workflowDescription": "This is my workflow.",
     *   "updateAuthorName": "John Doe",
     *   "updatedDate": "2023-09-25T12:00:00Z",
     *   "transitions": [
     *     {
     *       "isInitialAction": true,
     *       "transitionName": "Transition Name",
     *       "transitionId": 789
     *     },
     *     ...
     *   ]
     * }
     * </pre>
     * </p>
     *
     * @param workflowName The name of the workflow (if specified).
     * @param issueId The ID of the issue (if specified).
     * @param workflowMode The workflow mode ("draft" or null for "Live").
     * @return A JSON response containing a list of all transitions for the specified workflow.
     */
    @GET
    @Produces({APPLICATION_JSON})
    @Path("/transitions")
    public Response getAllTransitions(
            @QueryParam("workflowName") String workflowName,
            @QueryParam("issueId") long issueId,
            @QueryParam("workflowMode") String workflowMode) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        final Map<String, Object> response = new HashMap<>();
        if ((workflowName == null || workflowName.equals("")) && (issueId == 0 || issueId == -1)) {
            response.put("status", "error");
            response.put("message", "Please provide 'workflowName' or 'issueId' parameter");
            return Response.serverError().entity(response).build();
        }

        if (workflowMode == null) {
            workflowMode = "";
        }
        boolean isDraft = workflowMode.equalsIgnoreCase("draft");
        final JiraWorkflow jiraWorkflow;
        if (workflowName == null || workflowName.equals("")) {
            jiraWorkflow = workflowFunctionHelper.getWorkflowForIssue(issueId, isDraft);
        } else {
            jiraWorkflow = workflowFunctionHelper.getWorkflow(workflowName, isDraft);
        }
        if (jiraWorkflow == null) {
            response.put("status", "error");
            response.put("message", "Workflow '" + workflowName + "' (" + (isDraft ? "Draft" : "Live")
                    + ") does not exist");
            return Response.serverError().entity(response).build();
        }
        final ArrayList<Map<String, Object>> transitions = new ArrayList<>();
        response.put("workflowName", jiraWorkflow.getName());
        response.put("isDraftWorkflow", jiraWorkflow.isDraftWorkflow());
        response.put("isSystemWorkflow", jiraWorkflow.isSystemWorkflow());
        response.put("workflowDescription", jiraWorkflow.getDescription());
        response.put("updateAuthorName", jiraWorkflow.getUpdateAuthorName());
        response.put("updatedDate", jiraWorkflow.getUpdatedDate());
        for (ActionDescriptor actionDescriptor : jiraWorkflow.getAllActions()) {
            final boolean isInitialAction = jiraWorkflow.isInitialAction(actionDescriptor);
            final String actionName = actionDescriptor.getName();
            final int transitionId = actionDescriptor.getId();
            final Map<String, Object> transitionDescription = new HashMap<>();
            if (isInitialAction) {
                transitionDescription.put("isInitialAction", isInitialAction);
                transitionDescription.put("sourceStatus", null);
            } else {
                final ArrayList<Map<String, Object>> sourceStatus = new ArrayList<>();
                for (StepDescriptor stepDescriptor : jiraWorkflow.getStepsForTransition(actionDescriptor)) {
                    final Map<String, Object> statusDescription = new HashMap<>();
                    final Status status = jiraWorkflow.getLinkedStatus(stepDescriptor);
                    statusDescription.put("statusId", status.getId());
                    statusDescription.put("statusName", status.getName());
                    statusDescription.put("statusCategoryKey", status.getStatusCategory().getKey());
                    sourceStatus.add(statusDescription);
                }
                transitionDescription.put("sourceStatus", sourceStatus);
            }
            transitionDescription.put("transitionName", actionName);
            transitionDescription.put("transitionId", transitionId);
            try {
                FieldScreen fieldScreen = workflowActionsBean.getFieldScreenForView(actionDescriptor);
                if (fieldScreen != null) {
                    transitionDescription.put("transitionScreenId", fieldScreen.getId());
                } else {
                    transitionDescription.put("transitionScreenId", null);
                }
            } catch (Exception e) {
                transitionDescription.put("transitionScreenId", null);
            }
            if (actionDescriptor.isCommon()) {
                List steps = jiraWorkflow.getDescriptor().getSteps();
                for (int m = 0; m < steps.size(); m++) {
                    StepDescriptor stepDescriptor = (StepDescriptor) steps.get(m);
                    if (stepDescriptor.getAction(actionDescriptor.getId()) != null) {
                        transitionDescription.put("transitionStepId", stepDescriptor.getId());
                        break;
                    }
                }
            } else {
                if (actionDescriptor.getParent().getId() > 0) {
                    transitionDescription.put("transitionStepId", actionDescriptor.getParent().getId());
                } else {
                    transitionDescription.put("transitionStepId", null);
                }
            }
            final int destinationStep = workflowFunctionHelper.getDestinationStepId(actionDescriptor);
            final StepDescriptor stepDescriptor = workflowFunctionHelper.getStepDescriptor(jiraWorkflow, destinationStep);
            if (stepDescriptor != null && stepDescriptor.getMetaAttributes() != null && stepDescriptor.getMetaAttributes().get("jira.status.id") != null) {
                transitionDescription.put("isLoop", false);
                final Map<String, Object> statusDescription = new HashMap<>();
                final Status status = workflowFunctionHelper.getStatus(stepDescriptor.getMetaAttributes().get("jira.status.id") + "");
                statusDescription.put("statusId", status.getId());
                statusDescription.put("statusName", status.getName());
                statusDescription.put("statusCategoryKey", status.getStatusCategory().getKey());
                transitionDescription.put("destinationStatus", statusDescription);
            } else {
                transitionDescription.put("isLoop", true);
                transitionDescription.put("destinationStatus", null);
            }
            transitions.add(transitionDescription);
        }
        response.put("transitions", transitions);
        return Response.ok(response).build();
    }

    /**
     * Retrieves information about a specific transition in a Workflow.
     *
     * <p>
     * This API endpoint retrieves information about a transition in a Workflow based on the provided
     * workflow name or an associated issue ID, as well as the transition ID or name. You can also specify
     * the workflow by either its name or an associated issue ID. Additionally, you can specify
     * whether you are interested in the "Draft" or "Live" version of the workflow using the "workflowMode" parameter.
     * The response can include various details about the transition, such as its metadata,
     * source and destination statuses, validators, conditions, and post-functions.
     * </p>
     *
     * <p>
     * Example usage:
     * <pre>
     * {@code
     * curl -X GET "https://myapplication.example.com/rest/your-plugin/1.0/workflow/
     * transition/{transitionIdOrName}?workflowName=MyWorkflow&workflowMode=draft&issueId=123&basicData=false&count=true"
     * }
     * </pre>
     * </p>
     *
     * <p>
     * Permission checks and license validity checks are performed.
     * </p>
     *
     * <p>
     * Response format: JSON with the following structure:
     * <pre>
     * {
     *   "workflowName": "MyWorkflow",
     *   "isDraftWorkflow": false,
     *   "isSystemWorkflow": false,
     *   "workflowDescription": "This is my workflow.",
     *   "updateAuthorName": "John Doe",
     *   "updatedDate": "2023-09-25T12:00:00Z",
     *   "transition": {
     *     "isInitialAction": true,
     *     "transitionName": "Transition Name",
     *     "transitionId": 789,
     *     "metaAttributes": {},
     *     "sourceStatus": [],
     *     "destinationStatus": {},
     *     "isLoop": false,
     *     "validators": [],
     *     "conditions": {},
     *     "postFunctions": []
     *   }
     * }
     * </pre>
     * </p>
     *
     * @param workflowName        The name of the workflow (if specified).
     * @param workflowMode        The workflow mode ("draft" or null for "Live").
     * @param issueId             The ID of the issue (if specified).
     * @param transitionIdOrName  The ID or name of the transition to retrieve.
     * @param basicData           Whether only basic transition data should be included in the response.
     * @param count               Whether only the tab counts (triggers, conditions, validators, post functions,
     *                            properties) of the transition should be returned.
     * @return A JSON response containing information about the specified transition.
     */
    @GET
    @Produces({APPLICATION_JSON})
    @Path("/transition/{transitionIdOrName}")
    public Response getTransition(
            @QueryParam("workflowName") String workflowName,
            @QueryParam("workflowMode") String workflowMode,
            @QueryParam("issueId") long issueId,
            @PathParam("transitionIdOrName") String transitionIdOrName,
            @QueryParam("basicData") boolean basicData,
            @QueryParam("count") boolean count) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        final Map<String, Object> response = new HashMap<>();
        final Collection<ActionDescriptor> actions = new ArrayList<>();
        if ((workflowName == null || workflowName.equals("")) && (issueId == 0 || issueId == -1)) {
            response.put("status", "error");
            response.put("message", "Please provide 'workflowName' or 'issueKey' parameter");
            return Response.serverError().entity(response).build();
        }
        if (transitionIdOrName == null || transitionIdOrName.equals("")) {
            response.put("status", "error");
            response.put("message", "Please provide 'transitionIdOrName' parameter");
            return Response.serverError().entity(response).build();
        }

        if (workflowMode == null) {
            workflowMode = "";
        }
        boolean isDraft = workflowMode.equalsIgnoreCase("draft");
        final boolean isEditAction = basicData && transitionIdOrName.equals("editIssueAction");
        final JiraWorkflow jiraWorkflow;
        if (workflowName == null || workflowName.equals("")) {
            jiraWorkflow = workflowFunctionHelper.getWorkflowForIssue(issueId, isDraft);
        } else {
            jiraWorkflow = workflowFunctionHelper.getWorkflow(workflowName, isDraft);
        }
        if (jiraWorkflow == null) {
            response.put("status", "error");
            response.put("message", "Workflow '" + workflowName + "' (" + (isDraft ? "Draft" : "Live")
                    + ") does not exist");
            return Response.serverError().entity(response).build();
        }
        for (ActionDescriptor actionDescriptor : jiraWorkflow.getAllActions()) {
            final String actionName = actionDescriptor.getName();
            final String transitionId = actionDescriptor.getId() + "";
            if ((actionName.equals(transitionIdOrName) && !toolsHelper.isNumeric(transitionIdOrName))
                    || (transitionId.equals(transitionIdOrName) && toolsHelper.isNumeric(transitionIdOrName))) {
                actions.add(actionDescriptor);
            }
        }
        if (actions.isEmpty() && !isEditAction) {
            response.put("status", "error");
            response.put("message", "Transition '" + transitionIdOrName + "' does not exist in " +
                    "Workflow '" + workflowName + "' (" + (isDraft ? "Draft" : "Live") + ")");
            return Response.ok(response).build();
        }
        if (count) {
            return Response.ok(actions.isEmpty() ? response : getTransitionCountData(actions.iterator().next(), jiraWorkflow)).build();
        }
        response.put("workflowName", jiraWorkflow.getName());
        response.put("isDraftWorkflow", jiraWorkflow.isDraftWorkflow());
        response.put("isSystemWorkflow", jiraWorkflow.isSystemWorkflow());
        response.put("workflowDescription", jiraWorkflow.getDescription());
        response.put("updateAuthorName", jiraWorkflow.getUpdateAuthorName());
        response.put("updatedDate", jiraWorkflow.getUpdatedDate());
        final Map<String, Object> transitionDescription = new HashMap<>();
        if (isEditAction) {
            final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager = ComponentAccessor.getComponent(IssueTypeScreenSchemeManager.class);
            Issue issue = issueManager.getIssueObject(issueId);

            transitionDescription.put("transitionScreenId", null);
            transitionDescription.put("transitionName", null);
            transitionDescription.put("transitionId", null);
            transitionDescription.put("transitionStepId", null);
            if (issue != null) {
                FieldScreenScheme fieldScreenScheme = issueTypeScreenSchemeManager.getFieldScreenScheme(issue);
                Long screenId = null;
                boolean hasEdit = false;
                if (fieldScreenScheme != null) {
                    new ArrayList<>();
                    for (FieldScreenSchemeItem fieldScreenSchemeItem : fieldScreenScheme.getFieldScreenSchemeItems()) {
                        IssueOperation issueOperation = fieldScreenSchemeItem.getIssueOperation();
                        boolean isDefaultIssueOperation = issueOperation == null;
                        if (isDefaultIssueOperation && !hasEdit) {
                            screenId = fieldScreenSchemeItem.getFieldScreenId();
                        } else {
                            // Operation id 1 is the edit issue operation
                            @SuppressWarnings("deprecation")
                            Long operationId = fieldScreenSchemeItem.getIssueOperation().getId();
                            if (operationId.longValue() == 1) {
                                screenId = fieldScreenSchemeItem.getFieldScreenId();
                                hasEdit = true;
                            }
                        }
                    }
                }
                transitionDescription.put("transitionScreenId", screenId);
            }
            response.put("transition", transitionDescription);
            return Response.ok(response).build();
        }
        for (ActionDescriptor actionDescriptor : actions) {
            final boolean isInitialAction = jiraWorkflow.isInitialAction(actionDescriptor);
            final String actionName = actionDescriptor.getName();
            final int transitionId = actionDescriptor.getId();
            transitionDescription.put("transitionName", actionName);
            transitionDescription.put("transitionId", transitionId);
            try {
                FieldScreen fieldScreen = workflowActionsBean.getFieldScreenForView(actionDescriptor);
                if (fieldScreen != null) {
                    transitionDescription.put("transitionScreenId", fieldScreen.getId());
                } else {
                    transitionDescription.put("transitionScreenId", null);
                }
            } catch (Exception e) {
                transitionDescription.put("transitionScreenId", null);
            }
            if (actionDescriptor.isCommon()) {
                List steps = jiraWorkflow.getDescriptor().getSteps();
                for (int m = 0; m < steps.size(); m++) {
                    StepDescriptor stepDescriptor = (StepDescriptor) steps.get(m);
                    if (stepDescriptor.getAction(actionDescriptor.getId()) != null) {
                        transitionDescription.put("transitionStepId", stepDescriptor.getId());
                        break;
                    }
                }
            } else {
                if (actionDescriptor.getParent().getId() > 0) {
                    transitionDescription.put("transitionStepId", actionDescriptor.getParent().getId());
                } else {
                    transitionDescription.put("transitionStepId", null);
                }
            }
            if (!basicData) {
                transitionDescription.put("metaAttributes", actionDescriptor.getMetaAttributes());
                if (isInitialAction) {
                    transitionDescription.put("isInitialAction", isInitialAction);
                    transitionDescription.put("sourceStatus", null);
                } else {
                    final ArrayList<Map<String, Object>> sourceStatus = new ArrayList<>();
                    for (StepDescriptor stepDescriptor : jiraWorkflow.getStepsForTransition(actionDescriptor)) {
                        final Map<String, Object> statusDescription = new HashMap<>();
                        final Status status = jiraWorkflow.getLinkedStatus(stepDescriptor);
                        statusDescription.put("statusId", status.getId());
                        statusDescription.put("statusName", status.getName());
                        statusDescription.put("statusCategoryKey", status.getStatusCategory().getKey());
                        sourceStatus.add(statusDescription);
                    }
                    transitionDescription.put("sourceStatus", sourceStatus);
                }
                final int destinationStep = workflowFunctionHelper.getDestinationStepId(actionDescriptor);
                final StepDescriptor stepDescriptor = workflowFunctionHelper.getStepDescriptor(jiraWorkflow, destinationStep);
                if (stepDescriptor != null && stepDescriptor.getMetaAttributes() != null && stepDescriptor.getMetaAttributes().get("jira.status.id") != null) {
                    transitionDescription.put("isLoop", false);
                    final Map<String, Object> statusDescription = new HashMap<>();
                    final Status status = workflowFunctionHelper.getStatus(stepDescriptor.getMetaAttributes().get("jira.status.id") + "");
                    statusDescription.put("statusId", status.getId());
                    statusDescription.put("statusName", status.getName());
                    statusDescription.put("statusCategoryKey", status.getStatusCategory().getKey());
                    transitionDescription.put("destinationStatus", statusDescription);
                } else {
                    transitionDescription.put("isLoop", true);
                    transitionDescription.put("destinationStatus", null);
                }

                List functionList = new ArrayList<>();
                Map conditionsData = new HashMap<>();
                // Collect condition arguments, including nested condition groups
                if (actionDescriptor.getRestriction() != null) {
                    if (actionDescriptor.getRestriction().getConditionsDescriptor() != null) {
                        ConditionsDescriptor conditionsDescriptor = actionDescriptor.getRestriction().getConditionsDescriptor();
                        if (conditionsDescriptor != null) {
                            if (!conditionsDescriptor.getConditions().isEmpty()) {
                                List functions = actionDescriptor.getRestriction().getConditionsDescriptor().getConditions();
                                if (!functions.isEmpty()) {
                                    conditionsData.put("type", checkCondition(conditionsDescriptor.getType()));
                                    for (Object object : functions) {
                                        functionList = checkConditionlvl(functionList, object);
                                    }
                                    conditionsData.put("conditions", functionList);
                                }
                            }
                        }
                    }
                }
                transitionDescription.put("conditions", conditionsData);

                // Collect validator arguments
                functionList = new ArrayList<>();
                for (Object validatorDescriptor : actionDescriptor.getValidators()) {
                    functionList.add(((ValidatorDescriptor) validatorDescriptor).getArgs());
                }
                transitionDescription.put("validators", functionList);
                if (actionDescriptor.getUnconditionalResult() != null) {
                    if (actionDescriptor.getUnconditionalResult().getPostFunctions() != null) {
                        functionList = new ArrayList<>();
                        for (Object validatorDescriptor : actionDescriptor.getUnconditionalResult().getPostFunctions()) {
                            functionList.add(((FunctionDescriptor) validatorDescriptor).getArgs());
                        }
                        transitionDescription.put("postFunctions", functionList);
                    }
                }
            }
        }
        response.put("transition", transitionDescription);
        return Response.ok(response).build();
    }

    /**
     * Clears the workflow transition clipboard.
     *
     * <p>
     * This API endpoint clears the workflow transition clipboard.
     * It ensures that the clipboard is empty and ready for new transitions to be added.
     * </p>
     *
     * <p>
     * Example usage:
     * <pre>
     * {@code
     * curl -X POST https://myapplication.example.com/rest/your-plugin/1.0/workflow/transition/clipboard/clear
     * }
     * </pre>
     * </p>
     *
     * <p>
     * Permission checks and license validity checks are performed.
     * </p>
     *
     * @return A response indicating the result of the clipboard clearance operation.
     */
    @POST
    @Produces({APPLICATION_JSON})
    @Path("/transition/clipboard/clear")
    public Response clearTransitionClipboard() {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        workflowFunctionHelper.clearWorkflowTransitionFunctionClipboard();
        return Response.ok().build();
    }

    /**
     * Copies a Workflow transition to the workflow transition clipboard.
     *
     * <p>
     * This API endpoint copies a transition from a workflow (specified by its name and mode)
     * to the workflow transition clipboard, making it available for subsequent operations.
     * You need to provide the transition ID, workflow name, and workflow mode.
     * </p>
     *
     * <p>
     * Example usage:
     * <pre>
     * {@code
     * curl -X POST -H "Content-Type: application/json" -d '{"transitionId": 123, "workflowName": "MyWorkflow",
     * "workflowMode": "draft"}' https://myapplication.example.com/rest/your-plugin/1.0/workflow/transition/clipboard/
     * copy
     * }
     * </pre>
     * </p>
     *
     * <p>
     * Permission checks and license validity checks are performed.
     * </p>
     *
     * @param jsonString A JSON string representing the transition data to be copied.
     * @return A response indicating the result of the copy operation.
     * @throws JSONException If there's an issue with parsing the JSON request.
     */
    @POST
    @Produces({APPLICATION_JSON})
    @Path("/transition/clipboard/copy")
    public Response getTransitionClipboard(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        final int transitionId = jsonObject.getInt("transitionId");
        final String workflowName = jsonObject.getString("workflowName");
        final String workflowMode = jsonObject.getString("workflowMode");

        final JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflow(
                workflowName, workflowMode.equals("draft"));
        if (jiraWorkflow == null || transitionId <= 1) {
            return toolsHelper.notFound("Action Descriptor");
        }
        final ActionDescriptor actionDescriptor = workflowFunctionHelper.getActionDescriptor(
                jiraWorkflow, transitionId);
        if (actionDescriptor != null) {
            final ConfigurableJiraWorkflow configurableJiraWorkflow = workflowFunctionHelper.getClearWorkflowDontRemoveFunctions(jiraWorkflow, transitionId);
            final FunctionClipboard functionClipboard = new FunctionClipboard();
            functionClipboard.setXml(configurableJiraWorkflow.getDescriptor().asXML());
            functionClipboard.setTransitionId(transitionId);
            toolsHelper.trySaveWorkflowTransitionFunctionToClipboardAndReturn(functionClipboard);
            return Response.ok().build();
        }
        return toolsHelper.notFound("Jira Workflow");
    }

    /**
     * Retrieves the status of the Workflow transition clipboard.
     *
     * <p>
     * This API endpoint retrieves the status of the Workflow transition clipboard, indicating whether it is empty or not.
     * </p>
     *
     * <p>
     * Example usage:
     * <pre>
     * {@code
     * curl -X GET https://myapplication.example.com/rest/your-plugin/1.0/workflow/transition/clipboard/status
     * }
     * </pre>
     * </p>
     *
     * <p>
     * Permission checks and license validity checks are performed.
     * </p>
     *
     * @return A response containing the status of the Workflow transition clipboard.
     */
    @GET
    @Produces({APPLICATION_JSON})
    @Path("/transition/clipboard/status")
    public Response getTransitionClipboardStatus() {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        final Map<String, Object> response = new HashMap<>();
        final FunctionClipboard savedFunctionClipboard = toolsHelper.getSavedWorkflowTransitionClipboard();

        if (null == savedFunctionClipboard) {
            response.put("html", "empty");
            response.put("status", "empty");
        } else {
            response.put("html", "not empty");
            response.put("status", "not empty");
        }
        return Response.ok(response).build();
    }

    /**
     * Shows the contents of the workflow transition clipboard.
     *
     * <p>
     * This API endpoint displays the contents of the workflow transition clipboard.
     * It includes information about whether triggers are enabled and details about the copied transitions.
     * </p>
     *
     * <p>
     * Example usage:
     * <pre>
     * {@code
     * curl -X GET https://myapplication.example.com/rest/your-plugin/1.0/workflow/transition/clipboard/show
     * }
     * </pre>
     * </p>
     *
     * <p>
     * Permission checks and license validity checks are performed.
     * </p>
     *
     * @return A response containing the contents of the workflow transition clipboard.
     */
    @GET
    @Produces({APPLICATION_JSON})
    @Path("/transition/clipboard/show")
    public Response getTransitionClipboard() {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        final Map<String, Object> response = new HashMap<>();
        final boolean hasTriggers;
        final FunctionClipboard savedFunctionClipboard;

        hasTriggers = toolsHelper.isDevelopmentIntegrationEnabled();
        savedFunctionClipboard = toolsHelper.getSavedWorkflowTransitionClipboard();

        if (null == savedFunctionClipboard) {
            response.put("html", "empty");
            response.put("status", "empty");
            response.put("triggers", hasTriggers);
            return Response.ok(response).build();
        }
        final ConfigurableJiraWorkflow configurableJiraWorkflow = workflowFunctionHelper.getWorkflowFunctionFromStorage(savedFunctionClipboard);
        final ActionDescriptor actionDescriptor = configurableJiraWorkflow.getDescriptor().getAction(savedFunctionClipboard.getTransitionId());
        final String tabs = workflowFunctionHelper.getTransitionHtmlPreview(configurableJiraWorkflow,
                savedFunctionClipboard.getTransitionId(), toolsHelper.isDevelopmentIntegrationEnabled());
        FieldScreen fieldScreen = getFieldScreen(actionDescriptor);

        response.put("html", toolsHelper.getPluginRemovedText() + tabs);
        response.put("screenId", fieldScreen != null ? fieldScreen.getId() : "");
        response.put("screenName", fieldScreen != null ? fieldScreen.getName() : "");
        response.put("status", "ok");
        response.put("triggers", hasTriggers);
        return Response.ok(response).build();
    }

    /**
     * Retrieves the field screen associated with the provided ActionDescriptor.
     *
     * <p>
     * This method attempts to retrieve the field screen for the provided ActionDescriptor.
     * If successful, it returns the associated field screen. If an exception occurs, it logs
     * a debug message (if log level is set to debug) and returns null.
     * </p>
     *
     * @param actionDescriptor The ActionDescriptor for which to retrieve the field screen.
     * @return The field screen associated with the ActionDescriptor, or null if not found or an exception occurs.
     */
    private FieldScreen getFieldScreen(ActionDescriptor actionDescriptor) {
        try {
            return workflowActionsBean.getFieldScreenForView(actionDescriptor);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Field screen for step '" + actionDescriptor.getId() + "' not exits");
            }
        }
        return null;
    }

    /**
     * This method retrieves data needed for transition copy operations.
     * It validates the user's permissions and license, then gathers the required data and returns it as a JSON response.
     *
     * @param jsonString A JSON string containing the following parameters:
     *                   - "workflowName": The name of the workflow from which transitions will be copied.
     *                   - "workflowMode": The mode of the workflow (e.g., "draft" or "published").
     * @return A JSON response containing the necessary data for transition copies, including:
     * - "steps": List of step descriptors with their properties.
     * - "isDevelopmentIntegrationEnabled": Indicates whether development integration is enabled.
     * - "transitionName": The name of the selected transition.
     * - "transitionScreenId": The ID of the transition's associated screen.
     * - "transitionScreenName": The name of the transition's associated screen.
     * - "transitionDescription": The description of the transition.
     * @throws JSONException If there's an issue parsing the JSON string.
     */
    @POST
    @Path("/getTransitionCopyData")
    @Produces({APPLICATION_JSON})
    public Response getDataTransitionCopy(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        Map<String, Object> response = new HashMap<>();
        final String workflowName = jsonObject.getString("workflowName");
        final String workflowMode = jsonObject.getString("workflowMode");

        final JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflow(workflowName, workflowMode.equals("draft"));
        if (jiraWorkflow == null) {
            return toolsHelper.notFound("Jira Workflow");
        }

        List<Object> steps = new ArrayList<>();
        for (Object objectDescriptor : jiraWorkflow.getDescriptor().getSteps()) {
            final StepDescriptor stepDescriptor = (StepDescriptor) objectDescriptor;
            Map<String, Object> stepDescriptorData = new HashMap<>();
            stepDescriptorData.put("id", stepDescriptor.getId());
            stepDescriptorData.put("name", stepDescriptor.getName());
            if (stepDescriptor.getMetaAttributes() != null && stepDescriptor.getMetaAttributes().get("jira.status.id") != null) {
                final String statusId = stepDescriptor.getMetaAttributes().get("jira.status.id") + "";
                stepDescriptorData.put("statusId", statusId);
                final Status statusObject = workflowFunctionHelper.getStatus(statusId);
                if (statusObject != null) {
                    stepDescriptorData.put("statusNameTranslation", statusObject.getNameTranslation());
                    stepDescriptorData.put("statusName", statusObject.getName());
                    stepDescriptorData.put("statusBadge", getStatusBadge(statusObject));
                }
            } else {
                stepDescriptorData.put("statusId", "");
            }
            steps.add(stepDescriptorData);
        }

        response.put("steps", steps);
        response.put("isDevelopmentIntegrationEnabled", toolsHelper.isDevelopmentIntegrationEnabled());

        final FunctionClipboard savedFunctionClipboard = toolsHelper.getSavedWorkflowTransitionClipboard();
        final ConfigurableJiraWorkflow configurableJiraWorkflow = workflowFunctionHelper.getWorkflowFunctionFromStorage(savedFunctionClipboard);
        if (configurableJiraWorkflow == null) {
            return Response.ok().status(201).build();
        }
        final ActionDescriptor sourceActionDescriptor = workflowFunctionHelper.getActionDescriptor(configurableJiraWorkflow, savedFunctionClipboard.getTransitionId());
        if (sourceActionDescriptor == null) {
            return Response.ok().status(201).build();
        }


        response.put("transitionName", sourceActionDescriptor.getName());
        response.put("transitionScreenId", "");
        response.put("transitionScreenName", "");
        try {
            FieldScreen fieldScreen = workflowActionsBean.getFieldScreenForView(sourceActionDescriptor);
            if (fieldScreen != null) {
                response.put("transitionScreenId", fieldScreen.getId());
                response.put("transitionScreenName", fieldScreen.getName());
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Field screen for step '" + sourceActionDescriptor.getId() + "' not exits");
            }
        }
        response.put("transitionDescription", "");
        if (sourceActionDescriptor.getMetaAttributes().get("jira.description") != null) {
            response.put("transitionDescription", sourceActionDescriptor.getMetaAttributes().get("jira.description"));
        }

        return Response.ok(response).build();
    }

    private String getStatusBadge(Status status) {
        final String classStyle = "jira-issue-status-lozenge-" + status.getStatusCategory().getColorName().toLowerCase()
                + " jira-issue-status-lozenge aui-lozenge jira-issue-status-lozenge-indeterminate " +
                "jira-issue-status-lozenge-max-width-medium";

        return "<span class=\"" + classStyle + "\" style=\"margin-top: 4px;\">" + status.getNameTranslation() + "</span>";
    }

    /**
     * Retrieves workflow data based on the provided JSON parameters.
     *
     * <p>This endpoint validates user permissions and license information before retrieving workflow data.
     * It expects the following parameters in the JSON request body:</p>
     * <ul>
     *   <li><code>workflowName</code>: The name of the workflow from which to retrieve data.</li>
     *   <li><code>workflowMode</code>: The mode of the workflow ("draft" or other modes).</li>
     * </ul>
     *
     * @param jsonString A JSON string containing the required parameters.
     * @return A JSON response containing information about the specified workflow.
     * @throws JSONException If there's an issue with parsing the JSON request.
     */
    @POST
    @Path("/getWorkflowData")
    @Produces({APPLICATION_JSON})
    public Response getWorkflowData(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        final Map<String, Object> response = new HashMap<>();
        final String workflowName = jsonObject.getString("workflowName");
        final String workflowMode = jsonObject.getString("workflowMode");

        final JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflow(workflowName, workflowMode.equals("draft"));
        if (jiraWorkflow == null) {
            return toolsHelper.notFound("Jira Workflow");
        }
        final int destinationStep = jiraWorkflow.getDescriptor().getInitialAction(1).getUnconditionalResult().getStep();
        final StepDescriptor createStepDescriptor = jiraWorkflow.getDescriptor().getStep(destinationStep);
        Status status = statusManager.getStatus(createStepDescriptor.getMetaAttributes().get("jira.status.id") + "");

        Map<String, String> initialAction = new HashMap<>();
        initialAction.put("statusName", status != null ? status.getName() : "");
        initialAction.put("statusNameTranslation", status != null ? status.getNameTranslation() : "");
        initialAction.put("transitionName", toolsHelper.getI18nHelper().getUnescapedText("common.words.create"));
        initialAction.put("color", status != null ? status.getStatusCategory().getColorName().toLowerCase() : "");
        response.put("createTransition", initialAction);

        Map<String, Object> screens = new HashMap<>();
        Map<String, Object> transitionFunctions = new HashMap<>();
        final Map<Integer, Map<String, String>> statusProperties = new HashMap<>();

        for (ActionDescriptor actionDescriptor : jiraWorkflow.getAllActions()) {
            final int transitionId = actionDescriptor.getId();
            FieldScreen fieldScreen = null;
            try {
                fieldScreen = workflowActionsBean.getFieldScreenForView(actionDescriptor);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Field screen for step '" + actionDescriptor.getId() + "' not exits");
                }
            }
            if (fieldScreen != null) {
                screens.put(transitionId + "", fieldScreen.getId());
                screens.put(transitionId + "_name", fieldScreen.getName());
            }

            transitionFunctions.put(transitionId + "", getTransitionCountData(actionDescriptor, jiraWorkflow));
        }
        for (Object objectDescriptor : jiraWorkflow.getDescriptor().getSteps()) {
            StepDescriptor stepDescriptor = (StepDescriptor) objectDescriptor;
            Map attributesMap = stepDescriptor.getMetaAttributes();
            int stepDescriptorId = stepDescriptor.getId();
            for (Object attributeEntryObject : attributesMap.entrySet()) {
                Map.Entry entry = (Map.Entry) attributeEntryObject;
                final String key = entry.getKey().toString();
                if (!WorkflowUtil.isReservedKey(key)) {
                    Map<String, String> temp = (statusProperties.get(stepDescriptorId) != null ? statusProperties.get(stepDescriptorId) : new HashMap<String, String>());
                    temp.put(key, entry.getValue().toString());
                    statusProperties.put(stepDescriptorId, temp);
                }
            }
        }

        List<Object> globalActions =
                getActions(jiraWorkflow, jiraWorkflow.getDescriptor().getGlobalActions(), true, new ArrayList<Object>());
        List<Object> steps = new ArrayList<>();
        for (StepDescriptor stepDescriptor : jiraWorkflow.getDescriptor().getSteps()) {
            Map<String, Object> stepDescriptorData = new HashMap<>();
            stepDescriptorData.put("id", stepDescriptor.getId());
            stepDescriptorData.put("name", stepDescriptor.getName());
            List<Object> actions = getActions(jiraWorkflow, stepDescriptor.getActions(), false, globalActions);
            stepDescriptorData.put("actions", actions);
            steps.add(stepDescriptorData);
        }

        response.put("steps", steps);
        response.put("screens", screens);
        response.put("statusProperties", statusProperties);
        response.put("transitionFunctions", transitionFunctions);
        final I18nHelper i18nHelper = toolsHelper.getI18nHelper();
        response.put("triggersName", i18nHelper.getUnescapedText("admin.triggers.title"));
        response.put("conditionsName", i18nHelper.getUnescapedText("admin.workflowtransition.conditions"));
        response.put("validatorsName", i18nHelper.getUnescapedText("admin.workflowtransition.validators"));
        response.put("postFunctionName", i18nHelper.getUnescapedText("admin.workflowtransition.post.functions"));
        response.put("propertiesName", i18nHelper.getUnescapedText("workflow.designer.transition.properties"));
        return Response.ok(response).build();
    }

    /**
     * Get transition data based on the provided action descriptor and Jira workflow.
     *
     * <p>
     * This method calculates and returns various transition-related data based on the provided action descriptor and
     * Jira workflow. The data includes information about triggers, conditions, validators, post-functions, and properties
     * associated with the transition.
     * </p>
     *
     * @param actionDescriptor The action descriptor for the transition to get data for.
     * @param jiraWorkflow The Jira workflow in which the transition is defined.
     * @return A map containing transition-related data as key-value pairs.
     */
    private Map<String, Object> getTransitionCountData(ActionDescriptor actionDescriptor, JiraWorkflow jiraWorkflow) {
        boolean hasTriggers;
        hasTriggers = toolsHelper.isDevelopmentIntegrationEnabled();
        Map<String, Object> transitionFunction = new HashMap<>();
        int transitionId = actionDescriptor.getId();
        transitionFunction.put("hasTriggers", hasTriggers);
        if (transitionId > 1) {
            if (hasTriggers) {
                transitionFunction.put("triggers", workflowFunctionHelper.getTransitionTabCount(actionDescriptor, jiraWorkflow, "com.atlassian.jira.plugins.jira-transition-triggers-plugin:triggers-transitions-tab"));
            }
            transitionFunction.put("conditions", workflowFunctionHelper.getTransitionTabCount(actionDescriptor, jiraWorkflow, "com.atlassian.jira.plugin.system.workfloweditor.transition.tabs:conditions"));
        }
        transitionFunction.put("validators", workflowFunctionHelper.getTransitionTabCount(actionDescriptor, jiraWorkflow, "com.atlassian.jira.plugin.system.workfloweditor.transition.tabs:validators"));
        transitionFunction.put("postFunctions", workflowFunctionHelper.getTransitionTabCount(actionDescriptor, jiraWorkflow, "com.atlassian.jira.plugin.system.workfloweditor.transition.tabs:postfunctions"));
        transitionFunction.put("properties", workflowFunctionHelper.countProperties(jiraWorkflow, transitionId));
        return transitionFunction;
    }

    /**
     * Retrieve a list of actions based on the provided action descriptors and workflow.
     *
     * <p>
     * This method processes a list of action descriptors and converts them into a list of action-related data.
     * It also considers global actions and returns a list of actions, including their status and transition information.
     * </p>
     *
     * @param jiraWorkflow      The Jira workflow in which the actions are defined.
     * @param actionDescriptors The list of action descriptors to process.
     * @param isGlobal          A flag indicating whether the actions are global.
     * @param globalActions     A list of global actions to include in the result list.
     * @return A list of action-related data.
     */
    private List<Object> getActions(JiraWorkflow jiraWorkflow, List<ActionDescriptor> actionDescriptors, boolean isGlobal, List<Object> globalActions) {
        List<Object> actions = new ArrayList<>();
        for (ActionDescriptor actionDescriptor : actionDescriptors) {
            Map<String, Object> actionDescriptorData = new HashMap<>();
            actionDescriptorData.put("id", actionDescriptor.getId());
            actionDescriptorData.put("name", actionDescriptor.getName());
            actionDescriptorData.put("isGlobal", isGlobal);

            int destinationStep = workflowFunctionHelper.getDestinationStepId(actionDescriptor);
            final StepDescriptor stepDescriptor = workflowFunctionHelper.getStepDescriptor(jiraWorkflow, destinationStep);
            Map<String, Object> statusData = new HashMap<>();
            if (stepDescriptor != null && stepDescriptor.getMetaAttributes() != null && stepDescriptor.getMetaAttributes().get("jira.status.id") != null) {
                final String statusId = stepDescriptor.getMetaAttributes().get("jira.status.id") + "";
                final Status status = workflowFunctionHelper.getStatus(statusId);
                if (status == null) {
                    statusData.put("id", "null");
                    statusData.put("html", textHelper.getEmptyStatusString());
                } else {
                    statusData.put("id", statusId);
                    statusData.put("name", status.getName());
                    statusData.put("nameTranslation", status.getNameTranslation());
                    statusData.put("color", status.getStatusCategory().getColorName());
                }
                actionDescriptorData.put("status", statusData);
            } else {
                statusData.put("nameTranslation", "loop");
                statusData.put("color", "complete");
                statusData.put("id", "loop");
                actionDescriptorData.put("status", statusData);
            }
            actions.add(actionDescriptorData);
        }
        for (Object action : globalActions) {
            actions.add(action);
        }
        return actions;
    }

    /**
     * Paste a Workflow transition from the clipboard into a target workflow.
     *
     * <p>
     * This method pastes a Workflow transition from the clipboard into a target workflow. The behavior depends on the
     * source and destination statuses of the transition. It can create global transitions, looped transitions, or regular
     * transitions based on the provided source and destination statuses.
     * </p>
     *
     * @param json The JSON string containing the target workflow and other transition details.
     * @return A response containing the result of the paste operation.
     * @throws JSONException If there's an issue parsing the JSON.
     */
    @POST
    @Produces({APPLICATION_JSON})
    @Path("/transition/pasteWorkflowTransition")
    public Response pasteWorkflowTransition(String json) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        JSONObject jsonObject = new JSONObject(json);

        final FunctionClipboard savedFunctionClipboard = toolsHelper.getSavedWorkflowTransitionClipboard();
        if (savedFunctionClipboard == null) {
            return toolsHelper.returnErrorResponse("The transition clipboard is empty.");
        }

        final int transitionId = savedFunctionClipboard.getTransitionId();
        final String workflowName = jsonObject.getString("workflowName");
        final String toString = jsonObject.getString("to");
        final String fromString = jsonObject.getString("from");
        final String description = jsonObject.getString("description");

        final String fromStep = (fromString.equalsIgnoreCase("anyStatus") ? "anyStatus" : fromString.split("@@")[0]);
        final String fromStatusId = (fromString.equalsIgnoreCase("anyStatus") ? "anyStatus" : fromString.equals("") ? "" : fromString.split("@@")[1]);
        final String toStep = (toString.equalsIgnoreCase("itself") ? "itself" : toString.split("@@")[0]);
        final String toStatusId = (toString.equalsIgnoreCase("itself") ? "itself" : toString.equals("") ? "" : toString.split("@@")[1]);

        final String transitionName = jsonObject.getString("name");
        final String screenIdString = jsonObject.getString("screenId");
        final boolean copyTriggers = jsonObject.getBoolean("triggers");
        final boolean copyConditions = jsonObject.getBoolean("conditions");
        final boolean copyValidators = jsonObject.getBoolean("validators");
        final boolean copyPostFunctions = jsonObject.getBoolean("postFunctions");
        final boolean copyTransitionProperties = jsonObject.getBoolean("transitionProperties");

        if (log.isDebugEnabled()) {
            log.debug("workflowNameFromClipboard: " + savedFunctionClipboard.getXml());
            log.debug("workflowName: " + workflowName);
            log.debug("description: " + description);
            log.debug("transitionId: " + transitionId);
            log.debug("fromString: " + fromString);
            log.debug("toString: " + toString);
            log.debug("fromStep: " + fromStep);
            log.debug("fromStatusId: " + fromStatusId);
            log.debug("toStep: " + toStep);
            log.debug("toStatusId: " + toStatusId);
        }
        if (transitionName == null || transitionName.equals("") ||
                toString == null || toString.equals("") || fromString == null || fromString.equals("")) {
            final Map<String, Object> response = new HashMap<>();
            response.put("status", "error");
            response.put("field", "name");
            response.put("message", (transitionName != null && !transitionName.equals("") ?
                    "Please select a status" : "Please enter transition name."));
            return Response.serverError().entity(response).build();
        }
        final ConfigurableJiraWorkflow configurableJiraWorkflow = workflowFunctionHelper.getWorkflowFunctionFromStorage(savedFunctionClipboard);
        final ActionDescriptor sourceActionDescriptor = workflowFunctionHelper.getActionDescriptor(configurableJiraWorkflow, transitionId);

        Long fieldScreenId = 0L;
        if (!screenIdString.equals("")) {
            try {
                FieldScreen fieldScreen =
                        ComponentAccessor.getFieldScreenManager().getFieldScreen(Long.parseLong(screenIdString));
                if (fieldScreen != null) {
                    fieldScreenId = fieldScreen.getId();
                }
            } catch (Exception ignored) {
            }
        }
        if (fromStep.equalsIgnoreCase("anyStatus") && !toStep.equalsIgnoreCase("itself")) {
            final WorkflowGlobalTransitions workflowGlobalTransitions = ComponentAccessor.getComponent(WorkflowGlobalTransitions.class);
            final ServiceOutcome<Workflow> outcome = workflowGlobalTransitions.createGlobalTransition(
                            toStatusId, workflowName, transitionName,
                            workflowFunctionHelper.getActionDescriptorDescription(sourceActionDescriptor),
                            fieldScreenId);
            if (log.isDebugEnabled()) {
                log.debug("workflowGlobalTransitions isValid : " + outcome.isValid());
            }
            return copyTransitionForServiceOutcomeWorkflow(outcome, sourceActionDescriptor,
                    description, copyTriggers, copyConditions, copyValidators, copyPostFunctions,
                    copyTransitionProperties);

        } else if (fromStep.equalsIgnoreCase("anyStatus") && toStep.equalsIgnoreCase("itself")) {
            final WorkflowLoopedTransitions workflowLoopedTransitions = ComponentAccessor.getComponent(WorkflowLoopedTransitions.class);
            final ServiceOutcome<TransitionData> outcome = workflowLoopedTransitions.createLoopedTransition(
                    transitionName,
                    workflowFunctionHelper.getActionDescriptorDescription(sourceActionDescriptor),
                    fieldScreenId, workflowName);
            if (log.isDebugEnabled()) {
                log.debug("workflowLoopedTransitions isValid : " + outcome.isValid());
            }
            return copyTransitionForServiceOutcomeTransitionData(outcome, sourceActionDescriptor, workflowName,
                    description, copyTriggers, copyConditions, copyValidators, copyPostFunctions,
                    copyTransitionProperties);
        } else {
            final WorkflowTransitions workflowTransitions = ComponentAccessor.getComponent(WorkflowTransitions.class);
            final ServiceOutcome<TransitionData> outcome = workflowTransitions.addTransitionToWorkflow(transitionName,
                    workflowFunctionHelper.getActionDescriptorDescription(sourceActionDescriptor),
                    fieldScreenId, Integer.parseInt(fromStep), Integer.parseInt((toStep.equalsIgnoreCase("itself") ? fromStep : toStep)),
                    workflowName);
            if (log.isDebugEnabled()) {
                log.debug("workflowTransitions isValid : " + outcome.isValid());
            }
            return copyTransitionForServiceOutcomeTransitionData(outcome, sourceActionDescriptor, workflowName,
                    description, copyTriggers, copyConditions, copyValidators, copyPostFunctions,
                    copyTransitionProperties);
        }
    }

    private Response copyTransitionForServiceOutcomeWorkflow(ServiceOutcome<Workflow> outcome,
                                                             ActionDescriptor sourceActionDescriptor, String description,
                                                             boolean copyTriggers, boolean copyConditions,
                                                             boolean copyValidators, boolean copyPostFunctions,
                                                             boolean copyTransitionProperties) {
        final Map<String, Object> response = new HashMap<>();
        if (!outcome.isValid()) {
            return toolsHelper.returnErrorResponse(toolsHelper.getLastElementFromCollection(
                    outcome.getErrorCollection().getErrorMessages()).toString());
        }
        if (log.isDebugEnabled()) {
            log.debug("workflowGlobalTransitions valid : " + outcome.getReturnedValue());
        }
        ActionDescriptor newActionDescriptor = workflowFunctionHelper.getLastActionDescriptor(outcome);
        response.put("transitionId", newActionDescriptor.getId());
        workflowFunctionHelper.copyActionDescriptors(sourceActionDescriptor, outcome.getReturnedValue().getName(),
                newActionDescriptor.getId(), copyTriggers, copyConditions, copyValidators, copyPostFunctions,
                copyTransitionProperties, description);
        return Response.ok(response).build();
    }

    private Response copyTransitionForServiceOutcomeTransitionData(ServiceOutcome<TransitionData> outcome,
                                                                   ActionDescriptor sourceActionDescriptor,
                                                                   String targetWorkflowName, String description,
                                                                   boolean copyTriggers, boolean copyConditions,
                                                                   boolean copyValidators, boolean copyPostFunctions,
                                                                   boolean copyTransitionProperties) {
        final Map<String, Object> response = new HashMap<>();
        if (!outcome.isValid()) {
            return toolsHelper.returnErrorResponse(toolsHelper.getLastElementFromCollection(
                    outcome.getErrorCollection().getErrorMessages()).toString());
        }
        if (log.isDebugEnabled()) {
            log.debug("workflowTransitions valid : " + outcome.getReturnedValue());
        }
        response.put("transitionId", outcome.getReturnedValue().getActionId());
        workflowFunctionHelper.copyActionDescriptors(sourceActionDescriptor, targetWorkflowName,
                outcome.getReturnedValue().getActionId(), copyTriggers, copyConditions, copyValidators,
                copyPostFunctions, copyTransitionProperties, description);
        return Response.ok(response).build();
    }

    private List checkConditionlvl(List functionList, Object object) {
        if (object instanceof ConditionDescriptor) {
            ConditionDescriptor conditionDescriptor = (ConditionDescriptor) object;
            functionList.add(conditionDescriptor.getArgs());
        } else {
            ConditionsDescriptor conditionsDescriptor = (ConditionsDescriptor) object;
            HashMap functionMapLvl = new HashMap();
            List functionListLvl = new ArrayList();
            for (Object objectLvl : conditionsDescriptor.getConditions()) {
                functionMapLvl.put("type", checkCondition(conditionsDescriptor.getType()));
                functionListLvl.add(checkConditionlvl(new ArrayList(), objectLvl));
            }
            functionMapLvl.put("conditions", functionListLvl);
            functionList.add(functionMapLvl);
        }
        return functionList;
    }

    private String checkCondition(String conditionType) {
        if (conditionType == null || conditionType.equals("")) {
            return "AND";
        } else {
            return conditionType;
        }
    }
}
