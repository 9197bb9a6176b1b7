/*
 * REST endpoint that streams every field screen's layout as a semicolon-delimited CSV download,
 * for administrators only and only with a valid license. Each field on each tab of each screen
 * becomes one record with the screen's id, name and description, the tab name, and the field's
 * position, id and name. Screens without tabs and tabs without fields produce no rows. The file is
 * written straight to the servlet response. Any failure while writing is logged and ends in a
 * server error response.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.log4j.Logger;

@Path("/fieldScreenExport")
public class FieldScreenExportApi {

    private static final Logger log = Logger.getLogger(FieldScreenExportApi.class);

    private final FieldScreenManager fieldScreenManager;
    private final ToolsHelper toolsHelper;

    public FieldScreenExportApi(ToolsHelper toolsHelper, @JiraImport FieldScreenManager fieldScreenManager) {
        this.toolsHelper = toolsHelper;
        this.fieldScreenManager = fieldScreenManager;
    }

    @GET
    @Produces({"application/json", "text/csv"})
    @Path("/csv")
    public Response csv(@Context HttpServletResponse response, @Context HttpServletRequest request) {
        // The admin check comes first, so a non-administrator gets the permission response
        // whatever the license state.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Collection<FieldScreen> fieldScreens = fieldScreenManager.getFieldScreens();

        try {
            // The epoch-millisecond timestamp makes each download name distinct, e.g.
            // "screens_<millis>.csv".
            response.setHeader("Content-Disposition", "attachment; filename=screens_" + System.currentTimeMillis() + ".csv");
            response.setContentType("text/csv");

            // Output goes directly to the servlet stream in UTF-8. The returned JAX-RS Response
            // carries only the status.
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            // Uses a semicolon delimiter and LF record separator instead of the default comma and
            // CRLF.
            CSVFormat csvFileFormat = CSVFormat.DEFAULT.withDelimiter(';').withRecordSeparator("\n");
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);

            List<String> row = new ArrayList<String>();

            row.add("screenId");
            row.add("screenName");
            row.add("screenDescription");
            row.add("screenTabName");
            row.add("customFieldPosition");
            row.add("customFieldId");
            row.add("customFieldName");
            csvFilePrinter.printRecord(row);

            for (FieldScreen fieldScreen : fieldScreens) {
                for (FieldScreenTab fieldScreenTab : fieldScreen.getTabs()) {
                    for (FieldScreenLayoutItem fieldScreenLayoutItem : fieldScreenTab.getFieldScreenLayoutItems()) {
                        // A fresh list for each record, since the header list has already been
                        // printed.
                        row = new ArrayList<String>();

                        row.add(fieldScreen.getId().toString());
                        row.add(fieldScreen.getName());
                        row.add(fieldScreen.getDescription());
                        row.add(fieldScreenTab.getName());

                        // Concatenating "" turns the numeric position into text.
                        row.add(fieldScreenLayoutItem.getPosition() + "");
                        row.add(fieldScreenLayoutItem.getFieldId());
                        row.add(fieldScreenLayoutItem.getOrderableField() != null ? fieldScreenLayoutItem.getOrderableField().getName() : "");

                        csvFilePrinter.printRecord(row);
                    }
                }
            }

            // Flushing pushes buffered CSV text out before closing, and closing the writer also
            // closes the response stream. The printer itself is never closed separately.
            osw.flush();
            osw.close();
        } catch (Exception e) {
            log.error("Field screen CSV export failed", e);
            return Response.serverError().build();
        }
        return Response.ok().build();
    }
}
