/*
 * Exposes REST endpoints under /screen that describe Jira field screens as JSON. One endpoint
 * returns a single screen with its tabs and the fields on each tab, and the other pages through
 * all screens but returns tab metadata only. Both run the ToolsHelper license check before
 * touching FieldScreenManager, and return the helper's response instead when it fails. Screen and
 * tab ids and tab positions are sent as strings, while field positions stay numeric.
 */
package com.telberia.jira.plugins.extender.screen;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.util.json.JSONException;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/screen")
public class ScreenRestApi {
    private final static Logger log = Logger.getLogger(ScreenRestApi.class);

    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    
    public ScreenRestApi(final ToolsHelper toolsHelper, final FieldService fieldService) {
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
    }
    
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/id/{screenId}")
    public Response getScreen(@PathParam("screenId") long screenId) {
        // The license check runs before the lookup, so an invalid license yields the helper's
        // response even for ids that do not exist.
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        FieldScreenManager fieldScreenManager = ComponentAccessor.getFieldScreenManager();
        FieldScreen fieldScreen = fieldScreenManager.getFieldScreen(screenId);

        // An unknown id produces the helper's not-found response, with the id passed as a string.
        if(fieldScreen == null) return toolsHelper.notFound("screen with id", screenId+"");

        Map<String, Object> fieldScreenMap = new HashMap<String, Object>();
        fieldScreenMap.put("id", fieldScreen.getId().toString());
        fieldScreenMap.put("name", fieldScreen.getName());

        ArrayList<Object> tabArray = new ArrayList<Object>();
        // Tabs appear in the order getTabs returns them, and each tab map carries its own list of
        // fields.
        for (FieldScreenTab fieldScreenTab: fieldScreen.getTabs()) {
            ArrayList<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
            Map<String, Object> fieldScreenTabMap = new HashMap<String, Object>();
            fieldScreenTabMap.put("id", fieldScreenTab.getId().toString());
            fieldScreenTabMap.put("name", fieldScreenTab.getName());
            fieldScreenTabMap.put("position", fieldScreenTab.getPosition()+"");
            List<FieldScreenLayoutItem> fieldScreenLayoutItems = fieldScreenTab.getFieldScreenLayoutItems();
            final int sizeFSLI = fieldScreenLayoutItems.size();
            for (int j = 0; j < sizeFSLI; j++) {
                Map<String, Object> field = new HashMap<String, Object>();
                final FieldScreenLayoutItem fieldScreenLayoutItem = fieldScreenLayoutItems.get(j);
                if (fieldScreenLayoutItem != null) {
                    final String fieldId = fieldScreenLayoutItem.getFieldId();
                    // A layout item is skipped when it is null, has a null or empty field id, or
                    // has no orderable field. The fields list can therefore be shorter than the
                    // tab's item count, and the reported fieldPosition values can have gaps.
                    if(fieldId != null && !fieldId.equals("") && fieldScreenLayoutItem.getOrderableField() != null) {
                        field.put("fieldId", fieldId);
                        field.put("fieldPosition", fieldScreenLayoutItem.getPosition());
                    	field.put("fieldName", fieldScreenLayoutItem.getOrderableField().getName());
                    	// A custom field reports the name of its custom field type, and every
                    	// other field gets the literal "System field".
                    	if( fieldService.isCustomField(fieldId) ) {
                            CustomField customField = (CustomField) fieldService.getFieldById(fieldId);
                            field.put("fieldType", customField.getCustomFieldType().getName());
                    	} else {
                            field.put("fieldType", "System field");
                    	}
                        fields.add(field);
                    }
                }
            }
            fieldScreenTabMap.put("fields", fields);
            tabArray.add(fieldScreenTabMap);
        }

        fieldScreenMap.put("tabs", tabArray);

        return Response.ok(fieldScreenMap).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/all")
    public Response all(@QueryParam("startAt") int startAt, @QueryParam("maxResults") int maxResults) throws JSONException {
        log.debug("ScreenRestApi - all");
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        FieldScreenManager fieldScreenManager = ComponentAccessor.getFieldScreenManager();
        
        ArrayList<Object> screenArray = new ArrayList<Object>();
        
        // total counts every screen regardless of paging, so a client can work out how many pages
        // exist.
        int total = 0;
        if (fieldScreenManager.getFieldScreens()!=null) {
            total = fieldScreenManager.getFieldScreens().size();
        }
        
        int iterator = 0;

        // A missing int query parameter arrives as 0 in JAX-RS, so an absent or zero maxResults
        // becomes a page of 1000. Negative values are not replaced and select no screens.
        if (maxResults == 0) {
            maxResults = 1000;
        }

        // iterator is the zero-based index of each screen. A screen is included when its index
        // lies in [startAt, startAt + maxResults), so startAt=2 and maxResults=3 selects indexes
        // 2, 3 and 4. The loop still walks every screen after the page is full.
        for (FieldScreen fieldScreen: fieldScreenManager.getFieldScreens()) {

            if (startAt <= iterator && iterator < (startAt + maxResults)) {

                Map<String, Object> fieldScreenMap = new HashMap<String, Object>();
                fieldScreenMap.put("id", fieldScreen.getId().toString());
                fieldScreenMap.put("name", fieldScreen.getName());

                ArrayList<Object> tabArray = new ArrayList<Object>();
                // Only tab id, name and position are listed here, unlike getScreen, which also
                // lists each tab's fields.
                for (FieldScreenTab fieldScreenTab: fieldScreen.getTabs()) {
                    Map<String, String> fieldScreenTabMap = new HashMap<String, String>();
                    fieldScreenTabMap.put("id", fieldScreenTab.getId().toString());
                    fieldScreenTabMap.put("name", fieldScreenTab.getName());
                    fieldScreenTabMap.put("position", fieldScreenTab.getPosition()+"");
                    tabArray.add(fieldScreenTabMap);
                }

                fieldScreenMap.put("tabs", tabArray);
                screenArray.add(fieldScreenMap);
            }
            iterator++;
        }

        final Map<String,Object> response = new HashMap<String, Object>();
        response.put("screens", screenArray);
        response.put("total", total);
        response.put("startAt", startAt);
        // The response echoes the effective maxResults, which is 1000 when the default was
        // applied.
        response.put("maxResults", maxResults);

        return Response.ok(response).build();
    }

}
