/*
 * Serves two JSON endpoints for client-side helpers: one returns the stored messages for the
 * logged-in user and an issue, the other reports which fields the validators of a workflow action
 * require, plus related options. For the second, the request JSON selects a workflow, either from
 * an existing issue or from a project and issue type. WorkflowFunctionHelper then finds the
 * action, and two private methods scan that action's validator list. checkFieldRequired also
 * recurses into saved validator templates. Both endpoints answer 204 No Content, not an error
 * status, when input is missing or lookup fails.
 */
package com.telberia.jira.plugins.extender.workflows.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path ("/workflowTools/helper")
public class FunctionHelper {
    private static final Logger log = Logger.getLogger(FunctionHelper.class);
    private final WorkflowFunctionHelper workflowFunctionHelper;
    private final ToolsHelper toolsHelper;
    
    // Both helpers are injected once and shared by the two endpoints; ToolsHelper supplies
    // messages, templates, admin checks and numeric parsing.
    public FunctionHelper(WorkflowFunctionHelper workflowFunctionHelper, ToolsHelper toolsHelper) {
        this.workflowFunctionHelper = workflowFunctionHelper;
        this.toolsHelper = toolsHelper;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/issue/{issueKeyOrId}")
    public Response getMessageForIssue(
            @PathParam ("issueKeyOrId") String issueKeyOrId,
            @Context HttpServletRequest request) {
        
        // A null or empty path value yields 204 rather than a client error.
        if (issueKeyOrId == null || issueKeyOrId.equals(""))
            return Response.noContent().build();
        
        IssueManager issueManager = ComponentAccessor.getIssueManager();
        Issue issue = null;
        // A value that ToolsHelper judges numeric is used as an issue id, so "10200" is looked up
        // as 10200L, while a value such as "ABC-1" is looked up as an issue key.
        if (toolsHelper.isNumeric(issueKeyOrId)) 
            issue = issueManager.getIssueObject(Long.valueOf(Long.parseLong(issueKeyOrId)));
        else
            issue = issueManager.getIssueObject(issueKeyOrId);
        
        // An unknown id or key also yields 204.
        if (issue == null)
            return Response.noContent().build();
        
        String userKey = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey();
        // message key format: userKey@@issueKey
        Map<String,Object> response = new HashMap<>();
        List<Object> messagesList = toolsHelper.getMessage(userKey + "@@" + issue.getKey());
        // A missing message list is replaced by an empty one, so the client always receives a
        // "messages" array.
        if (messagesList != null)
            response.put("messages", messagesList);
        else
            response.put("messages", new ArrayList<Object>());
            
        return Response.ok(response).build();
    }    

    
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/validator/operations")
    public Response getIssueElementId(String jsonString, @Context HttpServletRequest request) {
        // The map collects optional keys as they are found; "fieldRequired" is added on every
        // successful path.
        Map<String,Object> response = new HashMap<>();
          
        try {            
            JSONObject jsonObject = new JSONObject(jsonString);
            // Only "transition" selects the issue path; any other type value falls into the create
            // branch.
            String type = jsonObject.getString("type");    
            JiraWorkflow jiraWorkflow = null;
            // These defaults stand for whichever branch below does not set the value.
            int transitionId = -1;
            long issueId = -1l;
            String issueTypeId = "";
            long projectId = -1l;
            List<String> fieldsRequired = new ArrayList<>();
            if(log.isDebugEnabled()){
                log.debug("jsonObject: " + jsonObject.toString());
            }
            
            if (type.equals("transition")) {
                // The transition path needs both issueId and transitionId, and it takes the
                // workflow from the issue itself.
                issueId = jsonObject.getLong("issueId");
                transitionId = jsonObject.getInt("transitionId");
                IssueManager issueManager = ComponentAccessor.getIssueManager();
                Issue issue = issueManager.getIssueObject(Long.valueOf(issueId));
                jiraWorkflow = ComponentAccessor.getWorkflowManager().getWorkflow(issue);
            } else { // create
                // The create path needs issueTypeId and projectId, and it resolves the workflow
                // through the project's workflow scheme.
                issueTypeId = jsonObject.getString("issueTypeId");
                projectId = jsonObject.getLong("projectId");
                transitionId = 1; // workflow initial action
                jiraWorkflow = ComponentAccessor.getWorkflowManager().getWorkflow(Long.valueOf(projectId), issueTypeId);
                }
            
            // When no workflow is found, the response still succeeds with an empty fieldRequired
            // list.
            if (jiraWorkflow != null) {
                ActionDescriptor actionDescriptor = workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId);
                if (actionDescriptor != null) {
                    // The same validator list is scanned twice, once for required field keys and
                    // once for message format options.
                    fieldsRequired.addAll(checkFieldRequired(actionDescriptor.getValidators()));
                
                    Map<String, String> formatValidationMessage = formatValidationMessage(actionDescriptor.getValidators());
                    // The key is added only when a FormatValidationMessage validator exists on the
                    // action.
                    if (!formatValidationMessage.isEmpty())
                        response.put("formatValidationMessage", formatValidationMessage);
                    
                    // This block needs the exact type "create", which is narrower than the else
                    // branch above, and it is limited to Jira administrators.
                    if (type.equals("create") && toolsHelper.isJiraAdministrator()) {
                        IssueTypeScreenSchemeManager issueTypeScreenSchemeManager = ComponentAccessor.getIssueTypeScreenSchemeManager();
                        ProjectManager projectManager = ComponentAccessor.getProjectManager();
                        Project project = projectManager.getProjectObj(projectId);
                        IssueTypeScreenScheme issueTypeScreenScheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(project);
                        FieldScreenScheme fieldScreenScheme = null;
                        FieldScreenScheme defaultFieldScreenScheme = null;
                        
                        // The loop records both the entry for the requested issue type and the
                        // default entry, so that the default can serve as a fallback.
                        for (IssueTypeScreenSchemeEntity issueTypeScreenSchemeEntity : issueTypeScreenScheme.getEntities()) {
                            //Issue Type Screen Scheme maps Issue Types to Field Screen Schemes. 
                            //The default mapping has no issue type id.
                            if (issueTypeScreenSchemeEntity.getIssueTypeId() == null)
                                defaultFieldScreenScheme = issueTypeScreenSchemeEntity.getFieldScreenScheme();
                            else if (issueTypeScreenSchemeEntity.getIssueTypeId().equals(issueTypeId))
                                fieldScreenScheme = issueTypeScreenSchemeEntity.getFieldScreenScheme();
                        }
                        
                        if (fieldScreenScheme == null)
                            fieldScreenScheme = defaultFieldScreenScheme;

                        // The screen mapped to the create operation is preferred; otherwise the
                        // scheme's default screen, stored under a null operation, is used.
                        FieldScreen fieldScreen = (fieldScreenScheme.getFieldScreen(IssueOperations.CREATE_ISSUE_OPERATION) != null) ? 
                                fieldScreenScheme.getFieldScreen(IssueOperations.CREATE_ISSUE_OPERATION) : fieldScreenScheme.getFieldScreen(null); 
                        // These two keys let an administrator client locate the create screen and
                        // the workflow.
                        response.put("createScreenId", fieldScreen.getId());
                        response.put("workflowName", jiraWorkflow.getName());
                    }
                }

                if(log.isDebugEnabled()){
                    log.debug("jiraWorkflow: " + jiraWorkflow.getName());
                    log.debug("fieldsRequired: " + fieldsRequired.toString());
                }
            }
            // The list holds field keys, for example "summary" or "customfield_10000", and is
            // empty when no validator requires fields.
            response.put("fieldRequired", fieldsRequired);
            return Response.ok(response).build();
        }
        catch (Exception e) {
            log.debug("fieldRequired error: " + e);
            return Response.noContent().build();
        }
    }
    
    // Collects the toHtml and messageType arguments of FormatValidationMessage validators. When
    // several such validators exist, the later one overwrites the earlier one's values, because
    // the keys are the same.
    private Map<String, String> formatValidationMessage(List validators) {
        Map<String, String> options = new HashMap<>();
        
        for (Object validator : validators) {
            ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) validator;
            Map args = validatorDescriptor.getArgs();
            
            // Validators are matched by the fully qualified class name stored in their
            // "class.name" argument.
            if (args.get("class.name").equals("com.telberia.jira.plugins.extender.workflows.validators.FormatValidationMessage")){
                String toHtml = args.get("toHtml").toString();
                String messageType = args.get("messageType").toString();
                options.put("toHtml", toHtml);
                options.put("messageType", messageType);
            }
        }
        
        return options;
    }

    // Returns the field keys required by FieldRequired validators in the list, including those
    // reached through TemplateFunction validators. Keys from one FieldRequired argument are added
    // only if absent, while a template's result list is appended as returned.
    private List<String> checkFieldRequired(List validators) throws WorkflowException {
        List<String> fieldsRequired = new ArrayList<>();
        
        for (Object validator : validators) {
            ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) validator;
            Map args = validatorDescriptor.getArgs();
            
            // The template is read twice: its metadata decides whether it is enabled, and its
            // stored validator list is what gets scanned recursively. The same templateId is
            // parsed as a long for the first lookup and passed as text to the second.
            if (args.get("class.name").equals("com.telberia.jira.plugins.extender.workflows.validators.TemplateFunction")){
                String templateId = args.get("templateId").toString();
                Template template = toolsHelper.getSavedTemplates().getTemplate("validator", Long.parseLong(templateId));
                List<Object> validatorsFromTemplate = workflowFunctionHelper.getSavedTemplateFunction(templateId, "validator");
                // The recursion is skipped for a missing or disabled template and for a template
                // with no validators.
                if (template != null && !template.isDisabled() && validatorsFromTemplate != null && !validatorsFromTemplate.isEmpty()) {
                    fieldsRequired.addAll(checkFieldRequired(validatorsFromTemplate));
                }
            }
            
            // selectedCFs is a comma-separated list, so "summary,customfield_10000" yields two
            // keys. StringTokenizer drops empty tokens, so "a,,b" yields only "a" and "b".
            if (args.get("class.name").equals("com.telberia.jira.plugins.extender.workflows.validators.FieldRequired")) {
                String values = (String) args.get("selectedCFs");
                if (values != null) {
                    StringTokenizer st = new StringTokenizer(values,",");
                    while(st.hasMoreTokens()) {
                        String fieldKey = st.nextToken();
                        if (!fieldsRequired.contains(fieldKey))
                            fieldsRequired.add(fieldKey);
                    }
                }
            }
        }

        return fieldsRequired;
    }
    
    
}
