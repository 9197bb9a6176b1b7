/*
 * Exports workflow scheme mappings as a semicolon-separated CSV download, for administrators with
 * a valid license, either for one scheme or for all assignable schemes. Both endpoints end in
 * generateFile, which writes the header and one record per issue type mapping straight to the
 * servlet response stream. It then returns an empty 200 response. Id 0 stands for the default
 * workflow scheme. The all-schemes export writes the default scheme's rows first, with 0 in the id
 * column, before the rows of each assignable scheme.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/workflowSchemeExport")
public class WorkflowSchemeExportApi {

    private static final Logger log = LoggerFactory.getLogger(WorkflowSchemeExportApi.class);

    private final ToolsHelper toolsHelper;
    private final WorkflowSchemeManager workflowSchemeManager;
    private final IssueTypeManager issueTypeManager;

    public WorkflowSchemeExportApi(@JiraImport WorkflowSchemeManager workflowSchemeManager,
                                   @JiraImport IssueTypeManager issueTypeManager,
                                   ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.workflowSchemeManager = workflowSchemeManager;
        this.issueTypeManager = issueTypeManager;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, "text/csv"})
    @Path("/csv/{workflowSchemeId}")
    public Response csvElement(@PathParam("workflowSchemeId") Long workflowSchemeId, @Context HttpServletResponse response) {

        // checking if current user is JiraAdministrator
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        // checking addon license
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }


        // As in the JSON view, id 0 means the default scheme, so the not-found check applies only
        // to non-zero ids.
        AssignableWorkflowScheme assignableWorkflowScheme = workflowSchemeId == 0 ? workflowSchemeManager.getDefaultWorkflowScheme() : workflowSchemeManager.getWorkflowSchemeObj(workflowSchemeId);

        if (workflowSchemeId != 0 && assignableWorkflowScheme == null) {
            return toolsHelper.notFound("Workflow Scheme", workflowSchemeId + "");
        }

        // The scheme is wrapped in a one-element list so one writer serves both endpoints. "one"
        // also shapes the file name and skips the separate default-scheme block.
        return generateFile(response, "one", workflowSchemeId, Collections.singletonList(assignableWorkflowScheme));
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, "text/csv"})
    @Path("/csv")
    public Response csv(@Context HttpServletResponse response) {

        // checking if current user is JiraAdministrator
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        // checking addon license
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // -1 only fills elementId; with type "all" it never reaches the file name or the rows.
        return generateFile(response, "all", -1L, workflowSchemeManager.getAssignableSchemes());
    }

    /**
     * Writes the CSV itself and returns Response.ok() without an entity, so the download consists
     * only of what was written to response. Any exception while writing is caught and printed, and
     * the method returns a server error.
     */
    private Response generateFile(HttpServletResponse response, String type, Long elementId, Iterable<AssignableWorkflowScheme> assignableWorkflowSchemes) {
        try {
            // The file name holds the scheme id for a single export and a millisecond timestamp in
            // both cases: id 10100 gives workflowScheme_10100_<millis>.csv, while an export of all
            // gives workflowSchemes_<millis>.csv.
            response.setHeader("Content-Disposition", "attachment; filename=workflowScheme" + (type.equals("one") ? "_" + elementId + "_" : "s_") + System.currentTimeMillis() + ".csv");
            response.setContentType("text/csv");
            // Text is encoded as UTF-8 whatever the platform default charset, and flushing this
            // writer at the end sends the buffered output to the client.
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            CSVFormat csvFileFormat = CSVFormat.Builder.create().setDelimiter(";").setRecordSeparator("\n").build();

            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);

            List<String> row = new ArrayList<>();

            row.add("workflowSchemeId");
            row.add("workflowSchemeName");
            row.add("workflowSchemeDescription");
            row.add("workflowSchemeWorkflowName");
            row.add("workflowSchemeIssueTypeName");
            row.add("workflowSchemeIssueTypeId");

            // The six header names fix the column order that every record keeps: scheme id, name,
            // description, mapped workflow, issue type name and issue type id.
            csvFilePrinter.printRecord(row);

            if (!type.equals("one")) {
                AssignableWorkflowScheme assignableWorkflowSchemeDefault = workflowSchemeManager.getDefaultWorkflowScheme();

                for (Map.Entry<String, String> wsEntry : assignableWorkflowSchemeDefault.getMappings().entrySet()) {
                    String workflowId = wsEntry.getValue();
                    String issueTypeId = null;
                    String issueTypeName = "";

                    // A null key is the fallback mapping and gets an empty id with the label "All
                    // Unassigned Issue Types". An issue type id that IssueTypeManager cannot
                    // resolve leaves issueTypeId null, and the check below then drops that mapping
                    // from the file.
                    if (wsEntry.getKey() == null) {
                        issueTypeId = "";
                        issueTypeName = "All Unassigned Issue Types";
                    } else {
                        String issueTypeIdTemp = wsEntry.getKey();
                        IssueType issueType = issueTypeManager.getIssueType(issueTypeIdTemp);
                        if (issueType != null) {
                            issueTypeName = issueType.getName();
                            issueTypeId = wsEntry.getKey();
                        }
                    }
                    if (issueTypeId != null) {

                        row = new ArrayList<>();
                        // The default scheme's rows carry the literal id "0", the same id the
                        // single-scheme endpoint accepts for it.
                        row.add("0");
                        row.add(assignableWorkflowSchemeDefault.getName());
                        row.add(assignableWorkflowSchemeDefault.getDescription());
                        // The workflow column holds the mapping value as stored; unlike the JSON
                        // view, it is not looked up through WorkflowManager.
                        row.add(workflowId);
                        row.add(issueTypeName);
                        row.add(issueTypeId);

                        csvFilePrinter.printRecord(row);
                    }
                }
            }

            for (AssignableWorkflowScheme assignableWorkflowScheme : assignableWorkflowSchemes) {

                for (Map.Entry<String, String> wsEntry : assignableWorkflowScheme.getMappings().entrySet()) {

                    String workflowId = wsEntry.getValue();
                    String issueTypeId = null;
                    String issueTypeName = "";

                    // The same resolution rules as the default block apply: fallback rows are
                    // labelled, and mappings to unresolvable issue types are skipped.
                    if (wsEntry.getKey() == null) {
                        issueTypeId = "";
                        issueTypeName = "All Unassigned Issue Types";
                    } else {
                        String issueTypeIdTemp = wsEntry.getKey();
                        IssueType issueType = issueTypeManager.getIssueType(issueTypeIdTemp);
                        if (issueType != null) {
                            issueTypeName = issueType.getName();
                            issueTypeId = wsEntry.getKey();
                        }
                    }
                    if (issueTypeId != null) {

                        row = new ArrayList<>();
                        row.add(assignableWorkflowScheme.getId() == null ? "0" : assignableWorkflowScheme.getId().toString());
                        row.add(assignableWorkflowScheme.getName());
                        row.add(assignableWorkflowScheme.getDescription());
                        row.add(workflowId);
                        row.add(issueTypeName);
                        row.add(issueTypeId);

                        csvFilePrinter.printRecord(row);

                    }
                }
            }
            osw.flush();
            osw.close();
        } catch (Exception e) {
            e.printStackTrace();
            return Response.serverError().build();
        }
        return Response.ok().build();
    }
}
