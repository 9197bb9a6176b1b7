/*
 * Exports issue security schemes as a semicolon-delimited CSV download, either one scheme by id or
 * every scheme the manager returns, and only for administrators with a valid license. generateFile
 * flattens each scheme into rows with eight columns. A scheme with levels gets one row per
 * permission of each level. A level without permissions gets one row with an empty role. A scheme
 * without levels gets one row with all level columns empty. Each permission is turned into display
 * text by building a type@@parameter key and passing it to TextHelper, the same way
 * IssueSecuritySchemeApi does.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelPermission;
import com.atlassian.jira.issue.security.IssueSecurityLevelScheme;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.TextHelper;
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
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Path("/issueSecuritySchemeExport")
public class IssueSecuritySchemeExportApi {

    private static final Logger log = Logger.getLogger(IssueSecuritySchemeExportApi.class);

    private final IssueSecurityLevelManager issueSecurityLevelManager;
    private final IssueSecuritySchemeManager issueSecuritySchemeManager;
    private final ToolsHelper toolsHelper;
    private final TextHelper textHelper;

    public IssueSecuritySchemeExportApi(@JiraImport IssueSecurityLevelManager issueSecurityLevelManager,
                                  @JiraImport IssueSecuritySchemeManager issueSecuritySchemeManager,
                                        ToolsHelper toolsHelper,
                                        TextHelper textHelper) {
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.issueSecuritySchemeManager = issueSecuritySchemeManager;
        this.toolsHelper = toolsHelper;
        this.textHelper = textHelper;
    }

    @GET
    @Produces({"application/json", "text/csv"})
    @Path("/csv/{issueSecuritySchemeId}")
    public Response csvElement(@PathParam("issueSecuritySchemeId") Long issueSecuritySchemeId,
                               @Context final HttpServletResponse response) {
        // The administrator check runs before the license check, so a caller failing both gets the
        // permission response.
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        IssueSecurityLevelScheme issueSecurityLevelScheme = issueSecuritySchemeManager.getIssueSecurityLevelScheme(issueSecuritySchemeId);
        // An unknown scheme id returns the helper's not-found response instead of a file with only
        // a header.
        if(issueSecurityLevelScheme == null) {
            return toolsHelper.notFound("Issue Security Scheme", issueSecuritySchemeId + "");
        }
        // The scheme is wrapped in a one-element list so both endpoints share generateFile, and
        // "one" puts the id into the file name.
        return generateFile(response, "one", issueSecuritySchemeId, Collections.singletonList(issueSecurityLevelScheme));
    }

    @GET
    @Produces({"application/json", "text/csv"})
    @Path("/csv")
    public Response csv(@Context final HttpServletResponse response) {
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        Collection<IssueSecurityLevelScheme> issueSecurityLevelSchemes = issueSecuritySchemeManager.getIssueSecurityLevelSchemes();
        // With type "all", generateFile never reads elementId, so -1L only fills the parameter.
        return generateFile(response, "all", -1L, issueSecurityLevelSchemes);
    }

    /**
     * The CSV is streamed into the servlet response, and the returned Response only signals
     * success or failure.
     */
    private Response generateFile(HttpServletResponse response,
                                  String type,
                                  Long elementId,
                                  Collection<IssueSecurityLevelScheme> issueSecurityLevelSchemes) {
        try {
            // For type "one" and id 10100 the name becomes issueSecurityScheme_10100_<millis>.csv,
            // while "all" gives issueSecuritySchemes_<millis>.csv.
            response.setHeader("Content-Disposition", "attachment; filename=issueSecurityScheme"
                    + (type.equals("one") ? ("_" + elementId + "_") : "s_") + System.currentTimeMillis() + ".csv");
            response.setContentType("text/csv");
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            // Fields are separated by semicolons and records by a bare newline.
            CSVFormat csvFileFormat = CSVFormat.Builder.create().setDelimiter(";").setRecordSeparator("\n").build();
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);
            // Every record below must supply exactly these eight columns in this order, which is
            // why the fallback rows pad with empty strings.
            List<String> row = new ArrayList<>();
            row.add("issueSecuritySchemeId");
            row.add("issueSecuritySchemeName");
            row.add("issueSecuritySchemeDescription");
            row.add("securityLevelId");
            row.add("securityLevelName");
            row.add("securityLevelDescription");
            row.add("securityLevelIsDefault");
            row.add("securityLevelRole");
            csvFilePrinter.printRecord(row);
            for (IssueSecurityLevelScheme issueSecurityLevelScheme : issueSecurityLevelSchemes) {
                // A null level list and an empty one are handled alike and fall through to the
                // scheme-only row.
                List<IssueSecurityLevel> issueSecurityLevels = issueSecurityLevelManager.getIssueSecurityLevels(issueSecurityLevelScheme.getId());
                if (issueSecurityLevels != null && !issueSecurityLevels.isEmpty()) {
                    for(IssueSecurityLevel securityLevel : issueSecurityLevels) {
                        // Permissions are fetched per level, and a null or empty result leads to
                        // the single level row without a role.
                        List<IssueSecurityLevelPermission> levels = issueSecuritySchemeManager.getPermissionsBySecurityLevel(securityLevel.getId());
                        if(levels != null && !levels.isEmpty()){
                            for(IssueSecurityLevelPermission issueSecurityLevelPermission : levels) {
                                // The key joins type and parameter with "@@": type "group" with
                                // parameter "admins" gives "group@@admins", and a missing or empty
                                // parameter leaves just the type.
                                String objectType = issueSecurityLevelPermission.getType()
                                        + (issueSecurityLevelPermission.getParameter() != null && StringUtils.isNotEmpty(issueSecurityLevelPermission.getParameter())
                                        ? "@@" + issueSecurityLevelPermission.getParameter() : "");
                                row = new ArrayList<>();
                                row.add(issueSecurityLevelScheme.getId().toString());
                                row.add(issueSecurityLevelScheme.getName());
                                row.add(issueSecurityLevelScheme.getDescription());
                                row.add(securityLevel.getId().toString());
                                row.add(securityLevel.getName());
                                row.add(securityLevel.getDescription());
                                // The default flag is written as the text "true" or "false", and
                                // it is false when the scheme has no default id.
                                row.add(securityLevel.getId().equals(issueSecurityLevelScheme.getDefaultSecurityLevelId()) + "");
                                // Concatenating with "" turns a null result from TextHelper into
                                // the literal text "null" rather than an empty field.
                                row.add(textHelper.getIssueSecurityPropertyText(objectType) + "");
                                csvFilePrinter.printRecord(row);
                            }
                        }
                        else {
                            // A level with no permissions still appears once, so it is not lost
                            // from the export, and its role column is empty.
                            row = new ArrayList<>();
                            row.add(issueSecurityLevelScheme.getId().toString());
                            row.add(issueSecurityLevelScheme.getName());
                            row.add(issueSecurityLevelScheme.getDescription());
                            // Concatenating with "" gives the same text as toString for the level
                            // id.
                            row.add(securityLevel.getId() + "");
                            row.add(securityLevel.getName());
                            row.add(securityLevel.getDescription());
                            row.add(securityLevel.getId().equals(issueSecurityLevelScheme.getDefaultSecurityLevelId()) + "");
                            row.add("");
                            csvFilePrinter.printRecord(row);
                        }
                    }
                }
                else {
                    // A scheme with no levels appears once with its three scheme columns followed
                    // by five empty columns.
                    row = new ArrayList<>();
                    row.add(issueSecurityLevelScheme.getId().toString());
                    row.add(issueSecurityLevelScheme.getName());
                    row.add(issueSecurityLevelScheme.getDescription());
                    row.add("");
                    row.add("");
                    row.add("");
                    row.add("");
                    row.add("");
                    csvFilePrinter.printRecord(row);
                }
            }
            // Flushing pushes the buffered UTF-8 bytes out, and closing the writer also closes the
            // servlet output stream.
            osw.flush();
            osw.close();
        } catch (Exception e) {
            // Any failure, including one after rows were already streamed, is logged and turned
            // into a bare server error response.
            log.error("Could not export issue security schemes", e);
            return Response.serverError().build();
        }
        return Response.ok().build();
    }
}
