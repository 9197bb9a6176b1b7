/*
 * Serves notification schemes as a semicolon-delimited CSV download for Jira administrators,
 * either one scheme by id or every scheme. Both endpoints check administrator rights and the
 * license, load NotificationScheme rows through the entity delegator and hand them to
 * generateFile. generateFile groups each scheme's notification entities by event type id. It then
 * writes a header of scheme columns plus one column per event type name, followed by one row per
 * scheme whose event cells list the translated recipient texts. The file is written straight to
 * the servlet output stream, and the returned Response only carries the status.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.DefaultEventTypeManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.common.collect.ImmutableMap;
import com.telberia.jira.plugins.extender.helper.TextHelper;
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
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Rest resources to work with notification schemes export
 */
@Path("/notificationSchemeExport")
public class NotificationSchemeExportApi {

    private final static Logger log = Logger.getLogger(NotificationSchemeExportApi.class);

    private final NotificationSchemeManager notificationSchemeManager;

    private final ToolsHelper toolsHelper;

    private final TextHelper textHelper;

    /**
     * Constructor to create access for jira manager and helpers
     *
     * @param notificationSchemeManager {@link NotificationSchemeManager}
     * @param toolsHelper               {@link ToolsHelper}
     * @param textHelper                {@link TextHelper}
     */
    public NotificationSchemeExportApi(@JiraImport NotificationSchemeManager notificationSchemeManager, ToolsHelper toolsHelper,
                                       TextHelper textHelper) {
        this.notificationSchemeManager = notificationSchemeManager;
        this.toolsHelper = toolsHelper;
        this.textHelper = textHelper;
    }

    /**
     * Return a csv file with data to export by single id
     *
     * @param notificationSchemeId id of notification scheme to export
     * @param response             {@link HttpServletResponse}
     * @return 200 with csv file
     * @throws GenericEntityException if there are an exception when processing entity data
     */
    @GET
    @Produces({"application/json", "text/csv"})
    @Path("/csv/{notificationSchemeId}")
    public Response csvElement(@PathParam("notificationSchemeId") Long notificationSchemeId,
                               @Context HttpServletResponse response) throws GenericEntityException {
        // The administrator check runs before the license check, so a non-administrator gets the
        // permission response even when the license is invalid.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        final DelegatorInterface delegatorInterface = ComponentAccessor.getComponent(DelegatorInterface.class);
        // Matching on the id column yields at most the one scheme row with this id; it stays a
        // list so both endpoints can share generateFile.
        List<GenericValue> notificationSchemes = delegatorInterface.findByAnd("NotificationScheme",
                ImmutableMap.of("id", notificationSchemeId));
        // An unknown id gives the not-found response and no file is written.
        if (notificationSchemes.isEmpty()) {
            return toolsHelper.notFound("Notification", notificationSchemeId + "");
        }
        return generateFile(response, "one", notificationSchemeId, notificationSchemes);
    }

    /**
     * Return a csv file to export all notification scheme data including events
     *
     * @param response {@link HttpServletResponse}
     * @return 200 with csv file
     * @throws GenericEntityException if there are an exception when processing entity data
     */
    @GET
    @Produces({"application/json", "text/csv"})
    @Path("/csv")
    public Response csv(@Context HttpServletResponse response) throws GenericEntityException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        List<EntityExpr> entityExprs = new ArrayList<EntityExpr>();
        final DelegatorInterface delegatorInterface = ComponentAccessor.getComponent(DelegatorInterface.class);
        // An empty condition list puts no restriction on the query, so every notification scheme
        // row is exported.
        List<GenericValue> notificationSchemes = delegatorInterface.findByAnd("NotificationScheme", entityExprs);
        // With type "all" the elementId argument does not appear in the file name.
        return generateFile(response, "all", -1L, notificationSchemes);
    }

    /**
     * Function which generates CSV file from given data
     * @param response servlet response the file is written to
     * @param type one for single export and all for all schemes
     * @param elementId single element id
     * @param notificationSchemes notification schemes entity value rows
     * @return 200 ok
     */
    private Response generateFile(HttpServletResponse response, String type, Long elementId, List<GenericValue> notificationSchemes) {
        try {
            // With type "one" and id 10000 the name is notificationScheme_10000_<millis>.csv; any
            // other type gives notificationSchemes_<millis>.csv. The current time in milliseconds
            // keeps repeated downloads apart.
            response.setHeader("Content-Disposition", "attachment; filename=" +"notificationScheme"+
                    (type.equals("one") ? "_" + elementId + "_" : "s_") + System.currentTimeMillis() + ".csv");

            response.setContentType("text/csv");
            // Output goes straight to the response stream in UTF-8; nothing is put in the Response
            // entity.
            OutputStreamWriter osw = new OutputStreamWriter((response.getOutputStream()), StandardCharsets.UTF_8);
            // Fields are split by semicolons and records end with a bare newline; the builder
            // starts from the default format, which quotes cells containing line breaks, so
            // multi-line event cells stay one field.
            CSVFormat csvFileFormat = CSVFormat.Builder.create()
                    .setDelimiter(";")
                    .setRecordSeparator("\n")
                    .build();
            CSVPrinter csvFilePrinter = new CSVPrinter(osw, csvFileFormat);

            // The header starts with the three scheme columns; event type names are appended after
            // the entity data has been read.
            List<String> row = new ArrayList<String>();
            row.add("notificationSchemeId");
            row.add("notificationSchemeName");
            row.add("notificationSchemeDescription");

            // scheme id to {event id : sorted notification types}
            Map<Long, Map<Long, SortedSet>> schemesDataObjects = new HashMap<Long, Map<Long, SortedSet>>();
            // Name and description are kept per scheme id so the output loop can fetch them with
            // the same key as the event map.
            Map<Long, String> schemesNames = new HashMap<Long, String>();
            Map<Long, String> schemesDescriptions = new HashMap<Long, String>();

            DefaultEventTypeManager defaultEventTypeManager = ComponentAccessor.getComponent(DefaultEventTypeManager.class);
            // The event type collection is read once and iterated for the header and again for
            // each row, so every row's cells line up with the header columns.
            Collection<EventType> events = defaultEventTypeManager.getEventTypes();
            // A failure inside this block is logged and the request ends with a server error, so no
            // file is written from partial data.
            try {
                int nsSize = notificationSchemes.size();
                for (int i = 0; i < nsSize; i++) {
                    GenericValue notificationScheme = notificationSchemes.get(i);
                    // Rows without an id are skipped and get no CSV row.
                    if (notificationScheme.get("id")!=null) {
                        long notificationSchemeId = Long.parseLong(notificationScheme.get("id").toString());
                        schemesNames.put(notificationSchemeId,notificationScheme.get("name").toString());
                        // A null description is stored as an empty string so that cell is never
                        // null.
                        schemesDescriptions.put(
                                notificationSchemeId,
                                notificationScheme.get("description")==null ? "" : notificationScheme.get("description").toString()
                        );
                        List<GenericValue> notifications = notificationSchemeManager.getEntities(notificationScheme);

                        int nSize = notifications.size();

                        Map<Long, SortedSet> notificationData = new HashMap<Long, SortedSet>();
                        for (int j = 0; j < nSize; j++) {
                            GenericValue notification = notifications.get(j);

                            // Notification entities without an event type id are ignored and never
                            // reach a cell.
                            if (notification.get("eventTypeId")!=null) {
                                long eventId = Long.parseLong(notification.get("eventTypeId").toString());
                                // The recipient key is the type alone, or type@@parameter when the
                                // parameter is non-empty; type A with parameter 7 becomes A@@7,
                                // while type B with an empty parameter stays B.
                                String objectType = notification.get("type").toString() +
                                        (
                                                notification.get("parameter")!=null && StringUtils.isNotEmpty(notification.get("parameter").toString())
                                                        ? "@@"+ notification.get("parameter").toString()
                                                        : ""
                                        );
                                SortedSet objectSorted;
                                // The set for this event is fetched or created, and the put below
                                // registers a new one; the TreeSet drops duplicate keys and keeps
                                // them in string order.
                                if (notificationData.get(eventId)!=null) {
                                    objectSorted = notificationData.get(eventId);
                                }
                                else {
                                    objectSorted = new TreeSet();
                                }
                                objectSorted.add(objectType);
                                notificationData.put(eventId, objectSorted);
                            }
                        }
                        // A scheme with no qualifying entities still gets an empty map, and so a
                        // row with empty event cells.
                        schemesDataObjects.put(notificationSchemeId, notificationData);
                    }
                }
            }
            catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug(ExceptionUtils.getStackTrace(ex));
                }
                // The failure is logged and no file is produced from what was collected.
                log.warn("Delegator Exception " + ex);
                return Response.serverError().build();
            }

            // Event type names become the remaining header columns in the order the collection
            // returns them.
            for (EventType eventType : events) {
                row.add(eventType.getName());
            }

            csvFilePrinter.printRecord(row);

            // Rows follow HashMap iteration over scheme ids, so they are not guaranteed to appear
            // in id order.
            for (Map.Entry<Long, Map<Long, SortedSet>> entry : schemesDataObjects.entrySet()) {
                long schemeId = entry.getKey();
                row = new ArrayList<String>();
                row.add(schemeId + "");
                row.add(schemesNames.get(schemeId));
                row.add(schemesDescriptions.get(schemeId));

                Map<Long, SortedSet> value = new TreeMap(entry.getValue());

                for (EventType eventType : events) {
                    Long notificationId = eventType.getId();
                    // An event with no entries in this scheme yields an empty set and so an empty
                    // cell.
                    SortedSet persons = value.get(notificationId) != null ?
                            value.get(notificationId) : new TreeSet();
                    StringBuilder rowString = new StringBuilder();
                    Iterator iterator = persons.iterator();
                    int counter = 0;
                    // Each key is translated and the results are joined by newlines inside one
                    // cell in the set's sort order; keys A@@7 and B give the text for A@@7, a
                    // newline, then the text for B.
                    while (iterator.hasNext()) {
                        String person = (String) iterator.next();
                        if (counter > 0) {
                            rowString.append("\n");
                        }
                        rowString.append(textHelper.getNotificationPropertyText(person));
                        counter++;
                    }
                    row.add(rowString.toString());
                }
                csvFilePrinter.printRecord(row);
            }
            // Flushing before closing pushes buffered characters to the response; closing the
            // writer also closes the servlet output stream.
            osw.flush();
            osw.close();
        }
        catch (Exception ex) {
            // Exceptions are logged and answered with a server error, so the status shows that the
            // file is not complete.
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
            log.warn("Delegator Exception " + ex);
            return Response.serverError().build();
        }

        return Response.ok().build();
    }
}
