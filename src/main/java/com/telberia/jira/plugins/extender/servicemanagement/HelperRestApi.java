/*
 * Provides REST endpoints under /servicemanagement that return a project's id from its key, and
 * per-issue workflow flags about comments. Both endpoints run the ToolsHelper license check and
 * return the helper's response when it fails. The issue flags come from workflow meta attributes:
 * REQUIRED_KEY on transitions, and HIDE_KEY on the step linked to the issue's current status. Both
 * keys and their value "true" are matched case-insensitively.
 */
package com.telberia.jira.plugins.extender.servicemanagement;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/servicemanagement")
public class HelperRestApi {
    private final static Logger log = Logger.getLogger(HelperRestApi.class);

    /**
     * This is the same attribute FilterPortalTransition checks when it blocks a request; here the
     * transitions carrying it are reported ahead of time under the response key REQUIRED_KEY +
     * ".map".
     */
    private final static String REQUIRED_KEY = "extender.customer.transition.comment.required";
    private final static String HIDE_KEY = "extender.customer.comment.hide";


    private final ToolsHelper toolsHelper;
    private final WorkflowFunctionHelper workflowFunctionHelper;
    private final ProjectManager projectManager;

    public HelperRestApi(@JiraImport final ProjectManager projectManager, final ToolsHelper toolsHelper, final WorkflowFunctionHelper workflowFunctionHelper) {
        this.toolsHelper = toolsHelper;
        this.workflowFunctionHelper = workflowFunctionHelper;
        this.projectManager = projectManager;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/portalData/{projectKey}")
    public Response getProjectId(@PathParam("projectKey") String projectKey, @Context HttpServletRequest request) {
        final Map<String,Object> response = new HashMap<String, Object>();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        // projectId stays 0 when no project has this current key, so the response always carries a
        // numeric id.
        Long projectId = 0L;
        final Project project = projectManager.getProjectByCurrentKey(projectKey);
        if (project != null) {
            projectId = project.getId();
        }
        response.put("projectId", projectId);
        return Response.ok(response).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/issueData/{issueKey}")
    public Response getIssueData(@PathParam("issueKey") String issueKey, @Context HttpServletRequest request) {
        final Map<String,Object> response = new HashMap<String, Object>();
        // Hide defaults to false, so an unknown issue or a missing workflow still reports false.
        // In those cases the required-comment map key is absent altogether.
        response.put(HIDE_KEY, false);

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        final IssueManager issueManager = ComponentAccessor.getIssueManager();
        final Issue issue = issueManager.getIssueObject(issueKey);
        if (issue != null) {
            final JiraWorkflow jiraWorkflow = getIssueJiraWorkflow(issue);
            if (jiraWorkflow != null) {
                // The map is keyed by transition id and holds only true entries. For example, if
                // transitions 11 and 31 carry the attribute set to "true", the result is {11:
                // true, 31: true}, and any other transition is simply absent.
                response.put(REQUIRED_KEY + ".map", getIssueTransitionCommentRequired(jiraWorkflow));
                response.put(HIDE_KEY, getIssueHideCommentStatus(jiraWorkflow, issue));
            }
        }

        return Response.ok(response).build();
    }

    /***
     * Check for workflow connected to the issue
     * @param issue The issue
     * @return Return workflow or null
     */
    private JiraWorkflow getIssueJiraWorkflow(Issue issue) {
        // The workflow is looked up by numeric issue id here, whereas FilterPortalTransition looks
        // it up by issue key.
        JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflowForIssue(issue.getId(), false);
        return jiraWorkflow;
    }

    private Map<Integer, Boolean> getIssueTransitionCommentRequired(JiraWorkflow jiraWorkflow) {
        Map<Integer, Boolean> transitionComment = new HashMap<Integer, Boolean>();
        for (ActionDescriptor actionDescriptor : jiraWorkflow.getAllActions()) {
            Map metaAttributes = actionDescriptor.getMetaAttributes();
            for (Map.Entry entry : (Set<Map.Entry>) metaAttributes.entrySet()) {
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                if(key.equalsIgnoreCase(REQUIRED_KEY)) {
                    if(value.equalsIgnoreCase("true")) {
                        transitionComment.put(actionDescriptor.getId(), true);
                    }
                }
            }
        }

        return transitionComment;
    }

    private boolean getIssueHideCommentStatus(JiraWorkflow jiraWorkflow, Issue issue) {
        // getLinkedStep maps the issue's status to a workflow step; a status with no linked step
        // leaves the result false.
        StepDescriptor stepDescriptor = jiraWorkflow.getLinkedStep(issue.getStatus());
        // if step exist
        if(stepDescriptor != null) {
            Map attributesMap = stepDescriptor.getMetaAttributes();
            if(attributesMap != null) {
                for (Map.Entry entry : (Set<Map.Entry>) attributesMap.entrySet()) {
                    String key = entry.getKey().toString();
                    String value = entry.getValue().toString();
                    // The first matching key whose value is "true" returns true. A matching key
                    // with any other value is skipped and the scan continues, ending in false when
                    // nothing qualifies.
                    if (key.equalsIgnoreCase(HIDE_KEY)) {
                        if (value.equalsIgnoreCase("true")) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
