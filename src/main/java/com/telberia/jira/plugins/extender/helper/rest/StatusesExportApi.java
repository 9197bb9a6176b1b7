/*
 * Exports Jira statuses as semicolon-separated CSV, either one status or all of them, and also
 * offers the same status reordering endpoint as the status tools API. Each CSV row lists a
 * status's id, name, description, category name and the sorted names of every workflow, drafts
 * included, that links to it. The export endpoints check administrator rights and then the license
 * through ToolsHelper before calling generateFile, which writes directly to the servlet output
 * stream. getWorkflowsForStatus is called once per exported status and fetches the full workflow
 * list each time.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;

@Path("/statusExport")
public class StatusesExportApi {
    private static final Logger log = Logger.getLogger(StatusesExportApi.class);

    private final StatusManager statusManager;

    private final WorkflowManager workflowManager;

    private final ToolsHelper toolsHelper;

    /**
     * Guava function used with Iterables.transform to map each workflow to its name.
     */
    private final static Function<JiraWorkflow, String> GET_WORKFLOW_NAME = JiraWorkflow::getName;

    public StatusesExportApi(@JiraImport StatusManager statusManager, @JiraImport WorkflowManager workflowManager, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.statusManager = statusManager;
        this.workflowManager = workflowManager;
    }

    /**
     * statusId is passed to StatusManager as a string key. An unknown id returns the not-found
     * response before the download headers are written.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, "text/csv"})
    @Path("/csv/{statusId}")
    public Response csvElement(@PathParam("statusId") String statusId, @Context HttpServletResponse response) throws GenericEntityException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }


        Status status = statusManager.getStatus(statusId);

        if (status == null) {
            return toolsHelper.notFound("Status", statusId + "");
        }

        List<Status> statuses = new ArrayList<>(Arrays.asList(status));


        return generateFile(response, "one", statusId, statuses);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, "text/csv"})
    @Path("/csv")
    public Response csv(@Context HttpServletResponse response) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }


        Collection<Status> statuses = statusManager.getStatuses();

        // The empty elementId has no effect, because the "all" type leaves it out of the file
        // name.
        return generateFile(response, "all", "", statuses);
    }

    /**
     * Names the file status_<id>_<millis>.csv for type "one" and statuses_<millis>.csv otherwise.
     * The CSV is written to the response stream, not to the returned entity. Exceptions are
     * printed and answered with a server error; otherwise an empty 200 is returned.
     */
    private Response generateFile(HttpServletResponse response, String type, String elementId, Collection<Status> statuses) {
        try {
            response.setHeader("Content-Disposition", "attachment; filename=status" + (type.equals("one") ? "_" + elementId + "_" : "es_") + System.currentTimeMillis() + ".csv");
            response.setContentType("text/csv");

            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            CSVFormat csvFileFormat = CSVFormat.Builder.create().setDelimiter(";").setRecordSeparator("\n").build();
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);

            List<String> row = new ArrayList<>();
            row.add("statusId");
            row.add("statusName");
            row.add("statusDescription");
            row.add("statusCategoryName");
            row.add("statusAssociatedWorkflows");
            csvFilePrinter.printRecord(row);

            for (Status status : statuses) {
                row = new ArrayList<>();
                row.add(status.getId().toString());
                row.add(status.getName());
                // A null description becomes an empty string, so all five columns are filled.
                row.add(status.getDescription() == null ? "" : status.getDescription());
                row.add(status.getStatusCategory().getName());
                // Joins workflow names with newlines. The separator is added only once the builder
                // already holds text, so for names A and B the cell is A, a newline, then B, with
                // no leading newline; a status in no workflow gets an empty cell.
                StringBuilder workflows = new StringBuilder();
                List<String> workflowsForStatus = getWorkflowsForStatus(status);
                for (String workflow : workflowsForStatus) {
                    if (!workflows.toString().equals("")) {
                        workflows.append("\n");
                    }
                    workflows.append(workflow);
                }
                row.add(workflows.toString());
                csvFilePrinter.printRecord(row);
            }

            osw.flush();
            osw.close();
        } catch (Exception e) {
            e.printStackTrace();
            return Response.serverError().build();
        }

        return Response.ok().build();
    }

    /**
     * Filters all workflows, including drafts, to those whose linked status ids contain this
     * status's id. Their names are returned in natural string order, where uppercase sorts before
     * lowercase. The filtered view is lazy and is materialized once by Lists.newArrayList. A
     * status linked to no workflow yields an empty list.
     */
    public List<String> getWorkflowsForStatus(Status status) {
        // Получение всех рабочих процессов в Джире, включая черновики
        List<JiraWorkflow> allWorkflows = workflowManager.getWorkflowsIncludingDrafts();

        // Поиск рабочих процессов по заданному статусу
        Iterable<JiraWorkflow> workflowsForStatus = Iterables.filter(
                allWorkflows,
                workflow -> workflow.getLinkedStatusIds().contains(status.getId()));

        // Получение названий рабочих процессов по заданному статусу
        List<String> workflowNamesForStatus = Lists.newArrayList(Iterables.transform(workflowsForStatus, GET_WORKFLOW_NAME));

        Collections.sort(workflowNamesForStatus);
        return workflowNamesForStatus;
    }

    /**
     * Behaves like the status tools move: it repeats single-step moves |from - to| times, upward
     * when from > to and downward otherwise. For example, from 1 to 4 moves down three times, and
     * equal values make no call.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/move")
    public Response moveToPosition(String jsonString) throws JSONException {

        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }


        JSONObject jsonObject = new JSONObject(jsonString);
        Integer id = jsonObject.getInt("id");
        Integer from = jsonObject.getInt("from");
        Integer to = jsonObject.getInt("to");

        if (log.isDebugEnabled()) {
            log.debug("id " + id);
            log.debug("from " + from);
            log.debug("to " + to);
        }


        if (id == null || statusManager.getStatus(id.toString()) == null) {
            return toolsHelper.notFound("Status", id + "");
        }

        int def = Math.abs(from - to);

        if (from > to) {
            for (int i = 0; i < def; i++) {
                statusManager.moveStatusUp(id.toString());
            }
        } else {
            for (int i = 0; i < def; i++) {
                statusManager.moveStatusDown(id.toString());
            }
        }


        return Response.ok().build();
    }
}
