/*
 * REST resource under /workflowTemplateTools for managing workflow templates: publishing or
 * discarding a template's draft, reporting a template's details, and deleting the Jira workflows
 * whose names start with extender-template-. Each endpoint first checks that the caller is a Jira
 * administrator and then that the license is valid, returning the helper's error response on the
 * first failure. Draft handling and publishing live in WorkflowFunctionHelper and template storage
 * in ToolsHelper. This class parses the JSON bodies, calls those helpers in order and shapes the
 * responses.
 */
package com.telberia.jira.plugins.extender.template;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.ConfigurableJiraWorkflow;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplate;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplateContainer;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;
import com.opensymphony.workflow.config.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/workflowTemplateTools")
public class WorkflowTemplateUtil {

    private static final Logger log = Logger.getLogger(WorkflowTemplateUtil.class);
    private final WorkflowManager workflowManager;
    private final ToolsHelper toolsHelper;
    private final TextHelper textHelper;
    private final WorkflowFunctionHelper workflowFunctionHelper;

    public WorkflowTemplateUtil(@JiraImport WorkflowManager workflowManager, ToolsHelper toolsHelper, TextHelper textHelper, WorkflowFunctionHelper workflowFunctionHelper) {
        this.workflowManager = workflowManager;
        this.toolsHelper = toolsHelper;
        this.workflowFunctionHelper = workflowFunctionHelper;
        this.textHelper = textHelper;
    }

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/publish")
    public Response publishWorkflowTemplate(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // The body must hold templateType and templateId; getString and getLong throw
        // JSONException when a key is missing, and that exception leaves the method.
        JSONObject jsonObject = new JSONObject(jsonString);
        String templateType = jsonObject.getString("templateType");
        Long templateId = jsonObject.getLong("templateId");

        // Templates are looked up by the key type.id, so type "abc" with id 5 gives "abc.5".
        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(templateType + "." + templateId);
        // The workflow is built from the draft XML, so the nesting check below applies to what
        // publishing would make live.
        ConfigurableJiraWorkflow newWorkflow = workflowFunctionHelper.getConfigurableJiraWorkflow(functionTemplate.getDraftXml());


        // The last argument is a one-element array holding "0". When a template is found inside
        // the draft, publishing stops with a 500 response carrying status and message, and the
        // draft is left as it was.
        if (workflowFunctionHelper.hasTemplateInside(templateType, newWorkflow, 11, "0".split(","))) {
            Map<String, Object> response = new HashMap<>();
            response.put("status", "error");
            response.put("message", "Template cannot be inside another template.");
            return Response.serverError().entity(response).build();
        }
        // Publishing is reached only after the nesting check has passed.
        workflowFunctionHelper.publishDraftTemplate(templateType, templateId);
        return Response.ok().build();
    }

    @GET
    @Path("/{type}/template/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response showTemplateWithDetails(@PathParam("type") final String type, @PathParam("id") final String id) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // The id path segment goes through Long.parseLong, so a non-numeric id throws
        // NumberFormatException instead of producing an error status.
        final FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();
        final Template template = functionTemplateContainer.getTemplate(type, Long.parseLong(id));
        Map<String, Object> response = new HashMap<>();
        response.put("type", "template");

        // A missing template still gets a 200 response, with only type and status=error in the
        // body.
        if (template == null || template.equals("")) {
            response.put("status", "error");

        } else {
            response.put("status", "ok");
            response.put("name", template.getName());
            response.put("isDisabled", template.isDisabled());
            // The three draft keys are always present. They hold null when the template has no
            // draft date, so a client can test their values without checking for the keys.
            if (template.getDraftDate() == null) {
                response.put("draftDate", null);
                response.put("draftAuthorName", null);
                response.put("draftAuthorDisplayName", null);
            } else {
                response.put("draftDate", textHelper.getTimePerformedCompleteHtml(template.getDraftDate()));
                response.put("draftAuthorName", template.getDraftAuthor());
                response.put("draftAuthorDisplayName", template.getDraftAuthorDisplayName());
            }
            response.put("id", template.getId());
            // The workflow count receives the id string exactly as it arrived in the path.
            response.put("workflows", workflowFunctionHelper.countTemplateWorkflows(type, id));
        }
        return Response.ok(response).build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/discard")
    public Response discardWorkflowTemplate(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        JSONObject jsonObject = new JSONObject(jsonString);
        String templateType = jsonObject.getString("templateType");
        Long templateId = jsonObject.getLong("templateId");

        // Discarding needs only the type and id. No template lookup or nesting check happens
        // first.
        workflowFunctionHelper.discardDraftTemplate(templateType, templateId);
        return Response.ok().build();
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/internal/safe/delete")
    public Response emergencyDeleteWorkflowTemplate() {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();
        List<String> deletedWorkflows = new ArrayList<>();
        // Walks every workflow Jira returns and removes those carrying the template prefix, then
        // returns their names.
        Collection<JiraWorkflow> workflows = this.workflowManager.getWorkflows();
        for (JiraWorkflow jiraWorkflow : workflows) {
            String workflowName = jiraWorkflow.getName();
            if (workflowName.startsWith("extender-template-")) {

                try {
                    // Removal is tried first through the OSWorkflow Configuration component. On
                    // any exception it falls back to WorkflowManager.deleteWorkflow, whose own
                    // exceptions are not caught and end the loop.
                    Configuration configuration = ComponentAccessor.getComponent(Configuration.class);
                    configuration.removeWorkflow(workflowName);
                } catch (Exception e) {
                    if (log.isDebugEnabled()) { log.debug(("configuration.removeWorkflow ERROR :: " + e.getMessage())); }
                    workflowManager.deleteWorkflow(jiraWorkflow);
                }
                // The name is recorded once either path finishes, so the response lists each
                // prefixed workflow that was processed.
                deletedWorkflows.add(workflowName);
            }
        }
        response.put("workflows", deletedWorkflows);
        return Response.ok(response).build();
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/delete")
    public Response deleteWorkflowTemplate(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        JSONObject jsonObject = new JSONObject(jsonString);
        String workflowName = jsonObject.getString("workflowName");

        // Names without the prefix are skipped and still get a 200 response, so this endpoint
        // removes only template workflows.
        if (workflowName.startsWith("extender-template-")) {
            try {
                Configuration configuration = ComponentAccessor.getComponent(Configuration.class);
                configuration.removeWorkflow(workflowName);
            } catch (Exception e) {
                if (log.isDebugEnabled()) { log.debug(("configuration.removeWorkflow ERROR :: " + e.getMessage())); }
                // The fallback fetches the workflow object through the helper because only its
                // name arrives in the body.
                JiraWorkflow jiraWorkflow = workflowFunctionHelper.getEditableWorkflow(workflowName);
                workflowManager.deleteWorkflow(jiraWorkflow);
            }
        }
        return Response.ok().build();
    }
}
