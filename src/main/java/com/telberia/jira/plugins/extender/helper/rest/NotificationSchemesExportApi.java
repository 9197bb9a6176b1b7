/*
 * REST endpoint that exports notification schemes as a CSV matrix: one row per scheme and one
 * column per event type. Each cell lists that event's recipients in a single cell, one per line.
 * It loads every NotificationScheme entity through the entity delegator. It then builds, per
 * scheme, a map from event type id to a sorted set of encoded "type@@parameter" strings. Next it
 * writes a header of three fixed columns plus every event type name, then one row per scheme in
 * the same event order. getPropertyText turns each encoded recipient into a readable label,
 * looking up role, custom field and user names where it can.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.DefaultEventTypeManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.GenericValue;

@Path("/notificationSchemeExport")
public class NotificationSchemesExportApi {

    private static final Logger log = Logger.getLogger(NotificationSchemesExportApi.class);

    private final NotificationSchemeManager notificationSchemeManager;
    private final ProjectRoleManager projectRoleManager;
    private final CustomFieldManager customFieldManager;
    private final ToolsHelper toolsHelper;

    public NotificationSchemesExportApi(@JiraImport CustomFieldManager customFieldManager, @JiraImport ProjectRoleManager projectRoleManager,
                                        @JiraImport NotificationSchemeManager notificationSchemeManager, ToolsHelper toolsHelper) {
        this.notificationSchemeManager = notificationSchemeManager;
        this.projectRoleManager = projectRoleManager;
        this.customFieldManager = customFieldManager;
        this.toolsHelper = toolsHelper;
    }

    @GET
    @Produces({"application/json", "text/csv"})
    @Path("/csv")
    public Response csv(@Context HttpServletResponse response, @Context HttpServletRequest request) {
        if (!toolsHelper.isAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        try {
            response.setHeader("Content-Disposition", "attachment; filename=notificationSchemes_" + System.currentTimeMillis() + ".csv");
            response.setContentType("text/csv");

            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            CSVFormat csvFileFormat = CSVFormat.DEFAULT.withDelimiter(';').withRecordSeparator("\n");
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);

            List<String> row = new ArrayList<String>();

            row.add("notificationSchemeId");
            row.add("notificationSchemeName");
            row.add("notificationSchemeDescription");

            // No expressions are ever added, so findByAnd below receives an empty list.
            List<EntityExpr> entityExprs = new ArrayList<EntityExpr>();
            // Maps scheme id to event type id, and event type id to the sorted set of encoded
            // recipients.
            Map<Long, Map<Long, SortedSet>> schemesDataObjects = new HashMap<Long, Map<Long, SortedSet>>();
            Map<Long, String> schemesNames = new HashMap<Long, String>();
            Map<Long, String> schemesDescriptions = new HashMap<Long, String>();

            // The same event collection is iterated for the header and for every row, which keeps
            // the cells aligned under their event columns.
            DefaultEventTypeManager defaultEventTypeManager = ComponentAccessor.getComponent(DefaultEventTypeManager.class);
            Collection<EventType> events = defaultEventTypeManager.getEventTypes();

            // A failure while reading schemes is logged and answered with a server error, so no
            // file is written from partial data.
            try {
                DelegatorInterface delegatorInterface = ComponentAccessor.getComponent(DelegatorInterface.class);
                List<GenericValue> notificationSchemes = delegatorInterface.findByAnd("NotificationScheme", entityExprs);
                int nsSize = notificationSchemes.size();
                for (int i = 0; i < nsSize; i++) {
                    GenericValue notificationScheme = notificationSchemes.get(i);
                    // Entities without an id are skipped and never produce a row.
                    if (notificationScheme.get("id") != null) {
                        long notificationSchemeId = Long.parseLong(notificationScheme.get("id").toString());
                        schemesNames.put(notificationSchemeId, notificationScheme.get("name").toString());
                        schemesDescriptions.put(notificationSchemeId, notificationScheme.get("description") == null ? "" : notificationScheme.get("description").toString());

                        List<GenericValue> notifications = notificationSchemeManager.getEntities(notificationScheme);
                        int nSize = notifications.size();
                        Map<Long, SortedSet> notificationData = new HashMap<Long, SortedSet>();
                        for (int j = 0; j < nSize; j++) {
                            GenericValue notification = notifications.get(j);
                            if (notification.get("eventTypeId") != null) {
                                long eventId = Long.parseLong(notification.get("eventTypeId").toString());
                                // A recipient is encoded as its type, plus "@@" and the parameter
                                // when the parameter is non-empty. For example, type
                                // "Project_Role" with parameter "10002" becomes
                                // "Project_Role@@10002", while "Current_Reporter" stays bare.
                                String objectType = notification.get("type").toString() + (notification.get("parameter") != null && StringUtils.isNotEmpty(notification.get("parameter").toString()) ? "@@" + notification.get("parameter").toString() : "");

                                SortedSet objectSorted;
                                // Reusing the existing set lets several recipients of one event
                                // accumulate. The TreeSet sorts them alphabetically and drops
                                // exact duplicates.
                                if (notificationData.get(eventId) != null) {
                                    objectSorted = notificationData.get(eventId);
                                } else {
                                    objectSorted = new TreeSet();
                                }
                                objectSorted.add(objectType);
                                notificationData.put(eventId, objectSorted);
                            }
                        }
                        schemesDataObjects.put(notificationSchemeId, notificationData);
                    }
                }
            } catch (Exception e) {
                log.warn("delegator Exception " + e);
                return Response.serverError().build();
            }

            // Event names are appended after the three scheme columns, so the header width matches
            // every data row.
            for (EventType eventType : events) {
                row.add(eventType.getName());
            }
            csvFilePrinter.printRecord(row);

            // Scheme rows follow HashMap iteration order, so their order in the file is not fixed.
            for (Map.Entry<Long, Map<Long, SortedSet>> entry : schemesDataObjects.entrySet()) {
                long schemeId = entry.getKey();
                row = new ArrayList<String>();
                row.add(schemeId + "");
                row.add(schemesNames.get(schemeId));
                row.add(schemesDescriptions.get(schemeId));

                // The TreeMap copy sorts by event id. Cells are filled by key lookup in the event
                // collection's order, so that sort does not change the output.
                Map<Long, SortedSet> value = new TreeMap<Long, SortedSet>(entry.getValue());
                for (EventType eventType : events) {
                    Long notificationId = eventType.getId();
                    // An event with no recipients in this scheme yields an empty cell.
                    SortedSet persons = value.get(notificationId) != null ? value.get(notificationId) : new TreeSet();
                    StringBuilder rowString = new StringBuilder();
                    Iterator iterator = persons.iterator();
                    int counter = 0;
                    while (iterator.hasNext()) {
                        String person = (String) iterator.next();
                        if (counter > 0) {
                            // Recipients are separated by newlines within one cell. The CSV
                            // printer quotes such multiline values so they stay a single field.
                            rowString.append("\n");
                        }
                        rowString.append(getPropertyText(person));
                        counter++;
                    }
                    row.add(rowString.toString());
                }
                csvFilePrinter.printRecord(row);
            }
            osw.flush();
            osw.close();

        } catch (Exception e) {
            // An outer failure, including one thrown by getPropertyText, is logged. Output may
            // stop mid-file, and the method returns a server error.
            log.warn("delegator Exception " + e);
            return Response.serverError().build();
        }
        return Response.ok().build();
    }

    private String getPropertyText(String notification) {
        String[] text = notification.split("@@");
        String endText = "";
        if (text.length > 1) {
            endText = text[0];
            if (endText.equalsIgnoreCase("Group_Dropdown")) {
                // replaceAll removes every occurrence of "Dropdown" from the parameter, not just a
                // trailing one.
                endText = endText + ": " + text[1].replaceAll("Dropdown", "");
            } else if (endText.equalsIgnoreCase("Project_Role")) {
                // A non-numeric parameter makes parseLong throw. That exception leaves this method
                // and ends the whole export in csv's outer catch.
                long projectRoleId = Long.parseLong(text[1]);
                if (projectRoleManager.getProjectRole(projectRoleId) != null) {
                    endText = endText + ": " + projectRoleManager.getProjectRole(projectRoleId).getName();
                } else {
                    endText = endText + ": " + text[1];
                }
            } else if (endText.equalsIgnoreCase("User_Custom_Field_Value")) {
                if (customFieldManager.getCustomFieldObject(text[1]) != null) {
                    endText = endText + ": " + customFieldManager.getCustomFieldObject(text[1]).getFieldName();
                } else {
                    endText = endText + ": " + text[1];
                }
            } else if (endText.equalsIgnoreCase("Single_User")) {
                if (toolsHelper.getUserByName(text[1]) != null) {
                    endText = endText + ": " + toolsHelper.getUserByName(text[1]).getDisplayName();
                } else {
                    endText = endText + ": " + text[1].replaceAll("Dropdown", "");
                }
            } else {
                endText = endText + ": " + text[1];
            }
        } else {
            endText = text[0];
            if (endText.equalsIgnoreCase("Remote_User")) {
                endText = "Current User";
            } else if (endText.equalsIgnoreCase("Current_Reporter")) {
                endText = "Reporter";
            }
        }
        // Runs on the finished label, so underscores inside looked-up names are turned into spaces
        // as well as those in the type.
        endText = endText.replaceAll("_", " ");
        return endText;
    }
}
