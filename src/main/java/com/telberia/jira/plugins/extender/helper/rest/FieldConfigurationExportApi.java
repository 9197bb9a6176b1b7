/*
 * Streams Jira field configurations as a semicolon-separated CSV download: either one
 * configuration chosen by id, or every editable one. Both GET endpoints first require a Jira
 * administrator, then a valid licence, and only then look up layouts through FieldLayoutManager.
 * The chosen layouts go to generateFile, which writes one row per field layout item straight to
 * the servlet output stream. Because the CSV body travels through the raw HttpServletResponse, the
 * JAX-RS Response returned afterwards carries no entity. FieldService decides whether a field is a
 * custom field, which drives the descriptionSetIn column.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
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
import org.apache.log4j.Logger;

@Path("/fieldConfigurationExport")
public class FieldConfigurationExportApi {
    private static final org.apache.log4j.Logger log = Logger.getLogger(FieldConfigurationExportApi.class);

    private final FieldLayoutManager fieldLayoutManager;

    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;

    public FieldConfigurationExportApi(ToolsHelper toolsHelper, FieldService fieldService, @JiraImport FieldLayoutManager fieldLayoutManager) {
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
        this.fieldLayoutManager = fieldLayoutManager;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, "text/csv"})
    @Path("/csv/{fieldLayoutId}")
    public Response csvElement(@PathParam("fieldLayoutId") Long fieldLayoutId, @Context HttpServletResponse response) {
        // The admin check runs before the licence check, so a non-admin gets the permission
        // response even when the licence is also invalid.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        EditableFieldLayout editableFieldLayout = fieldLayoutManager.getEditableFieldLayout(fieldLayoutId);
        // A null id or an unknown id returns notFound with the id as text, so a null id is
        // reported as "null".
        if (fieldLayoutId == null || editableFieldLayout == null) {
            return toolsHelper.notFound("Field Configuration", fieldLayoutId + "");
        }
        // Wrapping the single layout in a one-element list lets one writer serve both endpoints.
        return generateFile(response, "one", fieldLayoutId, Collections.singletonList(editableFieldLayout));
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

        List<EditableFieldLayout> editableFieldLayouts = fieldLayoutManager.getEditableFieldLayouts();
        // "all" and -1 fill the type and id parameters of the shared writer, since no single
        // layout applies.
        return generateFile(response, "all", -1L, editableFieldLayouts);
    }

    /**
     * Writes a header row, then one record per field layout item of each layout, in the order the
     * collections return them. Any exception while writing is caught and logged, and the method
     * returns a server error, though data already sent to the servlet stream stays sent.
     */
    private Response generateFile(HttpServletResponse response, String type, Long elementId, Collection<EditableFieldLayout> editableFieldLayouts) {
        try {
            // Headers are set before anything is written to the output stream, since they cannot
            // change once the response is committed. The filename ends in the current epoch
            // milliseconds, giving fieldConfigurations_<millis>.csv.
            response.setHeader("Content-Disposition", "attachment; filename=fieldConfigurations_" + System.currentTimeMillis() + ".csv");
            response.setContentType("text/csv");
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);

            // Values are separated by ';' and each record ends with a bare '\n'; every other
            // setting keeps the builder's defaults.
            CSVFormat csvFileFormat = CSVFormat.Builder.create().setDelimiter(";").setRecordSeparator("\n").build();
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);
            List<String> row = new ArrayList<>();
            row.add("fieldConfigurationId");
            row.add("fieldConfigurationName");
            row.add("customFieldId");
            row.add("customFieldName");
            row.add("renderer");
            row.add("isRequired");
            row.add("isHidden");
            row.add("description");
            row.add("descriptionSetIn");
            // The header has nine columns, and every data row below adds exactly nine values in
            // the same order.
            csvFilePrinter.printRecord(row);
            for (FieldLayout fieldLayout : editableFieldLayouts) {
                for (FieldLayoutItem fieldLayoutItem : fieldLayout.getFieldLayoutItems()) {
                    row = new ArrayList<>();
                    row.add(fieldLayout.getId().toString());
                    row.add(fieldLayout.getName());
                    // The id and name come from the orderable field behind the item, whether it is
                    // a system field or a custom field.
                    row.add(fieldLayoutItem.getOrderableField().getId());
                    row.add(fieldLayoutItem.getOrderableField().getName());
                    row.add(fieldLayoutItem.getRendererType());
                    // Booleans are written as the text true or false.
                    row.add(fieldLayoutItem.isRequired() + "");
                    row.add(fieldLayoutItem.isHidden() + "");
                    // A null or empty description becomes an empty cell.
                    row.add(fieldLayoutItem.getFieldDescription() != null && !fieldLayoutItem.getFieldDescription().equals("") ? fieldLayoutItem.getFieldDescription() : "");
                    // For a custom field whose raw layout description is absent or equals the
                    // custom field's own description, descriptionSetIn is Custom Field. For
                    // example, a custom field described as Budget, whose raw layout description
                    // is also Budget, gives Custom Field. Any other non-empty description, including every system
                    // field's, gives Field Configuration, and no description leaves the cell
                    // empty.
                    if (fieldLayoutItem.getFieldDescription() != null && !fieldLayoutItem.getFieldDescription().equals("")) {
                        if (fieldService.isCustomField(fieldLayoutItem.getOrderableField())) {
                            // The cast relies on isCustomField having returned true for this
                            // field.
                            CustomField customField = (CustomField) fieldLayoutItem.getOrderableField();
                            if (fieldLayoutItem.getRawFieldDescription() == null || fieldLayoutItem.getRawFieldDescription().equals(customField.getDescription())) {
                                row.add("Custom Field");
                            }else {
                                row.add("Field Configuration");
                            }
                        }else {
                            row.add("Field Configuration");
                        }
                    } else {
                        row.add("");
                    }
                    csvFilePrinter.printRecord(row);
                }
            }
            // Flushing pushes the buffered CSV text to the servlet stream before the writer is
            // closed.
            osw.flush();
            osw.close();
        } catch (Exception e) {
            log.error("Field configuration CSV export failed", e);
            return Response.serverError().build();
        }
        return Response.ok().build();
    }
}
