/*
 * A JAX-RS resource that lets Jira administrators read, set, delete, copy and paste the
 * meta-attributes ("properties") of a workflow transition, and keep reusable property sets in a
 * shared library. Every endpoint checks administrator rights first and license validity second,
 * and returns the helper's error response when either check fails. Most of the editing endpoints
 * pass an action name to the private action method. That method parses the JSON body, resolves the
 * workflow and transition, changes the transition's meta-attribute map for the chosen action and
 * saves the workflow. The FUNCTION constant is passed with every clipboard and library call, so
 * these helpers handle property data here and not other function kinds.
 */
package com.telberia.jira.plugins.extender.workflows.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.telberia.jira.plugins.extender.workflows.model.library.FunctionLibrary;
import com.telberia.jira.plugins.extender.workflows.model.library.FunctionLibraryContainer;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/workflowTools/properties")
public class PropertiesUtil {

    private static final Logger log = Logger.getLogger(PropertiesUtil.class);
    /**
     * Passed as the function-type argument to the clipboard, library-filter, library-save and
     * rank-increment helper calls, so all of them work on property entries.
     */
    private static final String FUNCTION = "properties";

    private final WorkflowFunctionHelper workflowFunctionHelper;
    private final ToolsHelper toolsHelper;

    /**
     * Both helpers come in through the constructor and are the only state; each request builds its
     * own response map, so requests share nothing else through this class.
     */
    public PropertiesUtil(WorkflowFunctionHelper workflowFunctionHelper, ToolsHelper toolsHelper) {
        this.workflowFunctionHelper = workflowFunctionHelper;
        this.toolsHelper = toolsHelper;
    }

    @POST
    @Path("/library/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response copyFromLibraryPosition(@PathParam("id") int id) {
        // Administrator is checked before license, so a non-administrator always gets the
        // permission error, even when the license is also invalid; every endpoint repeats this
        // order.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        String storage = workflowFunctionHelper.trySaveWorkflowFunctionFromLibraryAndReturn(true, id, FUNCTION);

        Map<String, Object> response = new HashMap<>();
        response.put("storage", storage);

        return Response.ok(response).status(Response.Status.CREATED).build();
    }

    @DELETE
    @Path("/library/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteFromLibraryPosition(@PathParam("id") int id) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // Load, modify, write back: the container is read, entry id is removed from its property
        // libraries, and the whole container is saved again so the removal is stored.
        FunctionLibraryContainer functionLibraryContainer = toolsHelper.getSavedLibraries();
        functionLibraryContainer.removePropertyLibrary(id);
        toolsHelper.saveFunctionLibraryContainer(functionLibraryContainer);

        return Response.ok().build();
    }

    @POST
    @Path("/search/library")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLibrarySearch(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // The body must be a JSON object with a "searchString" field; a missing field throws
        // JSONException from the method before any work is done.
        JSONObject jsonObject = new JSONObject(jsonString);
        String searchString = jsonObject.getString("searchString");

        Map<String, Object> response = new HashMap<>();
        List<Map<String, Object>> libraryHtml = new ArrayList<>();
        // Only entries of the "properties" function kind are returned, filtered by the search
        // text; the result order is the helper's order.
        List<FunctionLibrary> libraries = workflowFunctionHelper.getFilteredLibraries(FUNCTION, "", searchString);


        for (FunctionLibrary functionLibrary : libraries) {
            Map<String, Object> library = new HashMap<>();
            library.put("rank", functionLibrary.getRank());
            library.put("id", functionLibrary.getId());
            library.put("pluginKey", toolsHelper.getPluginData(functionLibrary.getPluginKey()));
            library.put("pluginName", toolsHelper.getPluginData(functionLibrary.getPluginName()));
            library.put("pluginVersion", toolsHelper.getPluginData(functionLibrary.getPluginVersion()));
            Map<String, String> functionLibraryProperties = workflowFunctionHelper.transformStringToProperties(functionLibrary.getXml());
            // The fallback message is stored first and replaced only when the stored text parses
            // into a map, so an unreadable entry shows the message instead of failing the whole
            // list.
            library.put( "html", "Wrong storage data, please contact your Jira administrators");
            if (functionLibraryProperties != null) {
                library.put("html", workflowFunctionHelper.generatePropertiesHtmlTable(functionLibraryProperties));
            }
            libraryHtml.add(library);
        }

        response.put("libraries", libraryHtml);
        response.put("sortOrder", "");
        response.put("sortType", "");
        // The per-user sort state is read as JSON such as {"order":..., "type":...}. If "order"
        // exists, both values are copied. Any exception is swallowed, so bad JSON leaves both
        // fields as empty strings. When "order" exists without "type", sortOrder is already set
        // before the exception, and sortType stays empty.
        String propertyState = toolsHelper.getUserPropertyValue("extender-library-sort-data");
        try {
            if (propertyState != null && !propertyState.equals("")) {
                jsonObject = new JSONObject(propertyState);
                if (jsonObject.has("order")) {
                    response.put("sortOrder", jsonObject.get("order").toString());
                    response.put("sortType", jsonObject.get("type").toString());
                }
            }

        } catch (Exception e) {}

        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // The user key and name go back with the list so the client can match library entries
        // against the current user.
        response.put("userKey", currentUser.getKey());
        response.put("userName", currentUser.getName());
        // The total counts the entries after filtering, not all stored entries; maxLimit is sent
        // as well so the client can compare the two.
        response.put("total", libraryHtml.size());
        response.put("type", "all");
        response.put("maxLimit", toolsHelper.getLibraryMaxLimit());
        response.put("status", "ok");

        return Response.ok(response).build();
    }

    @POST
    @Path("/copy")
    @Produces({MediaType.APPLICATION_JSON})
    public Response copy(String jsonString) throws JSONException, WorkflowException {
        // Goes through action, which also requires "propertyKey" in the body; the key may be
        // "all".
        return action("copy", jsonString);
    }

    @POST
    @Path("/library")
    @Produces({MediaType.APPLICATION_JSON})
    public Response addToLibrary(String jsonString) throws JSONException {
        // Goes through action with "library", which reads "propertyKey" and stores the matching
        // property or properties as a library entry.
        return action("library", jsonString);
    }

    @POST
    @Path("/clear")
    @Produces({MediaType.APPLICATION_JSON})
    public Response clearClipboard(String jsonString) {
        // The request body is accepted but never read; only the two checks and the clipboard reset
        // run.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // Clears only the clipboard of the "properties" kind, not clipboards kept for other
        // function kinds.
        workflowFunctionHelper.clearWorkflowFunctionClipboard(FUNCTION);
        return Response.ok().build();
    }

    @POST
    @Path("/paste")
    @Produces({MediaType.APPLICATION_JSON})
    public Response pasteFromClipboard(String jsonString) throws JSONException {
        // Goes through action with "paste", which reads the "localStorage" field instead of a
        // property key.
        return action("paste", jsonString);
    }

    @POST
    @Path("/show")
    @Produces({MediaType.APPLICATION_JSON})
    public Response showClipboard(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();

        // "localStorage" carries the serialized properties that the client kept after a copy; the
        // helper turns them into a map, or returns null.
        JSONObject jsonObject = new JSONObject(jsonString);
        String localStorage = jsonObject.getString("localStorage");

        Map<String, String> propertiesFromStorageOrClipboard = workflowFunctionHelper.getWorkflowPropertiesFromClipboard(localStorage);

        String clipboardHtml = "";
        boolean addExtenderKey = false;
        if (propertiesFromStorageOrClipboard != null) {

            // Keys are lowercased before the prefix test, so "Extender.transition.color" also sets
            // the flag. If any key has the prefix, the response names the Extender plugin as the
            // source of the data.
            for (Object o : propertiesFromStorageOrClipboard.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String key = entry.getKey().toString().toLowerCase();
                if (key.startsWith("extender.")) addExtenderKey = true;
            }

            clipboardHtml = workflowFunctionHelper.generatePropertiesHtmlTable(propertiesFromStorageOrClipboard);
        }

        // The debug line reports only whether the clipboard produced HTML, not the HTML itself.
        if (log.isDebugEnabled()) {
            log.debug("clipboardHtml: " + (clipboardHtml != null && !clipboardHtml.equals("") ? "from clipboard" : "null"));
        }

        // "empty" covers both a null map and a helper that returned empty HTML; "full" prefixes
        // the table with the plugin-removed text.
        if (clipboardHtml == null || clipboardHtml.equals("")) {
            response.put("status", "empty");
        } else {
            response.put("status", "full");
            response.put("html", toolsHelper.getPluginRemovedText() + clipboardHtml);
            if (addExtenderKey) {
                // Single-element lists are used so the shape matches responses that can name
                // several plugins; the version element is an empty string.
                response.put("pluginKey", Collections.singletonList("com.telberia.jira.plugins.extender"));
                response.put("pluginName", Collections.singletonList("Extender for Jira"));
                response.put("pluginVersion", Collections.singletonList(""));
            }
        }

        return Response.ok(response).build();
    }

    @PUT
    @Path("/library/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response pasteFromLibraryPosition(String jsonString, @PathParam("id") int id) throws JSONException {
        // The path id becomes libraryId, so action pastes that library entry into the transition
        // named in the body.
        return action("pasteFromLibrary", jsonString, id);
    }

    @POST
    @Path("/getAllFunctions")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFunctionHtml(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();

        JSONObject jsonObject = new JSONObject(jsonString);
        // "transitionId" must be an integer and "workflowName" a string; a name containing "@@@"
        // is resolved to the real workflow name through the helper first.
        int transitionId = jsonObject.getInt("transitionId");
        String workflowName = jsonObject.getString("workflowName");

        if (workflowName.contains("@@@")) {
            workflowName = workflowFunctionHelper.getWorkflowName(workflowName);
        }

        // Only the editable copy is looked up, and both failure messages name the draft; the two
        // failures return 200 with an explanatory html field rather than an error status.
        JiraWorkflow jiraWorkflow = workflowFunctionHelper.getEditableWorkflow(workflowName);

        if (jiraWorkflow == null) {
            response.put("html", "Workflow '" + workflowName + "' (draft) does not exist.");
            return Response.ok(response).build();
        }
        if (workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId) == null) {
            response.put("html", "Transition for workflow '" + workflowName + "' (draft) does not exist.");
            return Response.ok(response).build();
        }

        // The properties are rendered as read-only HTML, and the plugin-removed text is placed in
        // front as in the other HTML responses.
        String propertiesString = workflowFunctionHelper.getReadOnlyPropertiesHtml(jiraWorkflow, transitionId);

        response.put("html", toolsHelper.getPluginRemovedText() + propertiesString);

        return Response.ok(response).build();
    }

    @POST
    @Path("/all")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAllProperties(String payloadString) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        List<String> selected = new ArrayList<>();
        Map<String, Object> response = new HashMap<>();

        // The payload is read as raw text, not JSON. Everything after the first "keys" plus one
        // more character is kept, then split on "%3D%3D", the URL-encoded form of "==". For
        // example, "keys=a%3D%3Db" becomes "a%3D%3Db" and then ["a", "b"].
        if (payloadString.contains("keys")) {
            payloadString = payloadString.substring(payloadString.indexOf("keys") + 5);

            if (!payloadString.equals("")) {
                selected = new ArrayList<>(Arrays.asList(payloadString.split("%3D%3D")));
            }
        }

        List<HashMap<String, String>> propertyList = new ArrayList<>();

        // The fixed set of property keys offered for selection; keys already selected are left
        // out, and the results keep this array's order.
        String[] properties = {"jira.i18n.submit", "jira.i18n.title", "opsbar-sequence",
                "jira.issue.editable", "jira.field.resolution.include", "jira.field.resolution.exclude", "jira.permission",
                "extender.customer.transition.comment.required",
                "extender.tab.condition.exclude", "extender.transition.color", "extender.transition.prefix",
                "extender.transition.suffix", "extender.transition.submit.color", "extender.transition.submit.prefix",
                "extender.transition.submit.suffix", "extender.transition.cancel.color", "extender.transition.cancel.prefix",
                "extender.transition.cancel.suffix", "extender.transition.title.prefix", "extender.transition.title.suffix"
        };

        for (String property : properties) {
            if (!selected.contains(property)) {
                HashMap<String, String> propertyValues = new HashMap<>();
                // Value and label are both the raw key, so the client shows exactly the text that
                // will be stored.
                propertyValues.put("value", property);
                propertyValues.put("label", property);
                propertyList.add(propertyValues);
            }
        }

        response.put("results", propertyList);

        return Response.ok(response).build();
    }

    @DELETE
    @Path("/delete")
    @Produces({MediaType.APPLICATION_JSON})
    public Response delProperty(String jsonString) throws JSONException {
        return action("delete", jsonString);
    }

    @PUT
    @Path("/set")
    @Produces({MediaType.APPLICATION_JSON})
    public Response setProperty(String jsonString) throws JSONException {
        return action("set", jsonString);
    }

    @POST
    @Path("/get")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getProperty(String jsonString) throws JSONException {
        return action("get", jsonString);
    }

    private Response action(String action, String jsonString) throws JSONException {
        // -1 is passed as libraryId; only the "pasteFromLibrary" branch reads that value.
        return action(action, jsonString, -1);
    }

    private Response action(String action, String jsonString, int libraryId) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // "workflowName", "transitionId" and "isDraft" are required for every action; a missing
        // one throws JSONException before anything is read or changed.
        JSONObject jsonObject = new JSONObject(jsonString);
        String workflowName = jsonObject.getString("workflowName");
        Integer transitionId = jsonObject.getInt("transitionId");
        boolean isDraft = jsonObject.getBoolean("isDraft");
        String localStorage = "";
        String propertyKey = "";
        String propertyValue = "";
        Map<String, Object> response = new HashMap<>();

        if (log.isDebugEnabled()) {
            log.debug("workflowName " + workflowName);
            log.debug("transitionId " + transitionId);
            log.debug("isDraft " + isDraft);
        }
        // For workflow names starting with "extender-template-", an empty property map is returned
        // in the same shape as a "get" response, whatever the action, and the workflow is never
        // looked up.
        if (workflowName.startsWith("extender-template-")) {
            response.put("properties", new HashMap<>());
            response.put("pluginRemoved", toolsHelper.getPluginRemovedText());
            response.put("propertiesName", toolsHelper.getI18nHelper().getUnescapedText("workflow.designer.transition.properties"));
            return Response.ok(response).build();
        }

        // Each action reads only the fields it needs: set reads key and value; delete, copy and
        // library read the key; paste reads localStorage; get and pasteFromLibrary read nothing
        // more.
        if (action.equals("set")) {
            propertyKey = jsonObject.getString("propertyKey");
            propertyValue = jsonObject.getString("propertyValue");
            if (log.isDebugEnabled()) {
                log.debug("propertyKey " + propertyKey);
                log.debug("propertyValue " + propertyValue);
            }
        } else if (action.equals("delete") || action.equals("copy") || action.equals("library")) {
            propertyKey = jsonObject.getString("propertyKey");
            if (log.isDebugEnabled()) {
                log.debug("propertyKey " + propertyKey);
            }
        } else if (action.equals("paste")) {
            localStorage = jsonObject.getString("localStorage");
            if (log.isDebugEnabled()) {
                log.debug("localStorage " + localStorage);
            }
        }

        // isDraft is passed on, so the same request can act on either the draft or the live
        // workflow.
        JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflow(workflowName, isDraft);

        if (jiraWorkflow != null) {
            ActionDescriptor actionDescriptor = workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId);
            if (actionDescriptor != null) {
                // The raw map is edited directly. The delete and paste branches change it in place
                // and then save the workflow, without calling setMetaAttributes as the set branch
                // does.
                Map attributes = actionDescriptor.getMetaAttributes();

                switch (action) {
                    case "library":
                        // The helper stores the selected property or properties from the
                        // transition as a library entry and returns a status string, which is sent
                        // back with 201.
                        String status = workflowFunctionHelper.trySaveWorkflowFunctionLibrary(jiraWorkflow, transitionId,
                                FUNCTION, 0, propertyKey);
                        response.put("status", status);
                        return Response.ok(response).status(Response.Status.CREATED).build();
                    case "pasteFromLibrary":
                        // The entry's rank is raised and the container is saved before the paste
                        // itself, so the rank rises even when the entry holds nothing to paste.
                        FunctionLibraryContainer functionLibraryContainer = toolsHelper.getSavedLibraries();
                        functionLibraryContainer.incrementLibraryRankAndSave(FUNCTION, libraryId);
                        toolsHelper.saveFunctionLibraryContainer(functionLibraryContainer);
                        FunctionLibrary functionLibrary = functionLibraryContainer.getById(functionLibraryContainer.getPropertiesLibraries(), libraryId);

                        Map<String, String> libraryProperties = workflowFunctionHelper.transformStringToProperties(functionLibrary.getXml());
                        // Status 200 means properties were merged and the workflow was saved; 201
                        // here means there was nothing to paste and nothing was saved.
                        if (pastePropertiesAnReturnStatus(attributes, libraryProperties)) {
                            workflowFunctionHelper.saveWorkflow(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), jiraWorkflow);
                            return Response.ok().build();
                        } else {
                            return Response.ok().status(Response.Status.CREATED).build();
                        }
                    case "copy":
                        // An entry is copied when its lowercased key equals propertyKey as sent,
                        // or when propertyKey is "all" in any case. For example, attribute
                        // "Foo.Bar" with propertyKey "foo.bar" is copied as "foo.bar", but
                        // propertyKey "Foo.Bar" matches nothing. The reserved test uses the
                        // original key.
                        Map attributesToCopy = new HashMap<>();

                        for (Object o : attributes.entrySet()) {
                            Map.Entry entry = (Map.Entry) o;
                            String key = entry.getKey().toString().toLowerCase();
                            if (!workflowFunctionHelper.isReservedPropertyKey(entry.getKey().toString()) && (key.equals(propertyKey) || propertyKey.equalsIgnoreCase("all"))) {
                                attributesToCopy.put(key, entry.getValue());
                            }
                        }

                        // The helper turns the selected map into a storage string, which the
                        // client keeps and later sends back as "localStorage" for a paste.
                        String storage = workflowFunctionHelper.saveWorkflowPropertiesAndReturn(attributesToCopy);

                        response.put("storage", storage);

                        return Response.ok(response).status(Response.Status.CREATED).build();

                    case "paste":
                        Map<String, String> propertiesFromStorageOrClipboard = workflowFunctionHelper.getWorkflowPropertiesFromClipboard(localStorage);
                        if (pastePropertiesAnReturnStatus(attributes, propertiesFromStorageOrClipboard)) {
                            workflowFunctionHelper.saveWorkflow(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), jiraWorkflow);
                            return Response.ok().build();
                        } else {
                            return Response.ok().status(Response.Status.CREATED).build();
                        }
                    case "set":
                        // Key and value are trimmed and stored in their given case, unlike paste,
                        // which lowercases keys; an existing key with the same spelling is
                        // overwritten.
                        attributes.put(propertyKey.trim(), propertyValue.trim());
                        actionDescriptor.setMetaAttributes(attributes);
                        workflowFunctionHelper.saveWorkflow(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), jiraWorkflow);
                        return Response.ok().build();

                    case "get":
                        // Only non-reserved attributes are returned, under lowercased keys. If two
                        // keys differ only in case, the one iterated later replaces the earlier
                        // one in the result.
                        Map attributesToReturn = new HashMap<>();

                        for (Object o : attributes.entrySet()) {
                            Map.Entry entry = (Map.Entry) o;
                            String key = entry.getKey().toString().toLowerCase();
                            if (!workflowFunctionHelper.isReservedPropertyKey(key)) {
                                attributesToReturn.put(key, entry.getValue());
                            }
                        }
                        response.put("properties", attributesToReturn);
                        response.put("pluginRemoved", toolsHelper.getPluginRemovedText());
                        response.put("propertiesName", toolsHelper.getI18nHelper().getUnescapedText("workflow.designer.transition.properties"));

                        return Response.ok(response).build();

                    case "delete":
                        if (propertyKey.equalsIgnoreCase("all")) {
                            // Keys are collected into a separate set and removed after the loop,
                            // because removing from the map while iterating its entry set would
                            // throw ConcurrentModificationException.
                            Set<String> attributesToRemove = new HashSet<>();

                            for (Object o : attributes.entrySet()) {
                                Map.Entry entry = (Map.Entry) o;
                                String key = entry.getKey().toString().toLowerCase();
                                if (!workflowFunctionHelper.isReservedPropertyKey(entry.getKey().toString())) {
                                    attributesToRemove.add(entry.getKey().toString());
                                }
                            }
                            attributes.keySet().removeAll(attributesToRemove);

                        } else {
                            // A single delete removes the exact key as sent, with no case folding
                            // and no reserved-key check.
                            attributes.remove(propertyKey);
                        }

                        // The workflow is saved after either branch, even when no attribute was
                        // removed.
                        workflowFunctionHelper.saveWorkflow(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), jiraWorkflow);
                        return Response.ok().build();

                    // An unknown action ends in the 500 response below, as does a missing workflow
                    // or transition.
                    default:
                        break;
                }
            }
        }

        return Response.serverError().build();
    }

    /**
     * Merges every non-reserved entry into attributes under its lowercased key, overwriting any
     * value already stored there. It returns true for any non-empty input, even when every key is
     * reserved, so callers still save the workflow then; it returns false only for null or empty
     * input. For example, {"Jira.i18n.title":"X"} is stored as "jira.i18n.title" unless that key
     * is reserved.
     */
    private boolean pastePropertiesAnReturnStatus(Map attributes, Map propertiesToPaste) {
        if (propertiesToPaste != null && !propertiesToPaste.isEmpty()) {
            for (Object o : propertiesToPaste.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String key = entry.getKey().toString().toLowerCase();
                if (!workflowFunctionHelper.isReservedPropertyKey(key)) {
                    attributes.put(key, entry.getValue());
                }
            }
            return true;
        }
        return false;
    }
}
