/*
 * Exposes two administrator-only REST GET endpoints that stream issue type screen scheme
 * configuration as a semicolon-delimited CSV download. Both endpoints check administrator rights
 * first and the license second, through ToolsHelper, and only then read schemes and pass them to
 * generateFile. generateFile writes every row straight to the servlet response. Each data row
 * flattens one path from scheme to issue type entity, screen scheme item, screen, tab and layout
 * item, so each field on a tab yields one row. The JAX-RS Response returned carries only the
 * status, because the body has already been written to the raw HttpServletResponse.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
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

@Path("/issueTypeScreenSchemeExport")
public class IssueTypeScreenSchemeExportApi {

    private static final Logger log = LoggerFactory.getLogger(IssueTypeScreenSchemeExportApi.class);
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final ToolsHelper toolsHelper;

    public IssueTypeScreenSchemeExportApi(@JiraImport IssueTypeScreenSchemeManager issueTypeScreenSchemeManager, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, "text/csv"})
    @Path("/csv/{issueTypeScreenSchemeId}")
    public Response csvElement(@PathParam("issueTypeScreenSchemeId") Long issueTypeScreenSchemeId, @Context HttpServletResponse response) {

        // The permission check runs before the license check, so a non-administrator gets the
        // permission violation response whatever the license state.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        IssueTypeScreenScheme issueTypeScreenScheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(issueTypeScreenSchemeId);

        // A missing path id and an unknown id both give the not-found response; the id is
        // concatenated with an empty string, so a null id is reported as the text null.
        if (issueTypeScreenSchemeId == null || issueTypeScreenScheme == null) {
            return toolsHelper.notFound("Issue Type Screen Scheme", issueTypeScreenSchemeId + "");
        }

        // Passing "one" makes generateFile put the id into the download file name.
        return generateFile(response, "one",
                issueTypeScreenSchemeId,
                Collections.singletonList(issueTypeScreenScheme));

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

        // Exports every scheme the manager returns; with none, the file holds only the header row.
        Collection<IssueTypeScreenScheme> issueTypeScreenSchemeCollection = issueTypeScreenSchemeManager.getIssueTypeScreenSchemes();
        // The -1L id is never used, because type "all" selects the plural file name branch.
        return generateFile(response, "all", -1L, issueTypeScreenSchemeCollection);

    }

    /**
     * Writes the header row and all data rows to the response output stream and returns 200, or
     * 500 if anything throws; type must not be null, since equals is called on it.
     */
    private Response generateFile(HttpServletResponse response,
                                  String type,
                                  Long elementId,
                                  Collection<IssueTypeScreenScheme> issueTypeScreenSchemeCollection) {


        try {
            // Headers are set before the output stream is obtained and written. For example, type
            // "one" with id 10100 gives issueTypeScreenScheme_10100_<millis>.csv, and "all" gives
            // issueTypeSchemes_<millis>.csv with the "s_" suffix.
            response.setHeader("Content-Disposition", "attachment; filename=issueTypeScreenScheme"
                    + (type.equals("one") ? "_" + elementId + "_" : "s_") + System.currentTimeMillis() + ".csv"
            );
            response.setContentType("text/csv");

            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            // Fields are separated by semicolons and records end with a bare newline; other
            // settings keep the builder defaults.
            CSVFormat csvFileFormat = CSVFormat.Builder.create().setDelimiter(";").setRecordSeparator("\n").build();
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);

            List<String> row;

            // The header has 17 columns, and each data row below adds exactly 17 values in the
            // same order: 7 for scheme and issue type, 3 for the operation, 7 for screen, tab and
            // field.
            row = new ArrayList<>();
            row.add("issueTypeScreenSchemeId");
            row.add("issueTypeScreenSchemeName");
            row.add("issueTypeScreenSchemeDescription");
            row.add("issueTypeScreenSchemeIssueTypeId");
            row.add("issueTypeScreenSchemeIssueTypeName");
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

            for (IssueTypeScreenScheme issueTypeScreenScheme : issueTypeScreenSchemeCollection) {
                Collection<IssueTypeScreenSchemeEntity> issueTypeScreenSchemeObjects = issueTypeScreenScheme.getEntities();
                for (IssueTypeScreenSchemeEntity issueTypeScreenSchemeEntity : issueTypeScreenSchemeObjects) {
                    Map<String, Object> issueTypeMap = new HashMap<>();
                    IssueType issueType = issueTypeScreenSchemeEntity.getIssueType();
                    // A null issue type marks the scheme's default entry, which is exported with
                    // the name Default and an empty issue type id.
                    boolean isDefaultIssueType = issueType == null ? true : false;
                    String issueTypeString = isDefaultIssueType ? "Default" : issueTypeScreenSchemeEntity.getIssueType().getName();
                    issueTypeMap.put("name", issueTypeString);
                    issueTypeMap.put("id", isDefaultIssueType ? "" : issueType.getId());

                    FieldScreenScheme fieldScreenScheme = issueTypeScreenSchemeEntity.getFieldScreenScheme();
                    Collection<FieldScreenSchemeItem> fieldScreenSchemeItems = fieldScreenScheme.getFieldScreenSchemeItems();
                    for (FieldScreenSchemeItem fieldScreenSchemeItem : fieldScreenSchemeItems) {
                        IssueOperation issueOperation = fieldScreenSchemeItem.getIssueOperation();
                        // A null operation marks the screen scheme's default item; that row gets
                        // empty operation id and key columns and the name Default.
                        boolean isDefaultIssueOperation = issueOperation == null ? true : false;
                        FieldScreen fieldScreen = fieldScreenSchemeItem.getFieldScreen();

                        // Screens without tabs, and tabs without fields, produce no rows, so such
                        // entries do not appear in the export at all.
                        for (FieldScreenTab fieldScreenTab : fieldScreen.getTabs()) {
                            for (FieldScreenLayoutItem fieldScreenLayoutItem : fieldScreenTab.getFieldScreenLayoutItems()) {
                                row = new ArrayList<>();
                                row.add(issueTypeScreenScheme.getId().toString());
                                row.add(issueTypeScreenScheme.getName());
                                row.add(issueTypeScreenScheme.getDescription());
                                row.add(isDefaultIssueType ? "" : issueType.getId().toString());
                                row.add(issueTypeString);
                                row.add(fieldScreenScheme.getId().toString());
                                row.add(fieldScreenScheme.getName());
                                if (isDefaultIssueOperation) {
                                    row.add("");
                                    row.add("");
                                    row.add("Default");
                                } else {
                                    // The operation name is derived from the id: 1 gives Edit
                                    // Issue, 2 gives View Issue, and any other id falls back to
                                    // Create Issue. The name key is written alongside it as
                                    // returned.
                                    Long operationId = fieldScreenSchemeItem.getIssueOperation().getId();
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
                                // The position is written as its decimal text, for example 0 for
                                // the first field on the tab.
                                row.add(fieldScreenLayoutItem.getPosition() + "");
                                row.add(fieldScreenLayoutItem.getFieldId());
                                // When no orderable field is resolved for the layout item, the
                                // field name column is left empty while the field id is still
                                // written.
                                row.add(fieldScreenLayoutItem.getOrderableField() != null ? fieldScreenLayoutItem.getOrderableField().getName() : "");

                                csvFilePrinter.printRecord(row);
                            }
                        }
                    }
                }

            }

            // Flushing pushes text buffered in the writer out to the servlet stream before the
            // writer, and with it the stream, is closed; the CSVPrinter itself is not closed.
            osw.flush();
            osw.close();

        } catch (Exception e) {
            // Any exception, including I/O errors while writing rows, is logged and turned into a
            // bare 500 response without a body.
            log.error("Error while generating issue type screen scheme CSV export", e);
            return Response.serverError().build();
        }

        // The 200 status carries no entity; the CSV body is whatever was already written to the
        // response stream above.
        return Response.ok().build();

    }

}
