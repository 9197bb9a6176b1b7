/*
 * Returns, for administrators with a valid license, a JSON description of one workflow scheme.
 * This covers its name and description plus one row per issue type mapping, each with the issue
 * type's name, id and icon and the mapped workflow's name and description. Rows come from a merged
 * mapping in which the default scheme's fallback entry is overlaid by the chosen scheme's own
 * entries. Names are resolved through IssueTypeManager and WorkflowManager, and the response ends
 * with ToolsHelper's plugin-removed text.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/workflowSchemeTools")
public class WorkflowSchemeApi {

    private static final Logger log = LoggerFactory.getLogger(WorkflowSchemeApi.class);

    private final ToolsHelper toolsHelper;
    private final WorkflowSchemeManager workflowSchemeManager;
    private final IssueTypeManager issueTypeManager;
    private final WorkflowManager workflowManager;

    public WorkflowSchemeApi(@JiraImport WorkflowSchemeManager workflowSchemeManager,
                             @JiraImport IssueTypeManager issueTypeManager,
                             @JiraImport WorkflowManager workflowManager,
                             ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.workflowSchemeManager = workflowSchemeManager;
        this.issueTypeManager = issueTypeManager;
        this.workflowManager = workflowManager;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{workflowSchemeId}")
    public Response getDetails(@PathParam("workflowSchemeId") Long workflowSchemeId) {

        // checking if current user is JiraAdministrator
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        // checking addon license
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();

        // Id 0 selects the default scheme, so only a non-zero id can lead to the not-found
        // response below.
        AssignableWorkflowScheme assignableWorkflowSchemes = workflowSchemeId == 0 ? workflowSchemeManager.getDefaultWorkflowScheme() : workflowSchemeManager.getWorkflowSchemeObj(workflowSchemeId);

        if (workflowSchemeId != 0 && assignableWorkflowSchemes == null) {
            return toolsHelper.notFound("Workflow Scheme", workflowSchemeId + "");
        }

        // Icon links become absolute URLs by prefixing the configured base URL.
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

        response.put("workflowSchemeId", workflowSchemeId);
        response.put("workflowSchemeName", assignableWorkflowSchemes.getName());
        response.put("workflowSchemeDescription", assignableWorkflowSchemes.getDescription() == null ? "" : assignableWorkflowSchemes.getDescription());

        List<Map<String, Object>> workflowSchemes = new ArrayList<>();
        // the default scheme's fallback workflow, overridden by the scheme's own mappings
        Map<String, String> map = workflowSchemeManager.getDefaultWorkflowScheme().getMappings();
        // HashMap accepts the null key that marks the fallback mapping. A default of {null:
        // "jira"} and a scheme of {"10001": "Bug WF"} give {null: "jira", "10001": "Bug WF"},
        // which is two rows. A scheme with its own null key replaces "jira".
        Map<String, String> finalMap = new HashMap<>();
        finalMap.put(null, map.get(null));
        for (Map.Entry<String, String> mapEntry : assignableWorkflowSchemes.getMappings().entrySet()) {
            finalMap.put(mapEntry.getKey(), mapEntry.getValue());
        }

        // Row order follows HashMap iteration and is not sorted.
        for (Map.Entry<String, String> mapEntry : finalMap.entrySet()) {

            Map<String, Object> workflowSchemeMap = new HashMap<>();
            // A null key and an id that IssueTypeManager cannot resolve both leave issueType null.
            // Such a row shows as "All Unassigned Issue Types" with an empty id and the generic
            // icon.
            IssueType issueType = mapEntry.getKey() == null ? null : issueTypeManager.getIssueType(mapEntry.getKey());
            boolean isDefaultIssueType = issueType == null;
            String issueTypeString = isDefaultIssueType ? "All Unassigned Issue Types" : issueType.getName();
            workflowSchemeMap.put("name", issueTypeString);
            workflowSchemeMap.put("id", isDefaultIssueType ? "" : issueType.getId());
            workflowSchemeMap.put("isDefault", isDefaultIssueType);
            workflowSchemeMap.put("icon", isDefaultIssueType ? baseUrl + "/images/icons/issuetypes/all_unassigned.png" : baseUrl + issueType.getIconUrl());
            // The mapping value is looked up as a workflow. When none is found, the row shows "Not
            // exist" instead of failing.
            JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(mapEntry.getValue());
            if (jiraWorkflow == null) {
                workflowSchemeMap.put("workflowName", "Not exist");
                workflowSchemeMap.put("workflowDescription", "");
            } else {
                workflowSchemeMap.put("workflowName", jiraWorkflow.getName());
                // Null descriptions become "" here and at the scheme level, so clients always
                // receive strings.
                workflowSchemeMap.put("workflowDescription", jiraWorkflow.getDescription() == null ? "" : jiraWorkflow.getDescription());
            }
            workflowSchemes.add(workflowSchemeMap);
        }

        response.put("workflowSchemes", workflowSchemes);

        response.put("pluginRemoved", toolsHelper.getPluginRemovedText());

        return Response.ok(response).build();
    }

}
