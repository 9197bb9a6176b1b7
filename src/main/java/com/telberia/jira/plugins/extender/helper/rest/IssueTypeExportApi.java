/*
 * Exports Jira issue types as a semicolon-delimited CSV download, either one type by id or every
 * type the manager returns, and only for administrators with a valid license. generateFile writes
 * one row for each pair of an issue type and an issue type scheme related to it. Each row repeats
 * the type's id, name, description and kind next to the scheme's id, name and description. A type
 * that no scheme relates to produces no row at all, so the file can hold only the header even when
 * the type exists.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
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
import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/issueTypeExport")
public class IssueTypeExportApi {

    private static final Logger log = LoggerFactory.getLogger(IssueTypeExportApi.class);

    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private final IssueTypeManager issueTypeManager;
    private final ToolsHelper toolsHelper;

    public IssueTypeExportApi(@JiraImport IssueTypeSchemeManager issueTypeSchemeManager,
                                    @JiraImport IssueTypeManager issueTypeManager,
                              ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.issueTypeManager = issueTypeManager;
    }

    @GET
    @Produces({"application/json", "text/csv"})
    @Path("/csv/{issueTypeId}")
    public Response csvElement(@PathParam("issueTypeId") String issueTypeId,
                               @Context final HttpServletResponse response) throws GenericEntityException {
        // The administrator check runs before the license check, so a caller failing both gets the
        // permission response.
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        // Issue type ids are strings here, and an unknown id returns the helper's not-found
        // response.
        IssueType issueType = issueTypeManager.getIssueType(issueTypeId);
        if(issueType == null) {
            return toolsHelper.notFound("Issue Type", issueTypeId + "");
        }
        // The single type is wrapped in a one-element list so both endpoints share generateFile,
        // and "one" puts the id into the file name.
        return generateFile(response, "one", issueTypeId, new ArrayList<>(Arrays.asList(issueType)));
    }

    @GET
    @Produces({"application/json", "text/csv"})
    @Path("/csv")
    public Response csv(@Context final HttpServletResponse response) {
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        Collection<IssueType> issueTypes = issueTypeManager.getIssueTypes();
        // With type "all", generateFile never reads elementId, so the empty string only fills the
        // parameter.
        return generateFile(response, "all", "", issueTypes);
    }

    private Response generateFile(HttpServletResponse response,
                                  String type,
                                  String elementId,
                                  Collection<IssueType> issueTypes) {
        try {

            // For type "one" and id "10001" the name becomes issueType_10001_<millis>.csv, while
            // "all" gives issueTypes_<millis>.csv.
            response.setHeader("Content-Disposition", "attachment; filename=issueType"
                    + (type.equals("one") ? ("_" + elementId + "_") : "s_") + System.currentTimeMillis() + ".csv");
            response.setContentType("text/csv");
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            // Fields are separated by semicolons and records by a bare newline.
            CSVFormat csvFileFormat = CSVFormat.Builder.create().setDelimiter(";").setRecordSeparator("\n").build();
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);
            // Each record in the loop below must supply these seven columns in this order.
            List<String> row = new ArrayList<>();
            row.add("issueTypeId");
            row.add("issueTypeName");
            row.add("issueTypeDescription");
            row.add("issueTypeType");
            row.add("issueTypeIssueTypeSchemeId");
            row.add("issueTypeIssueTypeSchemeName");
            row.add("issueTypeIssueTypeSchemeDescription");
            csvFilePrinter.printRecord(row);

            for (IssueType issueType : issueTypes) {
                // The inner loop drives row output, so a type is repeated once per related scheme
                // and skipped when the list is empty.
                for(FieldConfigScheme fieldConfigScheme : issueTypeSchemeManager.getAllRelatedSchemes(issueType.getId())) {
                    row = new ArrayList<>();
                    row.add(issueType.getId().toString());
                    row.add(issueType.getName());
                    row.add(issueType.getDescription() == null ? "" : issueType.getDescription());
                    // The subtask flag is mapped to the labels "Sub-Task" and "Standard" instead
                    // of a boolean.
                    row.add(issueType.isSubTask() ? "Sub-Task" : "Standard");
                    row.add(fieldConfigScheme.getId().toString());
                    row.add(fieldConfigScheme.getName());
                    row.add(fieldConfigScheme.getDescription() != null ? fieldConfigScheme.getDescription() : "");
                    csvFilePrinter.printRecord(row);
                }
            }

            // Flushing pushes the buffered UTF-8 bytes out, and closing the writer also closes the
            // servlet output stream.
            osw.flush();
            osw.close();
        } catch (Exception e) {
            // Any failure, including one after some rows were streamed, is logged and answered
            // with a bare server error response.
            log.error("Issue type CSV export failed", e);
            return Response.serverError().build();
        }
        return Response.ok().build();
    }
}
