/*
 * Streams Jira field screen schemes as semicolon-separated CSV downloads, either one scheme by id
 * or every scheme. Both endpoints apply the same administrator-then-license gate from ToolsHelper
 * and then pass a collection to generateFile. generateFile writes the header and data rows
 * straight to the servlet response's output stream. Rows are flattened from scheme to scheme item
 * to screen to tab to field, so each CSV line describes one field placed on one tab. The Response
 * returned afterwards carries no entity, because the file content has already been written to the
 * stream.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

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

@Path("/screenSchemeExport")
public class ScreenSchemeExportApi {
    private static final Logger log = LoggerFactory.getLogger(ScreenSchemeExportApi.class);

    private final FieldScreenSchemeManager fieldScreenSchemeManager;

    private final ToolsHelper toolsHelper;

    public ScreenSchemeExportApi(@JiraImport FieldScreenSchemeManager fieldScreenSchemeManager, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.fieldScreenSchemeManager = fieldScreenSchemeManager;
    }

    /**
     * Wraps the single looked-up scheme in a singleton list so it goes through the same writer as
     * the full export. An unknown id returns the not-found response before any download headers
     * are set.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, "text/csv"})
    @Path("/csv/{screenSchemeId}")
    public Response csvElement(@PathParam("screenSchemeId") Long screenSchemeId, @Context HttpServletResponse response) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        FieldScreenScheme fieldScreenScheme = fieldScreenSchemeManager.getFieldScreenScheme(screenSchemeId);

        if (screenSchemeId == null || fieldScreenScheme == null) {
            return toolsHelper.notFound("Screen Schemes", screenSchemeId + "");
        }

        return generateFile(response, "one", screenSchemeId, Collections.singletonList(fieldScreenScheme));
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

        // The -1 only fills the parameter: with type "all", generateFile never puts elementId into
        // the file name.
        return generateFile(response, "all", -1L, fieldScreenSchemeManager.getFieldScreenSchemes());
    }

    /**
     * Type "one" yields a file name like screenScheme_10100_<millis>.csv, and any other type
     * yields screenSchemes_<millis>.csv; the millisecond suffix keeps repeated downloads distinct.
     * Any exception while writing is logged, and the method returns a server error response.
     */
    private Response generateFile(HttpServletResponse response, String type, Long elementId, Collection<FieldScreenScheme> fieldScreenSchemeCollection) {

        try {
            response.setHeader("Content-Disposition", "attachment; filename=screenScheme" + (type.equals("one") ? "_" + elementId + "_" : "s_") + System.currentTimeMillis() + ".csv");
            response.setContentType("text/csv");

            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            // Fields are separated by ';' and records end with a bare newline, so consumers must
            // split on semicolons rather than commas.
            CSVFormat csvFileFormat = CSVFormat.Builder.create().setDelimiter(";").setRecordSeparator("\n").build();
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);

            // The header order must match the twelve values appended for each data row below.
            List<String> row = new ArrayList<>();
            row.add("screenSchemeId");
            row.add("screenSchemeName");
            row.add("screenSchemeIssueOperationId");
            row.add("screenSchemeIssueOperationNameKey");
            row.add("screenSchemeIssueOperationName");
            row.add("screenId");
            row.add("screenName");
            row.add("screenDescription");
            row.add("screenTabName");
            row.add("customFieldPosition");
            row.add("customFieldId");
            row.add("customFieldName");
            csvFilePrinter.printRecord(row);

            for (FieldScreenScheme fieldScreenScheme : fieldScreenSchemeCollection) {
                Collection<FieldScreenSchemeItem> fieldScreenSchemeItems = fieldScreenScheme.getFieldScreenSchemeItems();
                for (FieldScreenSchemeItem fieldScreenSchemeItem : fieldScreenSchemeItems) {
                    IssueOperation issueOperation = fieldScreenSchemeItem.getIssueOperation();
                    boolean isDefaultIssueOperation = issueOperation == null;
                    FieldScreen fieldScreen = fieldScreenSchemeItem.getFieldScreen();
                    // One row is written per field per tab. A scheme item whose screen has no tabs
                    // or fields adds no rows, and a scheme with no items does not appear in the
                    // file at all.
                    for (FieldScreenTab fieldScreenTab : fieldScreen.getTabs()) {
                        for (FieldScreenLayoutItem fieldScreenLayoutItem : fieldScreenTab.getFieldScreenLayoutItems()) {
                            row = new ArrayList<>();
                            row.add(fieldScreenScheme.getId().toString());
                            row.add(fieldScreenScheme.getName());
                            // Default items leave the operation id and name key columns blank so
                            // every row keeps twelve columns.
                            if (isDefaultIssueOperation) {
                                row.add("");
                                row.add("");
                                row.add("Default");
                            } else {
                                Long operationId = fieldScreenSchemeItem.getIssueOperation().getId();
                                // This uses the same mapping as the details endpoint: 1 gives Edit
                                // Issue, 2 gives View Issue, and every other id gives Create
                                // Issue.
                                String operationName = "Create Issue";
                                if (operationId == 1) {
                                    operationName = "Edit Issue";
                                } else if (operationId == 2) {
                                    operationName = "View Issue";
                                }
                                row.add(operationId.toString());
                                row.add(fieldScreenSchemeItem.getIssueOperation().getNameKey());
                                row.add(operationName);
                            }
                            row.add(fieldScreen.getId().toString());
                            row.add(fieldScreen.getName());
                            row.add(fieldScreen.getDescription());
                            row.add(fieldScreenTab.getName());
                            // The layout position is written as text through string concatenation.
                            row.add(fieldScreenLayoutItem.getPosition() + "");
                            row.add(fieldScreenLayoutItem.getFieldId());
                            row.add(fieldScreenLayoutItem.getOrderableField() != null ? fieldScreenLayoutItem.getOrderableField().getName() : "");
                            csvFilePrinter.printRecord(row);
                        }
                    }
                }
            }

            // CSVPrinter appends directly to osw, so flushing and closing osw sends every record.
            // Closing it also closes the servlet output stream, which ends the response body.
            osw.flush();
            osw.close();
        } catch (Exception e) {
            log.error("Failed to write screen scheme CSV export", e);
            return Response.serverError().build();
        }

        return Response.ok().build();
    }
}
