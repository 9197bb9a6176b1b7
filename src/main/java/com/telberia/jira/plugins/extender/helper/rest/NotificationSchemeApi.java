/*
 * Serves admin REST endpoints under /notificationSchemeTools that describe one notification scheme
 * or delete one. getDetails reads the scheme row through the entity delegator and groups its
 * notification entries by event type as display text from TextHelper. It adds every event type's
 * formatted name, order and translated description so a client can render a full event table.
 * delete looks the scheme up by id and removes it, and both endpoints first check administrator
 * rights and the license through ToolsHelper.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

@Path("/notificationSchemeTools")
public class NotificationSchemeApi {

    private static final Logger log = org.apache.log4j.Logger.getLogger(NotificationSchemeApi.class);

    private final NotificationSchemeManager notificationSchemeManager;
    private final EventTypeManager eventTypeManager;
    private final ToolsHelper toolsHelper;
    private final TextHelper textHelper;

    public NotificationSchemeApi(
            @JiraImport EventTypeManager eventTypeManager,
            @JiraImport NotificationSchemeManager notificationSchemeManager,
            ToolsHelper toolsHelper,
            TextHelper textHelper
    ) {
        this.toolsHelper = toolsHelper;
        this.notificationSchemeManager = notificationSchemeManager;
        this.eventTypeManager = eventTypeManager;
        this.textHelper = textHelper;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{notificationSchemeId}")
    public Response getDetails(@PathParam("notificationSchemeId") Long notificationSchemeId) throws GenericEntityException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();
        GenericValue notificationScheme = null;
        // Maps an event type id to a list of display texts, one per notification entry configured
        // for that event.
        Map<Long, List> notificationData = new HashMap<>();
        Map<Long, String> events = new HashMap<>();
        // Event ids in the iteration order of the event-type map, sent so the client can list the
        // events in that order.
        List<Long> eventOrder = new ArrayList<>();
        Map<Long, String> descriptionMap = new HashMap<>();

        try {
            List<EntityExpr> entityExprs = new ArrayList<>();
            EntityExpr entityExpr = new EntityExpr("id", EntityOperator.EQUALS, notificationSchemeId);

            entityExprs.add(entityExpr);

            // Queries NotificationScheme rows whose id equals the path value; if none come back,
            // notificationScheme stays null and the not-found branch below is taken.
            List<GenericValue> notificationSchemes = ComponentAccessor.getComponent(DelegatorInterface.class).findByAnd("NotificationScheme", entityExprs);

            List<GenericValue> notifications;
            int nsSize = notificationSchemes.size();
            for (int i = 0; i < nsSize; i++) {
                // notificationScheme keeps the last row seen, and that row is the one described in
                // the response.
                notificationScheme = notificationSchemes.get(i);

                if (notificationScheme.get("id") != null) {
                    notifications = notificationSchemeManager.getEntities(notificationScheme);
                    int nSize = notifications.size();

                    for (int j = 0; j < nSize; j++) {
                        GenericValue notification = notifications.get(j);

                        // Entries without an event type id are skipped and never appear in the
                        // grouping.
                        if (notification.get("eventTypeId") != null) {
                            long eventId = Long.parseLong(notification.get("eventTypeId").toString());
                            // Key passed to TextHelper: the entry type alone, or the type plus
                            // "@@" and the parameter when a parameter is set. Example: type T with
                            // parameter 42 gives "T@@42"; a null or empty parameter gives just
                            // "T".
                            String objectType = notification.get("type").toString() + (notification.get("parameter") == null || StringUtils.isEmpty(notification.get("parameter").toString()) ? "" : "@@" + notification.get("parameter").toString());

                            List objectSorted;

                            // Appends to the event's existing list or starts a new one, so several
                            // entries for one event stay together in entry order.
                            if (notificationData.get(eventId) != null) {
                                objectSorted = notificationData.get(eventId);
                            } else {
                                objectSorted = new ArrayList<>();
                            }

                            objectSorted.add(textHelper.getNotificationPropertyText(objectType));
                            notificationData.put(eventId, objectSorted);
                        }
                    }
                }
            }

            Map<Long, EventType> eventTypesMap = eventTypeManager.getEventTypesMap();

            for (Map.Entry<Long, EventType> entry : eventTypesMap.entrySet()) {
                EventType eventType = entry.getValue();

                eventOrder.add(eventType.getId());
                // The name is HTML-escaped before it is wrapped in bold tags because the client
                // receives markup; system events get a " (System)" suffix.
                events.put(eventType.getId(), "<b>" + StringEscapeUtils.escapeHtml(eventType.getName()) + "</b>" + (eventType.isSystemEventType() ? " (System)" : ""));
                descriptionMap.put(eventType.getId(), eventType.getTranslatedDesc(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser()));
            }
        } catch (Exception e) {
            log.error("delegator Exception " + e.getMessage(), e);
            return Response.serverError().build();
        }

        // Checked after the try, so a missing scheme gives a not-found response rather than a
        // server error.
        if (notificationScheme == null) {
            return toolsHelper.notFound("Notification", notificationSchemeId + "");
        }

        response.put("notificationSchemeId", notificationSchemeId);
        response.put("notificationSchemeName", notificationScheme.get("name").toString());
        // A null description becomes an empty string so the field is always present in the
        // response.
        response.put("notificationSchemeDescription", notificationScheme.get("description") == null ? "" : notificationScheme.get("description").toString());
        response.put("notificationEvents", notificationData);
        response.put("eventOrder", eventOrder);
        response.put("events", events);
        response.put("pluginRemoved", toolsHelper.getPluginRemovedText());
        response.put("descriptions", descriptionMap);

        return Response.ok(response).build();
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/delete")
    public Response delete(String jsonString) throws JSONException, GenericEntityException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        JSONObject jsonObject = new JSONObject(jsonString);

        Long id = jsonObject.getLong("id");

        if (log.isDebugEnabled()) {
            log.debug("id " + id);
        }

        if (id == null || notificationSchemeManager.getEntity(id) == null) {
            return toolsHelper.notFound("Notification", id + "");
        }

        notificationSchemeManager.deleteEntity(id);

        return Response.ok().build();
    }
}
