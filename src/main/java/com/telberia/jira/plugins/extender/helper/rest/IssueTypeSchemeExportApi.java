/*
 * Streams issue type schemes as a semicolon-delimited CSV download, for administrators and only
 * when the license is valid. One GET endpoint exports a single scheme looked up by id and the
 * other exports every scheme; both hand a collection of schemes to generateFile. generateFile sets
 * the download headers and writes straight to the servlet response. Each data row stands for one
 * issue type within one scheme, so the scheme columns and the scheme's project columns repeat on
 * every row for that scheme, and a scheme with no issue types produces no rows. The JAX-RS
 * Response returned afterwards carries no entity, because the body has already been written to the
 * servlet stream.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/issueTypeSchemeExport")
public class IssueTypeSchemeExportApi {
    private static final Logger log = LoggerFactory.getLogger(IssueTypeSchemeExportApi.class);
    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private final GenericConfigManager genericConfigManager;
    private final IssueTypeManager issueTypeManager;

    private final ToolsHelper toolsHelper;

    public IssueTypeSchemeExportApi(@JiraImport IssueTypeSchemeManager issueTypeSchemeManager, @JiraImport GenericConfigManager genericConfigManager, @JiraImport IssueTypeManager issueTypeManager, final ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.genericConfigManager = genericConfigManager;
        this.issueTypeManager = issueTypeManager;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, "text/csv"})
    @Path("/csv/{issueTypeSchemeId}")
    public Response csvElement(@PathParam("issueTypeSchemeId") Long issueTypeSchemeId, @Context HttpServletResponse response) throws GenericEntityException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // This uses the same linear id scan as the details endpoint, so a null or unknown id ends
        // in notFound.
        List<FieldConfigScheme> fieldConfigSchemes = issueTypeSchemeManager.getAllSchemes();
        FieldConfigScheme fieldConfigScheme = null;
        for (FieldConfigScheme forFieldConfigScheme : fieldConfigSchemes) {
            if (forFieldConfigScheme.getId().equals(issueTypeSchemeId)) {
                fieldConfigScheme = forFieldConfigScheme;
                break;
            }
        }

        if (fieldConfigScheme == null) {
            return toolsHelper.notFound("Issue Type Scheme", issueTypeSchemeId + "");
        }
        // The single scheme is wrapped in a list so it goes through the same writer as the bulk
        // export. The type "one" switches the file name to include the scheme id.
        return generateFile(response, "one", issueTypeSchemeId, new ArrayList<>(Arrays.asList(fieldConfigScheme)));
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
        List<FieldConfigScheme> fieldConfigSchemes = issueTypeSchemeManager.getAllSchemes();
        // With type "all", elementId does not appear in the file name, so the -1 value never shows
        // up in the output.
        return generateFile(response, "all", -1L, fieldConfigSchemes);
    }

    /**
     * The type argument picks the file name: "one" with id 10000 gives
     * issueTypeScheme_10000_<millis>.csv, and anything else gives issueTypeSchemes_<millis>.csv.
     * Any exception while writing is caught and turned into a 500 response.
     */
    private Response generateFile(HttpServletResponse response, String type, Long elementId, Collection<FieldConfigScheme> fieldConfigSchemes) {
        try {

            response.setHeader("Content-Disposition", "attachment; filename=issueTypeScheme" + (type.equals("one") ? "_" + elementId + "_" : "s_") + System.currentTimeMillis() + ".csv");
            response.setContentType("text/csv");

            // The CSV text is encoded as UTF-8 onto the servlet's own output stream.
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            // Cells are separated by ";" and records end with a bare "\n", whatever the server
            // platform.
            CSVFormat csvFileFormat = CSVFormat.Builder.create().setDelimiter(";").setRecordSeparator("\n").build();
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);
            List<String> row;

            // The header has 14 columns: 6 about the scheme and its default type, 5 about the
            // issue type, and 3 about projects. Every data row below must add its cells in exactly
            // this order, or the columns shift.
            row = new ArrayList<>();
            row.add("issueTypeScreenId");
            row.add("issueTypeSchemeName");
            row.add("issueTypeSchemeDescription");
            row.add("issueTypeSchemeDefaultIssueTypeId");
            row.add("issueTypeSchemeDefaultIssueTypeAvatarId");
            row.add("issueTypeSchemeDefaultIssueTypeIconUrl");

            row.add("issueTypeSchemeIssueTypeId");
            row.add("issueTypeSchemeIssueTypeName");
            row.add("issueTypeSchemeIssueTypeIsDefault");
            row.add("issueTypeSchemeIssueTypeIsSubtask");
            row.add("issueTypeSchemeIssueTypeIconUrl");

            row.add("issueTypeSchemeProjectId");
            row.add("issueTypeSchemeProjectKey");
            row.add("issueTypeSchemeProjectName");

            csvFilePrinter.printRecord(row);

            for (FieldConfigScheme fieldConfigScheme : fieldConfigSchemes) {
                // The project cells are built once per scheme. Id, key and name are joined in
                // parallel with "\n", and a newline is added only when the builder is already
                // non-empty. For example, two projects give "10000\n10001" and "ABC\nXYZ", so line
                // n of each cell refers to the same project.
                StringBuilder issueTypeProjectId = new StringBuilder();
                StringBuilder issueTypeProjectKey = new StringBuilder();
                StringBuilder issueTypeProjectName = new StringBuilder();
                for (Project project : fieldConfigScheme.getAssociatedProjectObjects()) {
                    if (!issueTypeProjectId.toString().equals("")) issueTypeProjectId.append("\n");
                    issueTypeProjectId.append(project.getId());
                    if (!issueTypeProjectKey.toString().equals("")) issueTypeProjectKey.append("\n");
                    issueTypeProjectKey.append(project.getKey());
                    if (!issueTypeProjectName.toString().equals("")) issueTypeProjectName.append("\n");
                    issueTypeProjectName.append(project.getName());
                }
                // defaultIssueTypeId is reset to null on each row, so a scheme without a config
                // never inherits the previous scheme's default.
                String defaultIssueTypeId;
                for (IssueType issueType : issueTypeSchemeManager.getIssueTypesForScheme(fieldConfigScheme)) {
                    row = new ArrayList<>();
                    row.add(fieldConfigScheme.getId().toString());
                    row.add(fieldConfigScheme.getName());
                    row.add(fieldConfigScheme.getDescription() == null ? "" : fieldConfigScheme.getDescription());
                    defaultIssueTypeId = null;
                    // The default lookup depends only on the scheme but is repeated for each issue
                    // type row. Every branch adds exactly three cells (default id, avatar id, icon
                    // URL) to keep the columns aligned. A missing config, a blank or unknown id,
                    // or a missing avatar or icon each yields "".
                    if (fieldConfigScheme.getOneAndOnlyConfig() != null) {
                        defaultIssueTypeId = (String) genericConfigManager.retrieve("DefaultValue", fieldConfigScheme.getOneAndOnlyConfig().getId().toString());
                        if (defaultIssueTypeId != null && !defaultIssueTypeId.equals("") && issueTypeManager.getIssueType(defaultIssueTypeId) != null) {
                            row.add(defaultIssueTypeId);

                            if (issueTypeManager.getIssueType(defaultIssueTypeId).getAvatar() != null) {
                                row.add(issueTypeManager.getIssueType(defaultIssueTypeId).getAvatar().getId().toString());
                            } else {
                                row.add("");
                            }
                            if (issueTypeManager.getIssueType(defaultIssueTypeId).getIconUrl() != null) {
                                row.add(issueTypeManager.getIssueType(defaultIssueTypeId).getIconUrl());
                            } else {
                                row.add("");
                            }
                        } else {
                            row.add("");
                            row.add("");
                            row.add("");
                        }
                    } else {
                        row.add("");
                        row.add("");
                        row.add("");
                    }

                    row.add(issueType.getId());
                    row.add(issueType.getName());
                    // This writes "true" only for the issue type matching the scheme default and
                    // "false" otherwise, in the IsDefault column, which comes before IsSubtask as
                    // in the header.
                    row.add(((defaultIssueTypeId != null && defaultIssueTypeId.equals(issueType.getId())) + ""));
                    row.add(issueType.isSubTask() + "");
                    // The icon column takes getIconUrlHtml, while the default-type icon column
                    // uses getIconUrl.
                    row.add(issueType.getIconUrlHtml());
                    row.add(issueTypeProjectId.toString());
                    row.add(issueTypeProjectKey.toString());
                    row.add(issueTypeProjectName.toString());

                    csvFilePrinter.printRecord(row);
                }
            }
            // The writer is flushed before it is closed so that any buffered text reaches the
            // servlet stream.
            osw.flush();
            osw.close();
        } catch (Exception e) {
            // The failure is printed to standard error rather than to the class logger, and the
            // 500 response has no body.
            e.printStackTrace();
            return Response.serverError().build();
        }
        // An empty 200 is returned, because the CSV has already been written through the servlet
        // response.
        return Response.ok().build();
    }
}
