/*
 * Streams field configuration schemes as a semicolon-separated CSV download. Each scheme is
 * expanded into its issue-type mappings, and each mapping into the items of its field
 * configuration. The two GET endpoints check administrator rights and then the licence, take one
 * scheme by id or all schemes from FieldLayoutManager, and pass them to generateFile. generateFile
 * writes straight to the servlet output stream, so the returned JAX-RS Response is an empty 200,
 * or a server error when writing fails.
 * Every row repeats the scheme, issue type and field configuration columns, followed by the field
 * columns and the descriptionSetIn value derived through FieldService.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutSchemeEntity;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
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

@Path("/fieldConfigurationSchemeExport")
public class FieldConfigurationSchemeExportApi {
    private static final Logger log = LoggerFactory.getLogger(FieldConfigurationSchemeExportApi.class);

    private final FieldLayoutManager fieldLayoutManager;

    private final FieldService fieldService;
    private final ToolsHelper toolsHelper;

    public FieldConfigurationSchemeExportApi(@JiraImport FieldLayoutManager fieldLayoutManager, FieldService fieldService, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
        this.fieldLayoutManager = fieldLayoutManager;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, "text/csv"})
    @Path("/csv/{fieldLayoutSchemeId}")
    public Response csvElement(@PathParam("fieldLayoutSchemeId") Long fieldLayoutSchemeId, @Context HttpServletResponse response) {
        // The admin check comes first, so a non-admin gets the permission response regardless of
        // the licence state.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        FieldLayoutScheme fieldLayoutScheme = fieldLayoutManager.getMutableFieldLayoutScheme(fieldLayoutSchemeId);
        // Any id other than 0 that has no scheme returns notFound; id 0 is exempt from this check.
        if (fieldLayoutSchemeId != 0 && fieldLayoutScheme == null) {
            return toolsHelper.notFound("Field Configuration Scheme", fieldLayoutSchemeId + "");
        }
        // A one-element list lets the shared writer handle the single scheme (id 0 has none, so
        // the file holds the header alone), and "one" together with the id shapes the filename.
        return generateFile(response, "one", fieldLayoutSchemeId, fieldLayoutScheme == null ? Collections.emptyList() : Collections.singletonList(fieldLayoutScheme));
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, "text/csv"})
    @Path("/csv")
    public Response csv(@Context HttpServletResponse response, @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        List<FieldLayoutScheme> fieldLayoutSchemeList = fieldLayoutManager.getFieldLayoutSchemes();
        // "all" together with -1 selects the plural filename form in the writer.
        return generateFile(response, "all", -1L, fieldLayoutSchemeList);
    }

    /**
     * Writes a header row, then one data row per item for each entity of each scheme. A scheme
     * with 3 entities, each mapped to a layout of 40 items, therefore yields 120 rows. Exceptions
     * are caught and logged, and answered with a server error.
     */
    private Response generateFile(HttpServletResponse response, String type, Long elementId, Collection<FieldLayoutScheme> fieldLayoutSchemeList) {
        try {
            // With type "one" and id 10100 the filename is
            // fieldConfigurationScheme_10100_<millis>.csv; any other type gives
            // fieldConfigurationSchemes_<millis>.csv.
            response.setHeader("Content-Disposition", "attachment; filename=fieldConfigurationScheme" + (type.equals("one") ? "_" + elementId + "_" : "s_") + System.currentTimeMillis() + ".csv");
            response.setContentType("text/csv");
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);

            // Values are separated by ';' and each record ends with a bare '\n', the same format
            // as the field configuration export.
            CSVFormat csvFileFormat = CSVFormat.Builder.create().setDelimiter(";").setRecordSeparator("\n").build();
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);
            List<String> row = new ArrayList<>();
            row.add("fieldConfigurationSchemeId");
            row.add("fieldConfigurationSchemeName");
            row.add("issueTypeId");
            row.add("issueTypeName");
            row.add("fieldConfigurationId");
            row.add("fieldConfigurationName");
            row.add("customFieldId");
            row.add("customFieldName");
            row.add("renderer");
            row.add("isRequired");
            row.add("isHidden");
            row.add("description");
            row.add("descriptionSetIn");
            // The header has thirteen columns, and every data row adds thirteen values in this
            // order.
            csvFilePrinter.printRecord(row);

            for (FieldLayoutScheme fieldLayoutScheme : fieldLayoutSchemeList) {
                Collection<FieldLayoutSchemeEntity> fieldLayoutSchemeObjects = fieldLayoutScheme.getEntities();
                for (FieldLayoutSchemeEntity fieldLayoutSchemeEntity : fieldLayoutSchemeObjects) {
                    IssueType issueType = fieldLayoutSchemeEntity.getIssueType();
                    // A null issue type marks the scheme's default mapping, which is written with
                    // an empty issue type id and the name Default.
                    boolean isDefaultIssueType = issueType == null;
                    String issueTypeString = isDefaultIssueType ? "Default" : fieldLayoutSchemeEntity.getIssueType().getName();
                    Long fieldConfigurationsId = fieldLayoutSchemeEntity.getFieldLayoutId();
                    // A null layout id is replaced by 0 before the lookup, just as the details
                    // endpoint does.
                    if (fieldConfigurationsId == null) {
                        fieldConfigurationsId = 0l;
                    }
                    // The layout is fetched once per entity, so a layout mapped to several issue
                    // types has its items repeated once for each of those entities.
                    EditableFieldLayout fieldLayout = fieldLayoutManager.getEditableFieldLayout(fieldConfigurationsId);
                    for (FieldLayoutItem fieldLayoutItem : fieldLayout.getFieldLayoutItems()) {
                        row = new ArrayList<>();
                        // The scheme and layout ids are Long values and are turned into text here.
                        row.add(fieldLayoutScheme.getId().toString());
                        row.add(fieldLayoutScheme.getName());
                        row.add(isDefaultIssueType ? "" : issueType.getId());
                        row.add(issueTypeString);
                        row.add(fieldLayout.getId().toString());
                        row.add(fieldLayout.getName());
                        row.add(fieldLayoutItem.getOrderableField().getId());
                        row.add(fieldLayoutItem.getOrderableField().getName());
                        row.add(fieldLayoutItem.getRendererType());
                        row.add(fieldLayoutItem.isRequired() + "");
                        row.add(fieldLayoutItem.isHidden() + "");
                        // A null or empty description becomes an empty cell.
                        row.add(fieldLayoutItem.getFieldDescription() != null && !fieldLayoutItem.getFieldDescription().equals("") ? fieldLayoutItem.getFieldDescription() : "");
                        // For a custom field whose raw layout description is absent or equals its
                        // own description, descriptionSetIn is Custom Field. Any other non-empty
                        // description, including every system field's, gives Field Configuration,
                        // and no description leaves the cell empty.
                        if (fieldLayoutItem.getFieldDescription() != null && !fieldLayoutItem.getFieldDescription().equals("")) {
                            if (fieldService.isCustomField(fieldLayoutItem.getOrderableField())) {
                                // The cast relies on isCustomField having returned true for this
                                // field.
                                CustomField customField = (CustomField) fieldLayoutItem.getOrderableField();
                                if (fieldLayoutItem.getRawFieldDescription() == null || fieldLayoutItem.getRawFieldDescription().equals(customField.getDescription())) {
                                    row.add("Custom Field");
                                } else {
                                    row.add("Field Configuration");
                                }
                            } else {
                                row.add("Field Configuration");
                            }
                        } else {
                            row.add("");
                        }
                        csvFilePrinter.printRecord(row);
                    }
                }
            }
            // Flushing before closing makes sure the buffered rows reach the servlet stream.
            osw.flush();
            osw.close();
        } catch (Exception e) {
            log.error("Field configuration scheme CSV export failed", e);
            return Response.serverError().build();
        }
        return Response.ok().build();
    }
}
