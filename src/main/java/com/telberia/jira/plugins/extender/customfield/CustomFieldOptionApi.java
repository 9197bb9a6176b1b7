/*
 * Exposes a JAX-RS REST resource under /customField that lets a Jira administrator list, create
 * and delete custom fields, manage their configuration schemes, and read, add, edit and remove the
 * select options inside a scheme. Every endpoint first asks ToolsHelper whether the caller is a
 * Jira administrator and then whether the license is valid, and returns that helper's response
 * when either check fails. Option endpoints resolve a scheme id through FieldConfigSchemeManager,
 * take its config, and work on the options held by OptionsManager. Scheme endpoints build
 * FieldConfigScheme objects plus project and issue-type contexts, then call
 * customFieldManager.refresh(). Failures come back as server-error responses carrying a message,
 * and results are wrapped either in CustomFieldOptionResponse or in a plain map.
 */
package com.telberia.jira.plugins.extender.customfield;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.ImmutableCustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/***
 *  - provide all needed endpoints to work with CustomFieldOptionApi
 */

@Path("/customField")
public class CustomFieldOptionApi {

    /**
     * Class-wide logger; each endpoint logs its own name at debug level on entry, and the create
     * and delete paths also log what they resolved from the request.
     */
    private static final Logger log = Logger.getLogger(CustomFieldOptionApi.class);

    /**
     * Injected manager used for listing, lookup, creation, removal and refresh of custom fields;
     * addConfigScheme looks its field up through ComponentAccessor instead.
     */
    private final CustomFieldManager customFieldManager;
    /**
     * Injected scheme manager used by the option endpoints and removeConfigScheme;
     * addConfigScheme, updateConfigSchemeId and addCustomField fetch a FieldConfigSchemeManager
     * from ComponentAccessor into a local of the same name, which shadows this field inside those
     * methods.
     */
    private final FieldConfigSchemeManager fieldConfigSchemeManager;
    /**
     * Source of all option data: reads the options of a config, finds options by id or parent id,
     * and creates, renames, enables, disables and deletes them.
     */
    private final OptionsManager optionsManager;
    /**
     * Plugin helper that supplies the admin and license gates with their ready-made responses,
     * plus JSON array extraction, numeric string checks and the license/version test used for
     * usage figures.
     */
    private final ToolsHelper toolsHelper;

    /**
     * Type key of the cascading select field type; getValueForScheme compares a field's type key
     * against it ignoring case to decide whether child options are loaded.
     */
    private static final String CASCADING_SELECT_KEY = "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect";

    /**
     * @param customFieldManager          - jira component
     * @param fieldConfigSchemeManager    - jira component
     * @param optionsManager              - jira component
     */
    public CustomFieldOptionApi(ToolsHelper toolsHelper, @JiraImport CustomFieldManager customFieldManager, @JiraImport FieldConfigSchemeManager fieldConfigSchemeManager, @JiraImport OptionsManager optionsManager) {
        // Stores the four collaborators; the three Jira managers carry @JiraImport so they are
        // taken from the host application, while ToolsHelper comes from this plugin.
        this.customFieldManager = customFieldManager;
        this.fieldConfigSchemeManager = fieldConfigSchemeManager;
        this.optionsManager = optionsManager;
        this.toolsHelper = toolsHelper;
    }

    /**
     * @param request - http servlet request
     * @return Response with status and all custom fields
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/all")
    public Response getAllCustomFields(@Context HttpServletRequest request) {
        log.debug("CustomFieldOptionApi - getAllCustomFields");

        // The admin check runs before the license check, so a non-admin gets the permission
        // response whatever the license state; the same two-step gate opens every endpoint in this
        // class.
        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        // Each field becomes a map of id, name, description (empty string when it has none), type
        // name and type key, collected into one list.
        List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
        ArrayList<Map<String, Object>> arrayList = new ArrayList<>();
        for (CustomField customField : customFields) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", customField.getIdAsLong());
            map.put("name", customField.getFieldName());
            map.put("description", customField.getDescription() == null ? "" : customField.getDescription());
            map.put("type", customField.getCustomFieldType().getName());
            map.put("key", customField.getCustomFieldType().getKey());
            // Usage figures are added only on a data center license with Jira 7.16 or newer; the
            // field is cast to ImmutableCustomField to reach its entity row, and a missing
            // timestamp is reported as "never" while a missing count is reported as 0.
            if (toolsHelper.isDataCenterLicense() && toolsHelper.jiraVersionIsGreaterThanOrEqualTo(7, 16)) {
                ImmutableCustomField immutableCustomField = (ImmutableCustomField) customField;
                GenericValue genericValue = immutableCustomField.getGenericValue();
                map.put("lastValueUpdate", genericValue.getTimestamp("lastValueUpdate") == null ? "never" : genericValue.getTimestamp("lastValueUpdate"));
                map.put("issuesWithValue", genericValue.getLong("issuesWithValue") == null ? 0L : genericValue.getLong("issuesWithValue").longValue());
            }
            arrayList.add(map);
        }
        // The field list travels in the second constructor argument; "done" is the status string
        // every successful CustomFieldOptionResponse in this class uses.
        return Response.ok(new CustomFieldOptionResponse(null, arrayList, null, null, null, null, "done")).build();
    }

    /***
     * @param customFieldId - id of custom field
     * @param request       - http servlet request
     * @return Response with status and all config scheme for provided custom field Id
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/configScheme/field/{customFieldId}")
    public Response getConfigScheme(@PathParam("customFieldId") final long customFieldId, @Context HttpServletRequest request) {
        log.debug("CustomFieldOptionApi - getConfigScheme");

        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        // An unknown field id ends with a server error (HTTP 500) rather than a not-found status,
        // as do the other lookup failures in this class.
        CustomField customField = customFieldManager.getCustomFieldObject(customFieldId);
        if (customField == null) {
            return Response.serverError().entity(new CustomFieldOptionResponse("custom field don't exist", null, null, null, null, null, "error")).build();
        }

        // Unlike the option endpoints, this result is a plain map with the single key
        // customFieldSchemes, not a CustomFieldOptionResponse.
        List<FieldConfigScheme> fieldConfigSchemes = customField.getConfigurationSchemes();
        Map<String, Object> response = new HashMap<>();
        ArrayList<Map<String, Object>> arrayList = new ArrayList<>();
        for (FieldConfigScheme fieldConfigScheme : fieldConfigSchemes) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", fieldConfigScheme.getId());
            map.put("name", fieldConfigScheme.getName());
            map.put("description", fieldConfigScheme.getDescription() == null ? "" : fieldConfigScheme.getDescription());

            ArrayList<Map<String, String>> arrayIssueTypes = new ArrayList<>();
            for (IssueType issueType : fieldConfigScheme.getAssociatedIssueTypes()) {
                // The code treats a null entry among the associated issue types as the global
                // context and emits it as id "global" with a fixed label instead of dropping it,
                // so the issueTypes list never contains a null.
                if (issueType != null) {
                    Map<String, String> mapIssueTypes = new HashMap<>();
                    mapIssueTypes.put("id", issueType.getId());
                    mapIssueTypes.put("name", issueType.getName());
                    arrayIssueTypes.add(mapIssueTypes);
                } else {
                    Map<String, String> mapIssueTypes = new HashMap<>();
                    mapIssueTypes.put("id", "global");
                    mapIssueTypes.put("name", "Global (all issues)");
                    arrayIssueTypes.add(mapIssueTypes);
                }
            }
            map.put("issueTypes", arrayIssueTypes);

            ArrayList<Map<String, Object>> arrayProjects = new ArrayList<>();
            // Each associated project is listed by id, name and key under associatedProjects, next
            // to the issue types of the same scheme.
            for (Project project : fieldConfigScheme.getAssociatedProjectObjects()) {
                Map<String, Object> mapProjects = new HashMap<>();
                mapProjects.put("id", project.getId());
                mapProjects.put("name", project.getName());
                mapProjects.put("key", project.getKey());
                arrayProjects.add(mapProjects);
            }
            map.put("associatedProjects", arrayProjects);
            arrayList.add(map);
        }
        response.put("customFieldSchemes", arrayList);

        return Response.ok(response).build();
    }

    /**
     * @param configSchemeId - id of scheme config to get value from
     * @param request        - http servlet request
     * @return Response with status and all values for provided scheme id
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/configScheme/getValue/{configSchemeId}")
    public Response getValueForScheme(@PathParam("configSchemeId") final long configSchemeId, @Context HttpServletRequest request) {
        log.debug("CustomFieldOptionApi - getValueForScheme");

        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        // The scheme id from the path is resolved first; an unknown id ends the request with a 500
        // whose message names the id.
        FieldConfigScheme fieldConfigScheme = fieldConfigSchemeManager.getFieldConfigScheme(configSchemeId);
        if (fieldConfigScheme == null) {
            return Response.serverError().entity(new CustomFieldOptionResponse("scheme config '" + configSchemeId + "' does not exist", null, null, null, null, null, "error")).build();
        }

        // Options are read from the scheme's sole config; each option later carries its sequence,
        // which is reported here in one-based form.
        FieldConfig fieldConfig = fieldConfigScheme.getOneAndOnlyConfig();
        Options options = optionsManager.getOptions(fieldConfig);

        ArrayList<CascadingFieldHelper> cascadingFieldHelperArrayList = new ArrayList<>();

        // Schemes whose field is not a custom field are rejected with "system scheme", since the
        // cascade test below needs the custom field's type key.
        if (!(fieldConfigScheme.getField() instanceof CustomField)) {
            return Response.serverError().entity(new CustomFieldOptionResponse("system scheme", null, null, null, null, null, "error")).build();
        }

        CustomField customField = (CustomField) fieldConfigScheme.getField();
        List<Option> childrenOptions;
        // Each root option becomes one CascadingFieldHelper holding its id, value, disabled flag,
        // one-based position and, for cascading fields, the list of its children.
        for (Option option : options) {
            ArrayList<Map<String, Object>> arrayListForChildren = new ArrayList<>();
            long id = option.getOptionId();
            long position = option.getSequence();
            String name = option.getValue();
            boolean disabled = option.getDisabled();

            boolean isCascadingCF = customField.getCustomFieldType().getKey().equalsIgnoreCase(CASCADING_SELECT_KEY);
            if (isCascadingCF) {
                // Children are fetched by the parent's option id; every child map carries parentId
                // so a client can link it back to its root option.
                childrenOptions = optionsManager.findByParentId(option.getOptionId());
                for (Option childrenOption : childrenOptions) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("parentId", id);
                    // Sequences are zero-based, so one is added to report one-based positions: a
                    // child with sequence 0 is shown at position 1, the same convention
                    // editValueForScheme expects as input.
                    map.put("position", childrenOption.getSequence() + 1);
                    map.put("id", childrenOption.getOptionId());
                    map.put("name", childrenOption.getValue());
                    map.put("disabled", childrenOption.getDisabled());
                    arrayListForChildren.add(map);
                }
            }
            // For non-cascading fields the children list is replaced by null, so their options
            // carry null children instead of an empty list.
            if (!isCascadingCF) {
                arrayListForChildren = null;
            }
            // Root positions use the same plus-one rule as children, e.g. sequence 2 is reported
            // as position 3.
            CascadingFieldHelper customFieldHelper = new CascadingFieldHelper(id, name, disabled, position + 1, arrayListForChildren);
            cascadingFieldHelperArrayList.add(customFieldHelper);
        }

        // The option list travels in the fourth constructor argument of the response.
        return Response.ok(new CustomFieldOptionResponse(null, null, null, cascadingFieldHelperArrayList, null, null, "done")).build();
    }

    /**
     * @param reqValues      - request body  {position:3, name: "", disabled: true}
     * @param configSchemeId - id of scheme config to edit value in
     * @param optionId       - server side option ID
     * @param request        - http servlet request
     * @return Response with status, message
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/configScheme/editValue/{configSchemeId}/option/{optionId}")
    public Response editValueForScheme(final String reqValues, @PathParam("configSchemeId") final long configSchemeId, @PathParam("optionId") final long optionId, @Context HttpServletRequest request) throws JSONException {
        log.debug("CustomFieldOptionApi - editValueForScheme");

        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        FieldConfigScheme fieldConfigScheme = fieldConfigSchemeManager.getFieldConfigScheme(configSchemeId);
        if (fieldConfigScheme == null) {
            return Response.serverError().entity(new CustomFieldOptionResponse("scheme config '" + configSchemeId + "' does not exist", null, null, null, null, null, "error")).build();
        }

        // The body is parsed as JSON; malformed text throws JSONException out of the method. The
        // keys name, position, disabled and parentId are each optional, but at least one of the
        // first three must be present.
        JSONObject jsonObject = new JSONObject(reqValues);
        String newName = null;
        boolean changeState = false;
        // The default of true only matters once changeState is set, and in that case it is
        // overwritten by the body's value.
        boolean disabled = true;
        // A missing position becomes -1, which later means "do not move"; a present one must be at
        // least 1, so {position:0} is rejected while {} keeps -1.
        Integer position = jsonObject.has("position") ? jsonObject.getInt("position") : -1;

        if (jsonObject.has("position") && position < 1) {
            return Response.serverError().entity(new CustomFieldOptionResponse("please provide correct 'position' value", null, null, null, null, null, "error")).build();
        }
        // An empty or missing name leaves newName null, which counts as "no rename".
        if (jsonObject.has("name") && jsonObject.getString("name") != null && !jsonObject.getString("name").equals("")) {
            newName = jsonObject.getString("name");
        }
        // The presence of disabled, not its value, switches on the state change; {disabled:false}
        // enables the option and {disabled:true} disables it.
        if (jsonObject.has("disabled")) {
            changeState = true;
            disabled = jsonObject.getBoolean("disabled");
        }
        // Rejects a body that asks for nothing: no non-empty name, no disabled key and no
        // position.
        if (newName == null && !changeState && position < 0) {
            return Response.serverError().entity(new CustomFieldOptionResponse("please provide minimum one parameter - 'name', 'position' or 'disabled'", null, null, null, null, null, "error")).build();
        }

        FieldConfig oneAndOnlyConfig = fieldConfigScheme.getOneAndOnlyConfig();
        Options options = optionsManager.getOptions(oneAndOnlyConfig);
        Option optionToChange = null;

        // The option is searched among root options by default; with parentId the search list
        // becomes that parent's children, so child options of a cascading field are reachable only
        // by naming their parent.
        List<Option> rootOptions = options.getRootOptions();

        if (jsonObject.has("parentId")) {
            // The parent is looked up within this scheme's options; an unknown parent id ends with
            // a 500 naming both the parent and the scheme.
            Option parentOption = options.getOptionById(jsonObject.getLong("parentId"));
            if (parentOption == null) {
                return Response.serverError().entity(new CustomFieldOptionResponse("parent option '" + jsonObject.getLong("parentId") + "' in scheme config '" + configSchemeId + "' does not exist", null, null, null, null, null, "error")).build();
            }
            rootOptions = parentOption.getChildOptions();
        }

        // Linear scan by id over the chosen list; the Long option id is unboxed for comparison
        // with the path value.
        for (Option option : rootOptions) {
            if (option.getOptionId() == optionId) {
                optionToChange = option;
            }
        }
        if (optionToChange == null) {
            // The error text differs depending on whether the option was sought under a parent or
            // among the root options.
            if (jsonObject.has("parentId")) {
                return Response.serverError().entity(new CustomFieldOptionResponse("option '" + optionId + "' for provided parent option '" + jsonObject.getLong("parentId") + "' in scheme config '" + configSchemeId + "' does not exist", null, null, null, null, null, "error")).build();
            }
            return Response.serverError().entity(new CustomFieldOptionResponse("option '" + optionId + "' in scheme config '" + configSchemeId + "' does not exist", null, null, null, null, null, "error")).build();
        }

        // The state change is written before the rename and the move, so it is already saved if
        // the rename is refused below.
        if (changeState) {
            if (disabled) {
                optionsManager.disableOption(optionToChange);
            } else {
                optionsManager.enableOption(optionToChange);
            }
        }

        boolean newNameExist = false;
        if (newName != null) {
            // A rename is refused when another option in the same list already has that value
            // ignoring case; the option's own id is excluded, so changing only the letter case of
            // its own name is allowed.
            for (Option option : rootOptions) {
                if (option.getValue().equalsIgnoreCase(newName) && option.getOptionId() != null && option.getOptionId() != optionId) {
                    newNameExist = true;
                }
            }

            // When the name clashes but a state change was also requested, the method goes on
            // without renaming and without an error, and the message below then leaves the name
            // out.
            if (!newNameExist) {
                optionsManager.setValue(optionToChange, newName);
            } else if (!changeState) {
                return Response.serverError().entity(new CustomFieldOptionResponse("option named '" + newName + "' in scheme config '" + configSchemeId + "' already exist, please enter a different name", null, null, null, null, null, "error")).build();
            }
        }

        // Position p maps to zero-based index p-1, and anything past the end is clamped to the
        // last index: with 4 options, position 2 goes to index 1 and position 9 to index 3.
        if (position > 0) {
            Map<Integer, Option> optionsToMove = new HashMap<Integer, Option>();
            optionsToMove.put(position > rootOptions.size() ? rootOptions.size() - 1 : position - 1, optionToChange);
            // moveOptionToPosition takes a map from target index to option; here the map holds a
            // single entry.
            options.moveOptionToPosition(optionsToMove);
        }

        // The message lists only what was applied, joined by commas, e.g. "option '10100' changed
        // (state: disabled, position: 4)"; the reported position uses the same clamp as the move,
        // in one-based form.
        String message = "option '" + optionId + "' changed (";
        String details = "";
        if (changeState) {
            details += "state: " + (disabled ? "disabled" : "enabled");
        }
        if (newName != null && !newNameExist) {
            details += (details.equals("") ? "" : ", ") + "name: " + newName;
        }
        if (position > 0) {
            details += (details.equals("") ? "" : ", ") + "position: " + (position > rootOptions.size() ? rootOptions.size() : position);
        }
        message += details + ")";

        return Response.ok(new CustomFieldOptionResponse(message, null, null, null, null, null, "done")).build();
    }

    /**
     * @param reqValues      - request body  {optionName:["La","Lu"], parentId:20302}
     * @param configSchemeId - id of scheme config to update
     * @param request        - http servlet request
     * @return Response with status, message
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/configScheme/addValue/{configSchemeId}")
    public Response addValueForScheme(final String reqValues, @PathParam("configSchemeId") final long configSchemeId, @Context HttpServletRequest request) throws JSONException {
        log.debug("CustomFieldOptionApi - addValueForScheme");

        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        FieldConfigScheme fieldConfigScheme = fieldConfigSchemeManager.getFieldConfigScheme(configSchemeId);
        if (fieldConfigScheme == null) {
            return Response.serverError().entity(new CustomFieldOptionResponse("scheme config '" + configSchemeId + "' does not exist", null, null, null, null, null, "error")).build();
        }

        // optionName must yield a non-empty list of strings; each string becomes one new option,
        // created in the order given.
        JSONObject jsonObject = new JSONObject(reqValues);
        ArrayList<String> jsonOptions = toolsHelper.getJsonArray(jsonObject, "optionName");
        if (jsonOptions.isEmpty()) {
            return Response.serverError().entity(new CustomFieldOptionResponse("no values to add", null, null, null, null, null, "error")).build();
        }

        // -1 marks "no parent", so new options go to the root level; a non-negative parentId adds
        // them as children of that option.
        long parentId = -1;
        if (jsonObject.has("parentId")) {
            parentId = jsonObject.getLong("parentId");
        }

        FieldConfig fieldConfig = fieldConfigScheme.getOneAndOnlyConfig();
        // Starts at -1 and is raised to the highest sequence among the target siblings, so new
        // options are appended after them: siblings with sequences 0, 1 and 2 give the new options
        // 3, 4 and so on, and with no siblings the first gets 0.
        Long sequence = -1L;

        if (parentId < 0) {
            Options options = optionsManager.getOptions(fieldConfig);
            for (Option o : options) {
                if (o.getSequence() > sequence) {
                    sequence = o.getSequence();
                }
            }
        } else {
            // The parent is looked up by its option id alone; an unknown parent ends the request
            // before any option is created.
            if (optionsManager.findByOptionId(parentId) != null) {
                List<Option> childrenOptions = optionsManager.findByParentId(parentId);
                for (Option o : childrenOptions) {
                    if (o.getSequence() > sequence) {
                        sequence = o.getSequence();
                    }
                }
            } else {
                return Response.serverError().entity(new CustomFieldOptionResponse("parent option with id '" + parentId + "' dose not exist", null, null, null, null, null, "error")).build();
            }
        }

        for (String value : jsonOptions) {
            // Pre-increment gives each value the next sequence in turn, and the parent is passed
            // as null for root options.
            optionsManager.createOption(fieldConfig, parentId < 0 ? null : Long.valueOf(parentId), ++sequence, value);
        }
        // The success message echoes every added value in quotes together with the scheme id.
        return Response.ok(new CustomFieldOptionResponse("values '" + String.join("', '", jsonOptions) + "' added to " + configSchemeId + " config scheme id", null, null, null, null, null, "done")).build();
    }

    /**
     * @param reqValues - request body  {optionId:["10100","10101"]}
     * @param request   - http servlet request
     * @return Response with status, message
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/configScheme/removeValue")
    public Response removeValue(final String reqValues, @Context HttpServletRequest request) throws JSONException {
        log.debug("CustomFieldOptionApi - removeValue");

        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        // optionId holds id strings, each parsed with Long.parseLong; a non-numeric entry throws
        // NumberFormatException and ends the request, after any earlier entries in the list were
        // already deleted.
        JSONObject jsonObject = new JSONObject(reqValues);
        ArrayList<String> jsonOptions = toolsHelper.getJsonArray(jsonObject, "optionId");
        if (jsonOptions.isEmpty()) {
            return Response.serverError().entity(new CustomFieldOptionResponse("no options to delete", null, null, null, null, null, "error")).build();
        }

        // Both lists keep the raw id strings from the request and are returned as the fifth and
        // sixth response arguments.
        ArrayList<String> skipped = new ArrayList<>();
        ArrayList<String> deleted = new ArrayList<>();
        for (String value : jsonOptions) {
            Option option = optionsManager.findByOptionId(Long.parseLong(value));
            if (option == null) {
                skipped.add(value);
                continue;
            }
            // The option is deleted together with its children, so deleting a cascading parent
            // also removes its whole sub-list.
            optionsManager.deleteOptionAndChildren(option);
            deleted.add(value);
        }

        String message = "";
        // The status stays "done" even when every id was skipped; callers have to inspect the
        // skipped list to see what was not found.
        if (!skipped.isEmpty()) {
            message = "options deleted, some options skipped";
        } else {
            message = "all options deleted";
        }
        return Response.ok(new CustomFieldOptionResponse(message, null, null, null, skipped, deleted, "done")).build();
    }

    /**
     * @param reqValues - request body  {customField:["playGroung34","playGroung234", 10101]}
     * @param request   - http servlet request
     * @return Response with status, message
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/deleteCustomField")
    public Response deleteCustomField(final String reqValues, @Context HttpServletRequest request) throws JSONException {
        log.debug("CustomFieldOptionApi - deleteCustomField");

        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        // Errors in this endpoint are returned as a plain map with a message key instead of a
        // CustomFieldOptionResponse.
        Map<String, Object> response = new HashMap<>();

        JSONObject jsonObject = new JSONObject(reqValues);
        // Entries may be numeric ids or field names, as in ["playGroung34", 10101], which deletes
        // one field by name and one by id; every element arrives here as a string.
        ArrayList<String> jsonCfs = toolsHelper.getJsonArray(jsonObject, "customField");
        log.debug("CustomFieldOptionApi - jsonCfs:" + jsonCfs.toString());
        if (jsonCfs.isEmpty()) {
            response.put("message", "no custom fields to delete");
            return Response.serverError().entity(response).build();
        }

        ArrayList<String> skipped = new ArrayList<>();
        ArrayList<String> deleted = new ArrayList<>();

        for (String customFieldJSON : jsonCfs) {
            CustomField customField = null;
            // delete using id
            if (toolsHelper.isNumeric(customFieldJSON)) {
                // A numeric entry is taken as a custom field id; an unknown id is put in skipped
                // instead of failing the request.
                customField = customFieldManager.getCustomFieldObject(Long.parseLong(customFieldJSON));
                if (customField == null) {
                    log.debug("CustomFieldOptionApi - skipped not exist field (by id):" + customFieldJSON);
                    skipped.add(customFieldJSON);
                    continue;
                }
                log.debug("CustomFieldOptionApi - delete cf by id :" + customField.getName() + " ; " + customField.getId());
                try {
                    // A RemoveException puts the entry in skipped and moves on, so one failing
                    // field does not stop the rest of the list.
                    customFieldManager.removeCustomField(customField);
                } catch (RemoveException e) {
                    log.error("CustomFieldOptionApi - delete cf by id exception:" + e.getMessage());
                    skipped.add(customFieldJSON);
                    continue;
                }
                // Deleted entries are reported as "name (id)" while skipped entries keep the raw
                // input, so the two lists use different formats.
                deleted.add(customField.getName() + " (" + customField.getId() + ")");
            }
            // delete using name
            else {
                // check if we have 1 cf in that jira with provided name (if more or 0 - skip)
                if (customFieldManager.getCustomFieldObjectsByName(customFieldJSON).size() == 1) {
                    // The name lookup is repeated and its only element taken through toArray; a
                    // name matching no field or several fields goes to skipped in the else branch.
                    customField = (CustomField) customFieldManager.getCustomFieldObjectsByName(customFieldJSON).toArray()[0];
                    log.debug("CustomFieldOptionApi - delete cf by name :" + customField.getName() + " ; " + customField.getId());
                    try {
                        customFieldManager.removeCustomField(customField);
                    } catch (RemoveException e) {
                        log.error("CustomFieldOptionApi - delete cf by id exception:" + e.getMessage());
                        skipped.add(customFieldJSON);
                        continue;
                    }
                    deleted.add(customField.getName() + " (" + customField.getId() + ")");
                } else {
                    log.debug("CustomFieldOptionApi - skipped != 1 (0 or more) (by name):" + customFieldJSON);
                    skipped.add(customFieldJSON);
                }
            }
        }

        String message = "";
        // As in removeValue, the status is "done" whatever was skipped, and only the message tells
        // partial from full success.
        if (!skipped.isEmpty()) {
            message = "custom fields deleted, some custom fields skipped";
        } else {
            message = "all custom fields deleted";
        }
        return Response.ok(new CustomFieldOptionResponse(message, null, null, null, skipped, deleted, "done")).build();
    }

    /**
     * @param request - http servlet request
     * @return Response with status, message
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/customFieldTypes")
    public Response customFieldTypes(@Context HttpServletRequest request) {
        log.debug("CustomFieldOptionApi - customFieldTypes");

        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        // Every registered custom field type is listed with its key, name, description and the key
        // of its module descriptor; the key is the value addCustomField expects as fieldTypeKey.
        Map<String, Object> response = new HashMap<>();
        ArrayList<Map> customFieldsTypesArray = new ArrayList<>();

        for (CustomFieldType customFieldType : customFieldManager.getCustomFieldTypes()) {
            Map<String, Object> customFieldTypesMap = new HashMap<>();
            customFieldTypesMap.put("key", customFieldType.getKey());
            customFieldTypesMap.put("name", customFieldType.getName());
            customFieldTypesMap.put("description", customFieldType.getDescription());
            customFieldTypesMap.put("descriptorKey", customFieldType.getDescriptor().getKey());
            log.debug("CustomFieldOptionApi - customFieldTyp:" + customFieldTypesMap);
            customFieldsTypesArray.add(customFieldTypesMap);
        }
        log.debug("CustomFieldOptionApi - customFieldsTypesArray:" + customFieldsTypesArray);
        response.put("customFieldTypes", customFieldsTypesArray);
        return Response.ok(response).build();
    }

    /**
     * @param customFieldId - id of custom field for which to create config scheme
     * @param request       - http servlet request
     * @return Response with status, message
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/addConfigScheme/{customFieldId}")
    public Response addConfigScheme(String cfJSON, @PathParam("customFieldId") final long customFieldId, @Context HttpServletRequest request) throws JSONException {
        log.debug("CustomFieldOptionApi - addConfigScheme");

        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        Map<String, Object> response = new HashMap<>();

        // get customfield by id
        CustomField customField = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(customFieldId);
        // The field is looked up through ComponentAccessor rather than the injected manager; an
        // unknown id returns a 500 with a message naming it.
        if (customField == null) {
            response.put("message", "custom field id '" + customFieldId + "' does not exist");
            return Response.serverError().entity(response).build();
        }

        // Every body key is optional here: a missing schemeName, schemeDescription, issueTypes or
        // projects makes get or getJSONArray throw JSONException, which is caught and logged so
        // the default stays.
        JSONObject jsonObject = new JSONObject(cfJSON);
        // Default name built from the field, e.g. a field called Risk gets "Default Configuration
        // Scheme for Risk" when no schemeName is sent.
        String schemeName = "Default Configuration Scheme for " + customField.getName();
        try {
            schemeName = jsonObject.get("schemeName").toString();
        } catch (JSONException e) {
            log.debug("CustomFieldOptionApi - schemeName:empty");
        }

        String schemeDescription = "Default configuration scheme generated by Extender for Jira";
        try {
            schemeDescription = jsonObject.get("schemeDescription").toString();
        } catch (JSONException e) {
            log.debug("CustomFieldOptionApi - schemeDescription:empty");
        }

        ArrayList<String> issueTypesJSON = new ArrayList<>();
        try {
            // Each array element is turned into a string, so issue type ids may be sent as numbers
            // or strings.
            JSONArray jSONArray = jsonObject.getJSONArray("issueTypes");
            for (int i = 0; i < jSONArray.length(); i++) {
                issueTypesJSON.add(jSONArray.get(i).toString());
            }
        } catch (JSONException e) {
            log.debug("CustomFieldOptionApi - issueTypes:empty");
        }

        ArrayList<String> projectsJSON = new ArrayList<>();
        try {
            JSONArray jSONArray = jsonObject.getJSONArray("projects");
            for (int i = 0; i < jSONArray.length(); i++) {
                projectsJSON.add(jSONArray.get(i).toString());
            }
        } catch (JSONException e) {
            log.debug("CustomFieldOptionApi - projects:empty");
        }

        // The builder holds only name, description and field id; contexts and issue types are
        // attached when createFieldConfigScheme is called below.
        FieldConfigScheme newConfigScheme = new FieldConfigScheme.Builder()
                .setName(schemeName)
                .setDescription(schemeDescription)
                .setFieldId(customField.getId())
                .toFieldConfigScheme();

        List<IssueType> issueTypeList = new ArrayList<>();
        IssueTypeManager issueTypeManager = ComponentAccessor.getOSGiComponentInstanceOfType(IssueTypeManager.class);
        // Each requested value is compared with every issue type by name or id, ignoring case;
        // values that match nothing are dropped without error, and when nothing matches at all the
        // list falls back to the type returned for id "-1".
        for (String issueTypeJSON : issueTypesJSON) {
            for (IssueType issueType : issueTypeManager.getIssueTypes()) {
                if (issueTypeJSON.equalsIgnoreCase(issueType.getName()) || issueTypeJSON.equalsIgnoreCase(issueType.getId())) {
                    issueTypeList.add(issueType);
                }
            }
        }
        if (issueTypeList.isEmpty()) {
            issueTypeList.add(issueTypeManager.getIssueType("-1")); //issueTypeManager.getIssueType("-1") = global
        }

        List<Long> projectsList = new ArrayList<>();
        // Numeric strings are read as project ids and other strings as project keys ignoring case;
        // entries that resolve to no project are dropped without error.
        for (String projectKeyOrId : projectsJSON) {
            Project project = null;
            if (toolsHelper.isNumeric(projectKeyOrId)) {
                project = ComponentAccessor.getProjectManager().getProjectObj(Long.parseLong(projectKeyOrId));
            } else {
                project = ComponentAccessor.getProjectManager().getProjectObjByKeyIgnoreCase(projectKeyOrId);
            }

            if (project != null) {
                projectsList.add(project.getId());
            }
        }

        // The resolved ids are copied into an array because buildJiraIssueContexts takes a Long
        // array.
        Long[] projectLongs = new Long[projectsList.size()];
        for (int i = 0; i < projectsList.size(); i++) {
            projectLongs[i] = projectsList.get(i);
        }

        log.debug("CustomFieldOptionApi - projectList:" + (projectLongs.length > 0 ? projectLongs.length : null));
        log.debug("CustomFieldOptionApi - global:" + (projectLongs.length <= 0));

        FieldConfigSchemeManager fieldConfigSchemeManager = ComponentAccessor.getOSGiComponentInstanceOfType(FieldConfigSchemeManager.class);
        // The first context argument is true exactly when no project resolved, which requests a
        // global context; otherwise the resolved ids are passed. A body whose projects all fail to
        // resolve therefore also gets a global scheme.
        FieldConfigScheme scheme = fieldConfigSchemeManager.createFieldConfigScheme(
                newConfigScheme,
                CustomFieldUtils.buildJiraIssueContexts(projectLongs.length <= 0, projectLongs.length > 0 ? projectLongs : null, null),
                issueTypeList,
                customField);

        // The custom field manager is refreshed after the write so that field objects read later
        // reflect the new scheme.
        customFieldManager.refresh();

        response.put("message", "config scheme id '" + scheme.getId() + "' created for field '" + customField.getName() + "'");
        // The new scheme id is returned both inside the message and as its own configSchemeId key.
        response.put("configSchemeId", scheme.getId());
        return Response.ok(response).build();
    }

    /**
     * @param configSchemeId - id of scheme config to update
     * @param request        - http servlet request
     * @return Response with status, message
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/updateConfigScheme/{configSchemeId}")
    public Response updateConfigSchemeId(String cfJSON, @PathParam("configSchemeId") final long configSchemeId, @Context HttpServletRequest request) throws JSONException {
        log.debug("CustomFieldOptionApi - updateConfigSchemeId");

        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        Map<String, Object> response = new HashMap<>();
        // The keys schemeName, schemeDescription and projects are all optional; an empty string
        // and a missing key are treated alike, so this call cannot set a name or description to
        // empty.
        JSONObject jsonObject = new JSONObject(cfJSON);

        FieldConfigSchemeManager fieldConfigSchemeManager = ComponentAccessor.getOSGiComponentInstanceOfType(FieldConfigSchemeManager.class);
        FieldConfigScheme scheme = fieldConfigSchemeManager.getFieldConfigScheme(configSchemeId);
        if (scheme == null) {
            response.put("message", "custom field scheme id '" + configSchemeId + "' does not exist");
            return Response.serverError().entity(response).build();
        }

        String schemeDescription = "";
        try {
            schemeDescription = jsonObject.get("schemeDescription").toString();
        } catch (JSONException e) {
            log.debug("CustomFieldOptionApi - schemeDescription:empty");
        }

        String schemeName = "";
        try {
            schemeName = jsonObject.get("schemeName").toString();
        } catch (JSONException e) {
            log.debug("CustomFieldOptionApi - schemeName:empty");
        }

        ArrayList<String> projectsJSON = new ArrayList<>();
        try {
            JSONArray jSONArray = jsonObject.getJSONArray("projects");
            for (int i = 0; i < jSONArray.length(); i++) {
                projectsJSON.add(jSONArray.get(i).toString());
            }
        } catch (JSONException e) {
            log.debug("CustomFieldOptionApi - projects:empty");
        }
        log.debug("CustomFieldOptionApi - projects:" + projectsJSON);

        List<Long> projectsList = new ArrayList<>();
        for (String projectKeyOrId : projectsJSON) {
            Project project = null;
            if (toolsHelper.isNumeric(projectKeyOrId)) {
                project = ComponentAccessor.getProjectManager().getProjectObj(Long.parseLong(projectKeyOrId));
            } else {
                project = ComponentAccessor.getProjectManager().getProjectObjByKeyIgnoreCase(projectKeyOrId);
            }

            if (project != null) {
                projectsList.add(project.getId());
            }
        }

        Long[] projectLongs = new Long[projectsList.size()];
        for (int i = 0; i < projectsList.size(); i++) {
            projectLongs[i] = projectsList.get(i);
        }

        // The scheme from an empty builder is used only when a name or description was given, and
        // in that case it is rebuilt from the existing scheme keeping id, field and configs and
        // replacing only the supplied values.
        FieldConfigScheme newConfigScheme = new FieldConfigScheme.Builder().toFieldConfigScheme();
        if (!schemeDescription.equals("") || !schemeName.equals("")) {
            newConfigScheme = new FieldConfigScheme.Builder()
                    .setName(!schemeName.equals("") ? schemeName : scheme.getName())
                    .setDescription(!schemeDescription.equals("") ? schemeDescription : scheme.getDescription())
                    .setFieldId(scheme.getField().getId())
                    .setId(scheme.getId())
                    .setConfigs(scheme.getConfigs())
                    .toFieldConfigScheme();
        }

        // Name or description change with no resolved project: only the scheme's own data is
        // updated and its contexts stay as they are; this branch also covers a body whose projects
        // all failed to resolve.
        if (projectLongs.length == 0 && (!schemeDescription.equals("") || !schemeName.equals(""))) {
            fieldConfigSchemeManager.updateFieldConfigScheme(newConfigScheme);
        } else if (projectLongs.length > 0 && (!schemeDescription.equals("") || !schemeName.equals(""))) {
            // Name or description change with resolved projects: the rebuilt scheme is saved
            // together with contexts for exactly those projects.
            fieldConfigSchemeManager.updateFieldConfigScheme(
                    newConfigScheme,
                    CustomFieldUtils.buildJiraIssueContexts(projectLongs.length <= 0, projectLongs.length > 0 ? projectLongs : null, null),
                    scheme.getField()
            );
        } else {
            // No name or description: if projects were listed but none resolved the call fails;
            // otherwise the existing scheme's contexts are rebuilt from the resolved projects, or
            // made global when no projects were sent, so an empty body {} makes the scheme global.
            if (!projectsJSON.isEmpty() && projectLongs.length == 0) {
                response.put("message", "none of the provided projects exist");
                return Response.serverError().entity(response).build();
            }
            fieldConfigSchemeManager.updateFieldConfigScheme(
                    scheme,
                    CustomFieldUtils.buildJiraIssueContexts(projectLongs.length <= 0, projectLongs.length > 0 ? projectLongs : null, null),
                    scheme.getField()
            );
        }

        // Refreshed on every successful branch, after whichever update ran.
        customFieldManager.refresh();

        response.put("message", "config scheme id '" + configSchemeId + "' was changed");
        return Response.ok(response).build();
    }

    /**
     * @param configSchemeId - id of scheme config to delete
     * @param request        - http servlet request
     * @return Response with status, message
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/removeConfigScheme/{configSchemeId}")
    public Response removeConfigScheme(@PathParam("configSchemeId") final long configSchemeId, @Context HttpServletRequest request) {
        log.debug("CustomFieldOptionApi - removeConfigScheme");

        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        Map<String, Object> response = new HashMap<>();
        // Uses the injected scheme manager; an unknown id returns a 500 whose map also carries
        // status "error".
        FieldConfigScheme fieldConfigScheme = fieldConfigSchemeManager.getFieldConfigScheme(configSchemeId);

        if (fieldConfigScheme == null) {
            response.put("message", "config scheme don't exist");
            response.put("status", "error");
            return Response.serverError().entity(response).build();
        } else {
            // The success message is put into the map before the removal call, which takes only
            // the id.
            response.put("message", "config scheme '" + configSchemeId + "' deleted");
            response.put("status", "done");
            fieldConfigSchemeManager.removeFieldConfigScheme(configSchemeId);
        }

        return Response.ok(response).build();
    }

    /**
     * @param cfJSON  - request body
     * @param request - http servlet request
     * @return Response with status, configSchemeId and custom field id
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/addCustomField")
    public Response addCustomField(String cfJSON, @Context HttpServletRequest request) throws JSONException {
        log.debug("CustomFieldOptionApi - addCustomField");

        if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();

        Map<String, Object> response = new HashMap<>();

        // fieldName and fieldTypeKey are required: jsonObject.get throws JSONException when either
        // is missing and it propagates out of the method, while the remaining keys fall back to
        // defaults as in addConfigScheme.
        JSONObject jsonObject = new JSONObject(cfJSON);
        String fieldName = jsonObject.get("fieldName").toString();

        String schemeName = "Default Configuration Scheme for " + fieldName;
        try {
            schemeName = jsonObject.get("schemeName").toString();
        } catch (JSONException e) {
            log.debug("CustomFieldOptionApi - schemeName:empty");
        }

        String schemeDescription = "Default configuration scheme generated by Extender for Jira";
        try {
            schemeDescription = jsonObject.get("schemeDescription").toString();
        } catch (JSONException e) {
            log.debug("CustomFieldOptionApi - schemeDescription:empty");
        }

        // A missing fieldDescription gives the new field an empty description.
        String fieldDescription = "";
        try {
            fieldDescription = jsonObject.get("fieldDescription").toString();
        } catch (JSONException e) {
            log.debug("CustomFieldOptionApi - description:empty");
        }

        String fieldTypeKey = jsonObject.get("fieldTypeKey").toString();

        ArrayList<String> issueTypesJSON = new ArrayList<>();
        try {
            JSONArray jSONArray = jsonObject.getJSONArray("issueTypes");
            for (int i = 0; i < jSONArray.length(); i++) {
                issueTypesJSON.add(jSONArray.get(i).toString());
            }
        } catch (JSONException e) {
            log.debug("CustomFieldOptionApi - issueTypes:empty");
        }

        ArrayList<String> projectsJSON = new ArrayList<>();
        try {
            JSONArray jSONArray = jsonObject.getJSONArray("projects");
            for (int i = 0; i < jSONArray.length(); i++) {
                projectsJSON.add(jSONArray.get(i).toString());
            }
        } catch (JSONException e) {
            log.debug("CustomFieldOptionApi - projects:empty");
        }

        log.debug("CustomFieldOptionApi - fieldName:" + fieldName);
        log.debug("CustomFieldOptionApi - description:" + fieldDescription);
        log.debug("CustomFieldOptionApi - fieldTypeKey:" + fieldTypeKey);
        log.debug("CustomFieldOptionApi - issueTypes:" + issueTypesJSON);
        log.debug("CustomFieldOptionApi - projects:" + projectsJSON);

        // Any exception from the type lookup is swallowed, so an unknown key ends at the null
        // check below with a 500 naming the key.
        CustomFieldType customFieldTypeForNewCF = null;
        try {
            // get customfieldtype by key to create cf
            customFieldTypeForNewCF = customFieldManager.getCustomFieldType(fieldTypeKey);

        } catch (Exception e) {
            log.debug("CustomFieldOptionApi - fieldTypeKey:not exist");

        }
        if (customFieldTypeForNewCF == null) {
            response.put("message", "field type key '" + fieldTypeKey + "' does not exist");
            return Response.serverError().entity(response).build();
        }

        CustomField customField = null;
        Long fieldConfigSchemeId = null;

        // The field is created with null contexts and issue types and then receives its own
        // configuration scheme in a second step; both steps share this try block.
        try {
            // create cf
            customField = customFieldManager.createCustomField(fieldName, fieldDescription, customFieldTypeForNewCF, customFieldManager.getDefaultSearcher(customFieldTypeForNewCF), null, null);

            // now create config scheme
            FieldConfigScheme newConfigScheme = new FieldConfigScheme.Builder()
                    .setName(schemeName)
                    .setDescription(schemeDescription)
                    .setFieldId(customField.getId())
                    .toFieldConfigScheme();
            // Issue type and project resolution mirrors addConfigScheme: case-insensitive name or
            // id matching with a fallback to id "-1", and projects by numeric id or key, with
            // unresolved ones dropped.
            List<IssueType> issueTypeList = new ArrayList<>();
            IssueTypeManager issueTypeManager = ComponentAccessor.getOSGiComponentInstanceOfType(IssueTypeManager.class);
            for (String issueTypeJSON : issueTypesJSON) {
                for (IssueType issueType : issueTypeManager.getIssueTypes()) {
                    if (issueTypeJSON.equalsIgnoreCase(issueType.getName()) || issueTypeJSON.equalsIgnoreCase(issueType.getId())) {
                        issueTypeList.add(issueType);
                    }
                }
            }
            if (issueTypeList.isEmpty()) {
                issueTypeList.add(issueTypeManager.getIssueType("-1")); //issueTypeManager.getIssueType("-1") = global
            }

            List<Long> projectsList = new ArrayList<>();
            for (String projectKeyOrId : projectsJSON) {
                Project project = null;
                if (toolsHelper.isNumeric(projectKeyOrId)) {
                    project = ComponentAccessor.getProjectManager().getProjectObj(Long.parseLong(projectKeyOrId));
                } else {
                    project = ComponentAccessor.getProjectManager().getProjectObjByKeyIgnoreCase(projectKeyOrId);
                }

                if (project != null) {
                    projectsList.add(project.getId());
                }
            }

            Long[] projectLongs = new Long[projectsList.size()];
            for (int i = 0; i < projectsList.size(); i++) {
                projectLongs[i] = projectsList.get(i);
            }

            log.debug("CustomFieldOptionApi - projectList:" + (projectLongs.length > 0 ? projectLongs.length : null));
            log.debug("CustomFieldOptionApi - global:" + (projectLongs.length <= 0));

            FieldConfigSchemeManager fieldConfigSchemeManager = ComponentAccessor.getOSGiComponentInstanceOfType(FieldConfigSchemeManager.class);
            FieldConfigScheme scheme = fieldConfigSchemeManager.createFieldConfigScheme(
                    newConfigScheme,
                    CustomFieldUtils.buildJiraIssueContexts(projectLongs.length <= 0, projectLongs.length > 0 ? projectLongs : null, null),
                    issueTypeList,
                    customField);
            // Set only when scheme creation completes, so it stays null if an exception is thrown
            // before this point.
            fieldConfigSchemeId = scheme.getId();
        } catch (GenericEntityException e) {
            // A GenericEntityException is logged at debug level only; if it is thrown after the
            // field was created, the request still succeeds with configSchemeId null.
            log.debug("CustomFieldOptionApi - GenericEntityException:" + e.getMessage());
        }

        // Refresh runs whether or not the try block completed, so a field created without its
        // scheme is also picked up.
        customFieldManager.refresh();

        // Success depends only on the field existing; the response then carries the new field id,
        // the scheme id (possibly null) and a message naming the field.
        if (customField == null) {
            response.put("message", "error while creating custom field.");
            return Response.serverError().entity(response).build();
        } else {
            response.put("customFieldId", customField.getId());
            response.put("configSchemeId", fieldConfigSchemeId);
            response.put("message", "custom field '" + customField.getName() + "' created");
        }

        return Response.ok(response).build();
    }

}
