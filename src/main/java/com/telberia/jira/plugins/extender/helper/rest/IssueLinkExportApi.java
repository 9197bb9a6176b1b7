/*
 * Serves Jira issue link types as a semicolon-delimited CSV download through two GET endpoints:
 * one for a single type looked up by id, and one for every type the manager returns. Both
 * endpoints first require a Jira administrator and then a valid license, and they return the
 * helper's error response at the first check that fails. They then pass a collection of link types
 * to generateFile. generateFile sets the attachment headers and streams a header row plus one row
 * per type straight into the servlet response.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;

@Path("/issueLinkExport")
public class IssueLinkExportApi {

    private static final Logger log = Logger.getLogger(IssueLinkExportApi.class);

    private final IssueLinkTypeManager issueLinkTypeManager;
    private final ToolsHelper toolsHelper;

    public IssueLinkExportApi(@JiraImport IssueLinkTypeManager issueLinkTypeManager,
                              ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.issueLinkTypeManager = issueLinkTypeManager;
    }

    @GET
    @Produces({"application/json", "text/csv"})
    @Path("/csv/{issueLinkId}")
    public Response csvElement(@PathParam("issueLinkId") long issueLinkId,
                               @Context final HttpServletResponse response) throws GenericEntityException {
        // The administrator check comes before the license check, so a non-administrator gets the
        // permission response even when the license is also invalid.
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(issueLinkId);
        // An unknown id yields the helper's not-found response instead of an empty file.
        if(issueLinkType == null) {
            return toolsHelper.notFound("Issue Link", issueLinkId + "");
        }
        // The single type is wrapped in a one-element list so both endpoints share one writer, and
        // "one" makes generateFile put the id into the file name.
        return generateFile(response, "one", issueLinkId, new ArrayList<>(Arrays.asList(issueLinkType)));
    }

    @GET
    @Produces({"application/json", "text/csv"})
    @Path("/csv")
    public Response csv(@Context final HttpServletResponse response) {
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        Collection<IssueLinkType> issueLinks = issueLinkTypeManager.getIssueLinkTypes();
        // With type "all", generateFile never reads elementId, so -1 only fills the parameter.
        return generateFile(response, "all", -1, issueLinks);
    }
    /**
     * The CSV body goes directly to the servlet output stream, and the returned Response carries
     * no entity of its own.
     */
    private Response generateFile(HttpServletResponse response,
                                  String type,
                                  long elementId,
                                  Collection<IssueLinkType> issueLinks) {
        try {

            // For type "one" and id 10000 the name becomes issueLink_10000_<millis>.csv, while any
            // other type gives issueLinks_<millis>.csv.
            response.setHeader("Content-Disposition", "attachment; filename=issueLink"
                    + (type.equals("one") ? ("_" + elementId + "_") : "s_") + System.currentTimeMillis() + ".csv");
            response.setContentType("text/csv");
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            // Fields are separated by semicolons and records by a bare newline rather than the
            // default CRLF.
            CSVFormat csvFileFormat = CSVFormat.Builder.create().setDelimiter(";").setRecordSeparator("\n").build();
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);
            List<String> row = new ArrayList<>();
            row.add("issueLinkId");
            row.add("issueLinkName");
            row.add("issueLinkOutwardDescription");
            row.add("issueLinkInwardDescription");
            // The header's column order must match the order in which each type's values are added
            // in the loop below.
            csvFilePrinter.printRecord(row);
            for (IssueLinkType issueLinkType : issueLinks) {
                row = new ArrayList<>();
                row.add(issueLinkType.getId().toString());
                row.add(issueLinkType.getName());
                row.add(issueLinkType.getOutward());
                row.add(issueLinkType.getInward());
                csvFilePrinter.printRecord(row);
            }

            // Flushing pushes the buffered UTF-8 bytes out, and closing the writer also closes the
            // servlet output stream.
            osw.flush();
            osw.close();
        } catch (Exception e) {
            // Any failure while writing, including one after rows have already been streamed, is
            // logged and answered with a bare server error response.
            log.error("Failed to write issue link CSV export", e);
            return Response.serverError().build();
        }
        return Response.ok().build();
    }
}
