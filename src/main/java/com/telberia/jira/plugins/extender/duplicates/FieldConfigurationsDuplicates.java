/*
 * Exposes administrator-only REST endpoints that find field configurations with identical or
 * partly matching settings, and that compare two of them field by field. A POST to update scans
 * every editable field layout. It reduces each layout to four strings: the hidden, required,
 * description and renderer values, joined in field-id order. These strings are stored in a shared
 * cache together with the caller's time stamp. From them a list of duplicate and similar layouts
 * is derived and cached as well, and the get and getOne endpoints read that cached data. A static
 * read-write lock brackets each cache read and write.
 */
package com.telberia.jira.plugins.extender.duplicates;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.HackyRendererType;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Every endpoint first checks administrator rights and then the license, and returns the helper's
 * error response if either check fails.
 */
@Path("/fieldConfigurations/duplicates")
public class FieldConfigurationsDuplicates {

    private static final Logger log = Logger.getLogger(FieldConfigurationsDuplicates.class);
    private final FieldLayoutManager fieldLayoutManager;
    private final ToolsHelper toolsHelper;
    private final RendererManager rendererManager;
    /**
     * Holds six keys: the four per-layout string maps, callDate (the time passed to the last scan)
     * and responseCache (the last derived duplicate list). responseCache is written at a different
     * moment from the other five, so it can expire at a different time.
     */
    private final Cache<String, Object> cache;
    /**
     * Static, so all instances in this JVM share it. Because generateCache writes its five entries
     * under the write lock, the map reads taken under one read lock all come from the same scan.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    public FieldConfigurationsDuplicates(
            @JiraImport FieldLayoutManager fieldLayoutManager,
            @JiraImport CacheManager cacheManager,
            ToolsHelper toolsHelper) {
        this.fieldLayoutManager = fieldLayoutManager;
        this.toolsHelper = toolsHelper;
        // Looked up through ComponentAccessor rather than injected; it is used only for renderer
        // keys that HackyRendererType does not recognise.
        this.rendererManager = ComponentAccessor.getComponent(RendererManager.class);
        // The cache is remote and replicated synchronously by copy, and each entry expires the
        // configured number of hours after it is written, with at most 10000 entries.
        this.cache = cacheManager.getCache("com.telberia.jira.plugins.extender.duplicates.fcd", null,
                new CacheSettingsBuilder()
                        .replicateViaCopy()
                        .replicateSynchronously()
                        .flushable()
                        .remote()
                        .expireAfterWrite(toolsHelper.getDuplicatesCacheTime(), TimeUnit.HOURS)
                        .maxEntries(10000)
                        .build());
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/test/{type}")
    public Response debug(@PathParam("type") String type, @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<Long, String> fieldsRequired;
        Map<Long, String> fieldsHidden;
        Map<Long, String> fieldsDescription;
        Map<Long, String> fieldsRenderer;
        Long callDate;
        Map<String, Object> responseCache;
        // All six entries are read under a single read lock so that a concurrent generateCache
        // write cannot interleave with these reads.
        lock.readLock().lock();
        try {
            fieldsRequired = (Map) cache.get("fieldsRequired");
            fieldsHidden = (Map) cache.get("fieldsHidden");
            fieldsDescription = (Map) cache.get("fieldsDescription");
            fieldsRenderer = (Map) cache.get("fieldsRenderer");
            callDate = (Long) cache.get("callDate");
            responseCache = (Map) cache.get("responseCache");
        } finally {
            lock.readLock().unlock();
        }
        if (type.equals("fieldsRequired")) {
            return Response.ok(fieldsRequired).build();
        } else if (type.equals("fieldsHidden")) {
            return Response.ok(fieldsHidden).build();
        } else if (type.equals("fieldsDescription")) {
            return Response.ok(fieldsDescription).build();
        } else if (type.equals("fieldsRenderer")) {
            return Response.ok(fieldsRenderer).build();
        } else if (type.equals("callDate")) {
            return Response.ok(callDate).build();
        } else {
            return Response.ok(responseCache).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/compare/{objectOne}/{objectTwo}")
    public Response compareObject(@PathParam("objectOne") Long objectOne,
                                  @PathParam("objectTwo") Long objectTwo,
                                  @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // The private overload reads both layouts directly from FieldLayoutManager, not from the
        // cache, so this works even before any update call.
        return Response.ok(compareObject(objectOne, objectTwo)).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/update")
    public Response updateScreensDuplicates(@QueryParam("time") Long time,
                                            @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // Without a time there is nothing to compare with the cached callDate, so the request is
        // rejected with 400.
        if (time == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // The layouts are rescanned only when nothing is cached or the cached stamp is older than
        // time. For example, with callDate 100 cached, time 150 triggers a rescan, while time 90
        // reuses the stored maps.
        Long callDate = getCallDateFromCache();
        if (callDate == null || callDate < time) {
            generateCache(time);
        }

        // The duplicate list is recomputed from the maps on every update call, which also
        // refreshes responseCache.
        return Response.ok(getFromCache()).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/get")
    public Response getAllDuplicates(@QueryParam("time") Long time,
                                     @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // A missing callDate means update has never run or the entry has expired, so an empty 200
        // is returned instead of scanning.
        if (getCallDateFromCache() == null) {
            return Response.ok().build();
        }
        // If the derived list is missing or empty but the maps exist, it is rebuilt from the maps
        // and cached again.
        if (getResponseFromCache() == null || getResponseFromCache().isEmpty()) {
            return Response.ok(getFromCache()).build();
        }
        return Response.ok(getResponseFromCache()).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/getOne")
    public Response getObjectOnlyOneDuplicates(@QueryParam("id") Long id,
                                               @QueryParam("time") Long time,
                                               @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // Needs both an existing scan and an id; otherwise the response is an empty 200.
        if (getCallDateFromCache() == null || id == null) {
            return Response.ok().build();
        }
        return Response.ok(getFromCache(id)).build();
    }

    /**
     * Builds a table of the settings that differ between two layouts. The header row holds two
     * labels plus both layout names, and each row is field name, setting, first value, second
     * value. Only fields of the first layout are visited, and each is looked up by field id in the
     * second layout's map.
     */
    private Object compareObject(Long objectOne, Long objectTwo) {
        EditableFieldLayout oryginalEditableFieldLayout = fieldLayoutManager.getEditableFieldLayout(objectOne);
        EditableFieldLayout secondEditableFieldLayout = fieldLayoutManager.getEditableFieldLayout(objectTwo);

        Map<String, Object> response = new HashMap<>();
        List<String> tableHeaderList = new ArrayList<>();
        tableHeaderList.add("Field");
        tableHeaderList.add("Differences");
        tableHeaderList.add(oryginalEditableFieldLayout.getName());
        tableHeaderList.add(secondEditableFieldLayout.getName());
        response.put("tableHeaders", tableHeaderList);


        //1 - hidden
        //2 - required
        //3 - description
        //4 - renderer type
        ArrayList<ArrayList<String>> rowsArrays = new ArrayList<>();
        // Each field becomes [name, hidden, required, description, renderer] as strings keyed by
        // field id. Booleans become "true" or "false", and a null description or renderer becomes
        // "null" through string concatenation.
        List<FieldLayoutItem> oryginalFieldLayoutItems = oryginalEditableFieldLayout.getFieldLayoutItems();
        Map<String, List<String>> oryginalFieldLayoutMap = new HashMap<>();
        for (int i = 0; i < oryginalFieldLayoutItems.size(); i++) {
            List<String> fieldLayoutList = new ArrayList<>();
            FieldLayoutItem fieldLayoutItem = oryginalFieldLayoutItems.get(i);
            fieldLayoutList.add(fieldLayoutItem.getOrderableField().getName());
            fieldLayoutList.add(fieldLayoutItem.isHidden() + "");
            fieldLayoutList.add(fieldLayoutItem.isRequired() + "");
            fieldLayoutList.add(fieldLayoutItem.getFieldDescription() + "");
            fieldLayoutList.add(fieldLayoutItem.getRendererType() + "");
            oryginalFieldLayoutMap.put(fieldLayoutItem.getOrderableField().getId(), fieldLayoutList);
        }
        // The second layout is flattened the same way, so the same indices can be compared.
        List<FieldLayoutItem> secondFieldLayoutItems = secondEditableFieldLayout.getFieldLayoutItems();
        Map<String, List<String>> secondFieldLayoutMap = new HashMap<>();
        for (int i = 0; i < secondFieldLayoutItems.size(); i++) {
            List<String> fieldLayoutList = new ArrayList<>();
            FieldLayoutItem fieldLayoutItem = secondFieldLayoutItems.get(i);
            fieldLayoutList.add(fieldLayoutItem.getOrderableField().getName());
            fieldLayoutList.add(fieldLayoutItem.isHidden() + "");
            fieldLayoutList.add(fieldLayoutItem.isRequired() + "");
            fieldLayoutList.add(fieldLayoutItem.getFieldDescription() + "");
            fieldLayoutList.add(fieldLayoutItem.getRendererType() + "");
            secondFieldLayoutMap.put(fieldLayoutItem.getOrderableField().getId(), fieldLayoutList);
        }

        for (Map.Entry<String, List<String>> entrySec : oryginalFieldLayoutMap.entrySet()) {
            String id = entrySec.getKey();
            List<String> values = entrySec.getValue();
            // Hidden and required are boolean, so when they differ the first layout's value
            // decides both columns. For example, hidden true in the first layout and false in the
            // second yields [name, Hidden, check, error].
            if (!values.get(1).equals(secondFieldLayoutMap.get(id).get(1))) {
                ArrayList<String> rowsArray = new ArrayList<>();
                rowsArray.add(values.get(0));
                rowsArray.add("Hidden");
                rowsArray.add(values.get(1).equals("true") ? "check" : "error");
                rowsArray.add(!values.get(1).equals("true") ? "check" : "error");
                rowsArrays.add(rowsArray);
            }
            if (!values.get(2).equals(secondFieldLayoutMap.get(id).get(2))) {
                ArrayList<String> rowsArray = new ArrayList<>();
                rowsArray.add(values.get(0));
                rowsArray.add("Required");
                rowsArray.add(values.get(2).equals("true") ? "check" : "error");
                rowsArray.add(!values.get(2).equals("true") ? "check" : "error");
                rowsArrays.add(rowsArray);
            }
            // Descriptions are shown as the raw strings, including "null" when a field has none.
            if (!values.get(3).equals(secondFieldLayoutMap.get(id).get(3))) {
                ArrayList<String> rowsArray = new ArrayList<>();
                rowsArray.add(values.get(0));
                rowsArray.add("Description");
                rowsArray.add(values.get(3));
                rowsArray.add(secondFieldLayoutMap.get(id).get(3));
                rowsArrays.add(rowsArray);
            }
            // Renderer keys on both sides are turned into display names before they are placed in
            // the row.
            if (!values.get(4).equals(secondFieldLayoutMap.get(id).get(4))) {
                ArrayList<String> rowsArray = new ArrayList<>();
                rowsArray.add(values.get(0));
                rowsArray.add("Renderer");
                rowsArray.add(getRendererDisplayName(values.get(4)));
                rowsArray.add(getRendererDisplayName(secondFieldLayoutMap.get(id).get(4)));
                rowsArrays.add(rowsArray);
            }
        }

        // Rows follow the HashMap iteration order of field ids, so they are not sorted, and a
        // field with several differences gets one row per differing setting.
        response.put("tableRows", rowsArrays);
        return response;

    }

    /**
     * Turns a renderer key into a label. Keys known to HackyRendererType are translated through
     * the i18n helper, other keys use the name of the RendererManager's descriptor, and a null or
     * empty key gives an empty string.
     */
    private String getRendererDisplayName(String rendererType) {
        if (rendererType == null || rendererType.equals("")) {
            return "";
        }
        HackyRendererType hackyRendererType = HackyRendererType.fromKey(rendererType);
        if (hackyRendererType != null) {
            return toolsHelper.getI18nHelper().getText(hackyRendererType.getDisplayNameI18nKey());
        } else {
            return rendererManager.getRendererForType(rendererType).getDescriptor().getName();
        }
    }


    /**
     * Classifies every other layout against one layout. A clone matches all four strings; a
     * similar layout matches the required or the hidden string without matching all four. Each
     * other layout lands in at most one list. A list key is added only when that list is
     * non-empty, so callers must treat missing clones or similars as empty.
     */
    private Map<String, Object> getFromCache(long checkedConfigurationId) {
        Map<String, Object> response = new HashMap<>();
        Map<Long, String> fieldsRequired;
        Map<Long, String> fieldsHidden;
        Map<Long, String> fieldsDescription;
        Map<Long, String> fieldsRenderer;

        lock.readLock().lock();
        try {
            fieldsRequired = (Map) cache.get("fieldsRequired");
            fieldsHidden = (Map) cache.get("fieldsHidden");
            fieldsDescription = (Map) cache.get("fieldsDescription");
            fieldsRenderer = (Map) cache.get("fieldsRenderer");
        } finally {
            lock.readLock().unlock();
        }

        // Example: if layout 11 has the same required string as this one but a different renderer
        // string, it is listed as similar, while layout 12 matching all four strings is listed as
        // a clone.
        long key = checkedConfigurationId;
        String value = fieldsRequired.get(checkedConfigurationId);

        ArrayList<Object> similarList = new ArrayList<>();
        ArrayList<Object> clonesList = new ArrayList<>();
        for (Map.Entry<Long, String> entrySec : fieldsRequired.entrySet()) {
            long keySec = entrySec.getKey();
            String valueSec = entrySec.getValue();
            boolean hasDuplicates = false;
            boolean hasSimilars = false;
            // The layout itself is skipped, so it never counts as its own clone.
            if (key == keySec) {
                continue;
            } else {
                if (value.equals(valueSec)
                        && fieldsRenderer.get(key).equals(fieldsRenderer.get(keySec))
                        && fieldsHidden.get(key).equals(fieldsHidden.get(keySec))
                        && fieldsDescription.get(key).equals(fieldsDescription.get(keySec))) {
                    hasDuplicates = true;
                } else {
                    if (value.equals(valueSec)
                            || fieldsHidden.get(key).equals(fieldsHidden.get(keySec))) {
                        hasSimilars = true;
                    }
                }
            }

            if (!hasDuplicates && !hasSimilars) {
                continue;
            }

            Map<String, Object> configData = new HashMap<>();
            // Names are read live from FieldLayoutManager rather than from the cache, so a renamed
            // layout shows its current name.
            configData.put("name", fieldLayoutManager.getEditableFieldLayout(keySec).getName());
            configData.put("id", keySec);
            if (hasDuplicates) {
                clonesList.add(configData);
            } else {
                similarList.add(configData);
            }
        }

        if (!clonesList.isEmpty()) {
            response.put("clones", clonesList);
        }
        if (!similarList.isEmpty()) {
            response.put("similars", similarList);
        }
        response.put("id", checkedConfigurationId);
        response.put("name", fieldLayoutManager.getEditableFieldLayout(checkedConfigurationId).getName());
        return response;
    }

    /**
     * For each layout, compares against every other layout and sets two flags. The duplicate flag
     * is set when some other layout matches all four strings. The similar flag is set when some
     * other layout matches the required or the hidden string without matching all four. One layout
     * can carry both flags through different partners, and layouts with neither flag are left out.
     * The work is quadratic in the number of layouts, and the result is stored as responseCache.
     */
    private Map<String, Object> getFromCache() {
        Map<String, Object> response = new HashMap<>();
        ArrayList<Object> responseObject = new ArrayList<>();
        Map<Long, String> fieldsRequired;
        Map<Long, String> fieldsHidden;
        Map<Long, String> fieldsDescription;
        Map<Long, String> fieldsRenderer;
        lock.readLock().lock();
        try {
            fieldsRequired = (Map) cache.get("fieldsRequired");
            fieldsHidden = (Map) cache.get("fieldsHidden");
            fieldsDescription = (Map) cache.get("fieldsDescription");
            fieldsRenderer = (Map) cache.get("fieldsRenderer");
        } finally {
            lock.readLock().unlock();
        }

        // A null map means no scan is cached, which yields an empty objects list that is still
        // written to responseCache.
        if (fieldsRequired != null) {
            for (Map.Entry<Long, String> entry : fieldsRequired.entrySet()) {
                HashMap<String, Object> fieldsConfigurationResponse = new HashMap<>();
                long key = entry.getKey();
                String value = entry.getValue();
                boolean hasDuplicates = false;
                boolean hasSimilars = false;
                for (Map.Entry<Long, String> entrySec : fieldsRequired.entrySet()) {
                    long keySec = entrySec.getKey();
                    String valueSec = entrySec.getValue();
                    if (key == keySec) {
                        continue;
                    } else {
                        if (value.equals(valueSec)
                                && fieldsRenderer.get(key).equals(fieldsRenderer.get(keySec))
                                && fieldsHidden.get(key).equals(fieldsHidden.get(keySec))
                                && fieldsDescription.get(key).equals(fieldsDescription.get(keySec))) {
                            hasDuplicates = true;
                            // Once both flags are set, no later comparison can change this entry,
                            // so the inner loop breaks below. This continue skips that check,
                            // which then runs at the end of the next iteration that is not a
                            // duplicate match.
                            continue;
                        } else {
                            if (value.equals(valueSec)
                                    || fieldsHidden.get(key).equals(fieldsHidden.get(keySec))) {
                                hasSimilars = true;
                            }
                        }
                    }
                    if (hasDuplicates && hasSimilars) {
                        break;
                    }
                }
                if (hasDuplicates || hasSimilars) {
                    fieldsConfigurationResponse.put("id", key);
                    fieldsConfigurationResponse.put("duplicate", hasDuplicates);
                    fieldsConfigurationResponse.put("similar", hasSimilars);
                    fieldsConfigurationResponse.put("name", fieldLayoutManager.getEditableFieldLayout(key).getName());
                    responseObject.add(fieldsConfigurationResponse);
                }
            }
        }

        response.put("objects", responseObject);
        // The write lock keeps this put from overlapping with readers that hold the read lock.
        lock.writeLock().lock();
        try {
            cache.put("responseCache", response);
        } finally {
            lock.writeLock().unlock();
        }
        return response;
    }

    /**
     * Scans every editable field layout and collapses each one into four fingerprint strings.
     * Fields are first put in a TreeMap keyed by field id, so each string joins values in
     * ascending id order. Layouts with equal settings for the same fields therefore produce equal
     * strings whatever order getFieldLayoutItems returns. Example: assignee hidden false and
     * summary hidden true give the hidden string "falsetrue".
     */
    private void generateCache(long callDate) {
        Map<Long, String> fieldsRequired = new HashMap<>();
        Map<Long, String> fieldsHidden = new HashMap<>();
        Map<Long, String> fieldsDescription = new HashMap<>();
        Map<Long, String> fieldsRenderer = new HashMap<>();

        for (EditableFieldLayout editableFieldLayout : fieldLayoutManager.getEditableFieldLayouts()) {
            Map<String, List<String>> oryginalFieldLayoutItems = new TreeMap<>();
            long fieldLayoutId = editableFieldLayout.getId();
            StringBuilder fieldsRequiredSB = new StringBuilder();
            StringBuilder fieldsHiddenSB = new StringBuilder();
            StringBuilder fieldsDescriptionSB = new StringBuilder();
            StringBuilder fieldsRendererSB = new StringBuilder();
            for (FieldLayoutItem fieldLayoutItem : editableFieldLayout.getFieldLayoutItems()) {
                // Unlike compareObject, there is no name at index 0, so here hidden is index 0 and
                // renderer is index 3.
                List<String> fieldLayoutList = new ArrayList<>();
                fieldLayoutList.add(fieldLayoutItem.isHidden() + "");
                fieldLayoutList.add(fieldLayoutItem.isRequired() + "");
                fieldLayoutList.add(fieldLayoutItem.getFieldDescription() + "");
                fieldLayoutList.add(fieldLayoutItem.getRendererType() + "");
                oryginalFieldLayoutItems.put(fieldLayoutItem.getOrderableField().getId(), fieldLayoutList);

            }
            for (Map.Entry<String, List<String>> entry : oryginalFieldLayoutItems.entrySet()) {
                List<String> fieldLayoutData = entry.getValue();
                fieldsHiddenSB.append(fieldLayoutData.get(0));
                fieldsRequiredSB.append(fieldLayoutData.get(1));
                fieldsDescriptionSB.append(fieldLayoutData.get(2));
                fieldsRendererSB.append(fieldLayoutData.get(3));
            }
            fieldsRequired.put(fieldLayoutId, fieldsRequiredSB.toString());
            fieldsHidden.put(fieldLayoutId, fieldsHiddenSB.toString());
            fieldsDescription.put(fieldLayoutId, fieldsDescriptionSB.toString());
            fieldsRenderer.put(fieldLayoutId, fieldsRendererSB.toString());
        }
        // The five entries are written under one write lock, so a reader holding the read lock
        // sees the whole old set or the whole new set. callDate is stored with them as the stamp
        // that update compares against.
        lock.writeLock().lock();
        try {
            cache.put("fieldsRequired", fieldsRequired);
            cache.put("fieldsHidden", fieldsHidden);
            cache.put("fieldsDescription", fieldsDescription);
            cache.put("fieldsRenderer", fieldsRenderer);
            cache.put("callDate", callDate);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Null when update has never run or the entry has expired; get and getOne treat this as "no
     * scan exists".
     */
    private Long getCallDateFromCache() {
        lock.readLock().lock();
        try {
            return (Long) cache.get("callDate");
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the duplicate list last stored by the parameterless getFromCache, or null if it is
     * missing.
     */
    private Map<String, Object> getResponseFromCache() {
        lock.readLock().lock();
        try {
            return (Map) cache.get("responseCache");
        } finally {
            lock.readLock().unlock();
        }
    }

}
