/*
 * Exposes REST endpoints under workflowTools/validators that let a Jira administrator edit the
 * validators of a workflow transition and move them between the workflow, a server clipboard, a
 * library, templates and exported .ejson files. Most position-based edits go through basicAction.
 * It checks permission and license, loads the workflow and transition, and changes the
 * transition's validator list. It then saves either the workflow or, for a template workflow, the
 * template. Template creation and replacement go through extendedAction, and the file import in
 * addAttachment reuses basicAction for its paste case. The class holds only final helpers and
 * constants and leaves persistence to WorkflowFunctionHelper, ToolsHelper and WorkflowManager,
 * with most helper calls receiving the kind string in FUNCTION.
 */
package com.telberia.jira.plugins.extender.workflows.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.plugins.rest.common.multipart.fileupload.CommonsFileUploadFilePart;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.telberia.jira.plugins.extender.workflows.model.clipboard.FunctionClipboard;
import com.telberia.jira.plugins.extender.workflows.model.library.FunctionLibrary;
import com.telberia.jira.plugins.extender.workflows.model.library.FunctionLibraryContainer;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplate;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplateContainer;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Every route in the class is relative to this base, so the file import, for instance, is served
 * at workflowTools/validators/import/file/{type} under the plugin's REST root.
 */
@Path("/workflowTools/validators")
public class ValidatorUtil {

    /**
     * Most debug statements are wrapped in isDebugEnabled checks, so request bodies and uploaded
     * file contents are only concatenated into log text when debug logging is on.
     */
    private final static Logger log = Logger.getLogger(ValidatorUtil.class);
    /**
     * Kind string passed to nearly every helper call; it also prefixes single-template keys, so
     * template 7 is looked up as validator.7.
     */
    private final static String FUNCTION = "validator";
    /**
     * Plugin module type handed to the helpers that filter libraries and render HTML previews and
     * template HTML.
     */
    private final static String PLUGIN_TYPE = "workflow-validator";
    /**
     * Top-level key that an imported function .ejson file must carry; its string value is the
     * storage payload parsed by getWorkflowFunctionFromStorage.
     */
    private final static String JSON_FUNCTION_PLUGIN_TYPE = "extender-function-validators";
    /**
     * Top-level key that an imported template .ejson file must carry; its string value is parsed
     * by getFunctionTemplateFromStorage.
     */
    private final static String JSON_TEMPLATE_PLUGIN_TYPE = "extender-template-validators";
    /**
     * Used only to word user-facing error messages, such as Please attach correct validator
     * *.ejson file.
     */
    private final static String JSON_FUNCTION_NAME = "validator";

    private final WorkflowFunctionHelper workflowFunctionHelper;
    private final WorkflowManager workflowManager;
    private final ToolsHelper toolsHelper;

    public ValidatorUtil(@JiraImport WorkflowManager workflowManager,
                         WorkflowFunctionHelper workflowFunctionHelper,
                         ToolsHelper toolsHelper) {
        this.workflowFunctionHelper = workflowFunctionHelper;
        this.workflowManager = workflowManager;
        this.toolsHelper = toolsHelper;
    }

    /**
     * Adds a disabled attribute to each input and textarea opening tag by plain text replacement,
     * so <input type="text"> becomes <input disabled="true"  type="text">; other form elements
     * such as select are left as they are.
     */
    private String disableAllInputs(String html) {
        return html.replaceAll("<input", "<input disabled=\"true\" ").replaceAll("<textarea", "<textarea disabled=\"true\" ");
    }

    @POST
    @Path("delete")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteFunction(String jsonString) throws JSONException, WorkflowException {
        // Removes the validator at index from, and when from is 999 basicAction empties the whole
        // list instead; delete is one of the actions allowed to run with from equal to to.
        return basicAction(jsonString, "delete");
    }

    @POST
    @Path("disable")
    @Produces(MediaType.APPLICATION_JSON)
    public Response disableFunction(String jsonString) throws JSONException, WorkflowException {
        // Goes through basicAction to WorkflowFunctionHelper.disableFunction, then saves the
        // workflow or template like the other editing actions.
        return basicAction(jsonString, "disable");
    }

    @POST
    @Path("enable")
    @Produces(MediaType.APPLICATION_JSON)
    public Response enableFunction(String jsonString) throws JSONException, WorkflowException {
        // Counterpart of disable; basicAction hands the validator list and position to
        // enableFunctions and then saves.
        return basicAction(jsonString, "enable");
    }


    /* attachments methods
     */

    @POST
    @Path("/import/file/{type}")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Produces(MediaType.APPLICATION_JSON)
    public Response addAttachment(@PathParam("type") String type, @MultipartFormParam("file") Collection<CommonsFileUploadFilePart> fileParts) {
        // Guarded endpoints check administrator rights first and the license second, so a
        // non-admin gets the permission response even when the license is also invalid.
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // The status stays error until an attached file passes every check, so each early failure
        // return below carries status error.
        Map<String, Object> response = new HashMap<>();
        response.put("status", "error");
        // Collects a JSON fragment from the form fields of a toWorkflow upload; it is later
        // wrapped in braces and sent through basicAction as if it were a paste request body.
        String pasteJson = "";
        String templateName = "";
        String templateDescription = "";

        if (log.isDebugEnabled()) log.debug("processing data - start");

        // The type path segment picks the target, compared case-insensitively: toWorkflow and
        // toTemplate read form fields in this first pass, while toLibrary and any other value skip
        // it and go straight to the file loop.
        if (type.equalsIgnoreCase("toWorkflow")) {

            // only unnamed (form field) parts carry the workflow data
            for (CommonsFileUploadFilePart filePart : fileParts) {
                // Named parts are uploaded files and are handled in the second loop; unnamed parts
                // are plain form fields whose body has the form key@@value.
                if (filePart != null && filePart.getName() != null) continue;

                try (InputStream in = filePart.getInputStream()) {
                    String fileContent = IOUtils.toString(in, StandardCharsets.UTF_8);

                    // A field starting with isDraft@@ becomes true if its text contains true
                    // anywhere, else false; basicAction reads isDraft only for copy, library and
                    // file, so the paste issued by this import loads the workflow with its default
                    // of true.
                    if (fileContent.startsWith("isDraft@@")) {
                        if (fileContent.contains("true")) {
                            pasteJson += "\"isDraft\":true,";
                        } else {
                            pasteJson += "\"isDraft\":false,";
                        }
                    } else if (fileContent.startsWith("workflowName@@")) {
                        // Worked example: fields isDraft@@true, workflowName@@Sales and
                        // transitionId@@21 give
                        // "isDraft":true,"workflowName":"Sales","transitionId":"21", with a
                        // trailing comma that the fragment appended later relies on. Only the text
                        // between the first and second @@ is used.
                        pasteJson += "\"workflowName\":\"" + fileContent.split("@@")[1] + "\",";
                    } else if (fileContent.startsWith("transitionId@@")) {
                        pasteJson += "\"transitionId\":\"" + fileContent.split("@@")[1] + "\",";
                    }
                } catch (IOException ex) {
                    // A part that cannot be read is logged at debug level and skipped, and
                    // processing continues with the remaining parts.
                    if (log.isDebugEnabled()) log.debug(ExceptionUtils.getStackTrace(ex));
                }
            }

        } else if (type.equalsIgnoreCase("toTemplate")) {

            // only unnamed (form field) parts carry the template data
            for (CommonsFileUploadFilePart filePart : fileParts) {
                if (filePart != null && filePart.getName() != null) continue;

                try (InputStream in = filePart.getInputStream()) {
                    String fileContent = IOUtils.toString(in, StandardCharsets.UTF_8);

                    if (fileContent.startsWith("templateName@@")) {
                        // The length check covers a field sent with an empty value: templateName@@
                        // splits into a single element, so the name stays empty and a fallback is
                        // chosen later.
                        templateName = fileContent.split("@@").length > 1 ? fileContent.split("@@")[1] : "";
                    } else if (fileContent.startsWith("templateDescription@@")) {
                        templateDescription = fileContent.split("@@").length > 1 ? fileContent.split("@@")[1] : "";
                    }
                } catch (IOException ex) {
                    if (log.isDebugEnabled()) log.debug(ExceptionUtils.getStackTrace(ex));
                }
            }

        } else {
            if (log.isDebugEnabled()) log.debug("processing data - skipp :: toWorkflow");
        }

        if (log.isDebugEnabled()) log.debug("processing data - end :: pasteJson: " + pasteJson);

        // Second pass over all parts: unnamed ones are only read and logged. For toWorkflow,
        // toLibrary and toTemplate, the first named file processed ends the request with a success
        // or an error, so later files are not looked at.
        for (CommonsFileUploadFilePart filePart : fileParts) {
            if (log.isDebugEnabled()) log.debug("file: " + filePart.getName());

            try (InputStream in = filePart.getInputStream()) {
                String fileContent = IOUtils.toString(in, StandardCharsets.UTF_8);


                if (log.isDebugEnabled()) log.debug("fileContent: " + fileContent);

                if (filePart != null && filePart.getName() != null) {

                    // The whole file must be a JSON object; malformed text throws JSONException,
                    // which the catch below turns into the generic attach-correct-file error.
                    JSONObject jsonObject = new JSONObject(fileContent);

                    if (log.isDebugEnabled()) log.debug("toTemplate: " + type);

                    // A template upload needs the template key and any other upload the function
                    // key; isNull is true both when the key is missing and when its value is JSON
                    // null.
                    if (!type.equalsIgnoreCase("toTemplate") && jsonObject.isNull(JSON_FUNCTION_PLUGIN_TYPE)) {
                        response.put("message", "Please attach correct " + JSON_FUNCTION_NAME + " *.ejson file.");
                        return Response.serverError().entity(response).build();
                    } else if (type.equalsIgnoreCase("toTemplate") && jsonObject.isNull(JSON_TEMPLATE_PLUGIN_TYPE)) {
                        response.put("message", "Please attach correct " + JSON_FUNCTION_NAME + " template *.ejson file.");
                        return Response.serverError().entity(response).build();
                    }

                    // The string under the matching key is what the storage parsers below receive.
                    String content = type.equalsIgnoreCase("toTemplate") ? jsonObject.getString(JSON_TEMPLATE_PLUGIN_TYPE) : jsonObject.getString(JSON_FUNCTION_PLUGIN_TYPE);

                    // A null result means the payload could not be turned into a template or
                    // validator object, and it is reported as an invalid definition.
                    Object objectToImport = type.equalsIgnoreCase("toTemplate") ? toolsHelper.getFunctionTemplateFromStorage(content) : workflowFunctionHelper.getWorkflowFunctionFromStorage(FUNCTION, content);

                    if (objectToImport == null) {
                        response.put("message", "Definition of " + JSON_FUNCTION_NAME + " in the imported *.ejson file is invalid.");
                        return Response.serverError().entity(response).build();
                    } else if (type.equalsIgnoreCase("toTemplate")) {
                        FunctionTemplate storageFunctionTemplate = (FunctionTemplate) objectToImport;
                        // A template exported for another function kind can parse but is rejected
                        // here, because its type must equal validator.
                        if (!storageFunctionTemplate.getType().equals(FUNCTION)) {
                            response.put("message", "Definition of " + JSON_FUNCTION_NAME + " in the imported *.ejson file is invalid.");
                            return Response.serverError().entity(response).build();
                        }
                    }

                    if (log.isDebugEnabled()) log.debug("correct function: " + objectToImport.getClass());

                    // Validation is complete at this point; an unrecognised type matches none of
                    // the branches below and the loop moves on to the next part.
                    response.put("status", "done");

                    if (type.equalsIgnoreCase("toWorkflow")) {
                        // Completes the paste body: from -1 with to 999 is an accepted pair in
                        // basicAction, and pasting at from + 1 puts the imported validator at
                        // index 0, or a list at 0, 1, 2. If the form lacked workflowName or
                        // transitionId, basicAction throws JSONException, which the catch below
                        // turns into an error.
                        pasteJson += "\"from\": -1, \"inPosition\": \"\", \"localStorage\": \"" + content + "\", \"outPosition\": \"\", \"to\": 999";
                        return basicAction("{" + pasteJson + "}", "paste");
                    } else if (type.equalsIgnoreCase("toLibrary")) {
                        FunctionLibraryContainer functionLibraryContainer = toolsHelper.getSavedLibraries();

                        int containerSize = 0;
                        // FUNCTION holds validator, so the validator library count is the one
                        // compared with the limit.
                        if (FUNCTION.equals("postFunction")) {
                            containerSize = functionLibraryContainer.getPostFunctionsLibraries().size();
                        } else if (FUNCTION.equals("validator")) {
                            containerSize = functionLibraryContainer.getValidatorsLibraries().size();
                        } else {
                            containerSize = functionLibraryContainer.getConditionsLibraries().size();
                        }

                        // The limit counts entries already stored, so with a limit of 20 and 20
                        // validators stored the upload is refused, while 19 still admits one more.
                        if (containerSize >= toolsHelper.getLibraryMaxLimit()) {
                            response.put("message", "You can have up to " + toolsHelper.getLibraryMaxLimit() + " functions in the library");
                            return Response.serverError().entity(response).build();
                        }

                        // Converts the storage string into a library entry and saves it; no
                        // workflow position is involved.
                        workflowFunctionHelper.convertStorageToFunctionLibraryAndSave(FUNCTION, content);

                        return Response.ok(response).build();
                    } else if (type.equalsIgnoreCase("toTemplate")) {
                        // Template name and description entered in the form take precedence over
                        // the name and description stored in the file.
                        String htmlTemplateName = templateName.equals("") ? "" : templateName;
                        String htmlTemplateDescription = templateDescription.equals("") ? "" : templateDescription;

                        String fileTemplateName = !jsonObject.isNull("name") && !jsonObject.getString("name").equals("") ? jsonObject.getString("name") : "";
                        String fileTemplateDescription = !jsonObject.isNull("description") && !jsonObject.getString("description").equals("") ? jsonObject.getString("description") : "";

                        String lastTemplateName = "";
                        String lastTemplateDescription = (htmlTemplateDescription.equals("")) ? fileTemplateDescription : htmlTemplateDescription;

                        if (log.isDebugEnabled())
                            log.debug("htmlTemplateName: " + htmlTemplateName);

                        if (log.isDebugEnabled())
                            log.debug("htmlTemplateDescription: " + htmlTemplateDescription);

                        if (log.isDebugEnabled())
                            log.debug("fileTemplateName: " + fileTemplateName);

                        if (log.isDebugEnabled())
                            log.debug("fileTemplateDescription: " + fileTemplateDescription);

                        if (log.isDebugEnabled())
                            log.debug("lastTemplateName: " + lastTemplateName);

                        if (log.isDebugEnabled())
                            log.debug("lastTemplateDescription: " + lastTemplateDescription);

                        // Worked example: form name empty and file name Approval gives Approval;
                        // form name Review always wins; both empty gives New template from file
                        // followed by the current time in milliseconds, so repeated unnamed
                        // imports get distinct names.
                        if (fileTemplateName.equals("") && htmlTemplateName.equals("")) {
                            lastTemplateName = "New template from file " + new Date().getTime();
                        } else {
                            lastTemplateName = htmlTemplateName.equals("") ? fileTemplateName : htmlTemplateName;
                        }

                        // Creates the validator template from the storage string under the chosen
                        // name and description.
                        workflowFunctionHelper.convertStorageToFunctionTemplateAndSave(FUNCTION, content, lastTemplateName, lastTemplateDescription);

                        return Response.ok(response).build();
                    }
                }

                if (log.isDebugEnabled()) log.debug("fileContent end");
            } catch (IOException | JSONException | WorkflowException ex) {
                // Read, parse and workflow failures all map to the same attach-correct-file
                // message; the stack trace only appears with debug logging on.
                if (log.isDebugEnabled()) log.debug(ExceptionUtils.getStackTrace(ex));
                response.put("message", "Please attach correct " + JSON_FUNCTION_NAME + " *.ejson file.");
                return Response.serverError().entity(response).build();
            }
        }

        // Reached when no named file was attached, or when the type matched none of toWorkflow,
        // toLibrary and toTemplate.
        if (type.equalsIgnoreCase("toTemplate")) {
            response.put("message", "Please choose any " + JSON_FUNCTION_NAME + " template *.ejson file.");
        } else {
            response.put("message", "Please choose any " + JSON_FUNCTION_NAME + " *.ejson file.");
        }

        return Response.serverError().entity(response).build();
    }


    /* library methods
     */

    @POST
    @Path("/search/library")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLibrarySearch(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // The body must contain searchString; a missing key throws JSONException out of the
        // endpoint.
        JSONObject jsonObject = new JSONObject(jsonString);
        String searchString = jsonObject.getString("searchString");

        Map<String, Object> response = new HashMap<>();
        List<Map<String, Object>> libraryHtml = new ArrayList<>();

        // The helper filters the libraries by searchString; each hit is then flattened into a map
        // with its rank, id, plugin details and rendered HTML.
        List<FunctionLibrary> libraries = workflowFunctionHelper.getFilteredLibraries(FUNCTION, PLUGIN_TYPE, searchString);

        for (FunctionLibrary functionLibrary : libraries) {
            Map<String, Object> library = new HashMap<>();
            library.put("rank", functionLibrary.getRank());
            library.put("id", functionLibrary.getId());
            // Plugin key, name and version pass through getPluginData before being sent, as in
            // every endpoint here that returns plugin details.
            library.put("pluginKey", toolsHelper.getPluginData(functionLibrary.getPluginKey()));
            library.put("pluginName", toolsHelper.getPluginData(functionLibrary.getPluginName()));
            library.put("pluginVersion", toolsHelper.getPluginData(functionLibrary.getPluginVersion()));
            library.put("html", workflowFunctionHelper.getHtmlWorkflowFunctionFromLibrary(FUNCTION, PLUGIN_TYPE, functionLibrary));

            libraryHtml.add(library);
        }

        response.put("libraries", libraryHtml);
        response.put("sortOrder", "");
        response.put("sortType", "");

        // Sort preferences are stored per user as a JSON property under
        // extender-library-sort-data; sortOrder and sortType default to empty strings and are
        // overwritten only when the property has an order key.
        String propertyState = toolsHelper.getUserPropertyValue("extender-library-sort-data");

        // An unparsable property leaves both defaults in place; one with order but no type sets
        // sortOrder and keeps sortType empty, because the exception is swallowed here rather than
        // failing the search.
        try {
            if (propertyState != null && !propertyState.equals("")) {
                jsonObject = new JSONObject(propertyState);
                if (jsonObject.has("order")) {
                    response.put("sortOrder", jsonObject.get("order").toString());
                    response.put("sortType", jsonObject.get("type").toString());
                }
            }
        } catch (Exception ex) {
        }

        // The logged-in user's key and name are echoed back alongside the results.
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        response.put("userKey", currentUser.getKey());
        response.put("userName", currentUser.getName());
        // total is the number of matching libraries returned, not the size of the whole library,
        // and maxLimit is the cap enforced on imports and additions.
        response.put("total", libraryHtml.size());
        response.put("maxLimit", toolsHelper.getLibraryMaxLimit());
        response.put("type", "all");
        response.put("status", "ok");

        return Response.ok(response).build();

    }


    @GET
    @Path("/library/file/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLibraryPositionData(@PathParam("id") int id) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // The only difference from copyFromLibraryPosition is the false passed to
        // trySaveWorkflowFunctionLibraryFromLibraryAndReturn; here the storage string is returned
        // with the entry's plugin details for the library/file route.
        String storage = workflowFunctionHelper.trySaveWorkflowFunctionFromLibraryAndReturn(false, id, FUNCTION);
        Map<String, Object> response = new HashMap<>();

        response.put("storage", storage);

        // The library entry is looked up a second time only to read its plugin details for the
        // response.
        FunctionLibrary functionLibrary = workflowFunctionHelper.getLibraryFormLibrariesContainer(FUNCTION, id, false);

        response.put("pluginName", toolsHelper.getPluginData(functionLibrary.getPluginName()));
        response.put("pluginKey", toolsHelper.getPluginData(functionLibrary.getPluginKey()));
        response.put("pluginVersion", toolsHelper.getPluginData(functionLibrary.getPluginVersion()));

        return Response.ok(response).build();
    }

    @POST
    @Path("/library/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response copyFromLibraryPosition(@PathParam("id") int id) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // Same helper call with true; the resulting storage string is returned with status 201.
        String storage = workflowFunctionHelper.trySaveWorkflowFunctionFromLibraryAndReturn(true, id, FUNCTION);
        Map<String, Object> response = new HashMap<>();
        response.put("storage", storage);
        return Response.ok(response).status(201).build();
    }

    @DELETE
    @Path("/library/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteFromLibraryPosition(@PathParam("id") int id) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // The container is loaded, the entry removed by id, and the whole container written back
        // with saveFunctionLibraryContainer.
        FunctionLibraryContainer functionLibraryContainer = toolsHelper.getSavedLibraries();
        functionLibraryContainer.removeValidatorLibrary(id);
        toolsHelper.saveFunctionLibraryContainer(functionLibraryContainer);

        return Response.ok().build();
    }

    @PUT
    @Path("/library/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response pasteFromLibraryPosition(String jsonString, @PathParam("id") int id) throws JSONException, WorkflowException {
        // Passes the library id from the path so basicAction can find the entry; the body still
        // needs workflowName, transitionId, from and to.
        return basicAction(jsonString, "pasteFromLibrary", id);
    }


    /* view methods
     */

    @POST
    @Path("/getAllFunctions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFunctionHtml(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();

        JSONObject jsonObject = new JSONObject(jsonString);

        // transitionId must be numeric and workflowName present, otherwise JSONException leaves
        // the endpoint.
        int transitionId = jsonObject.getInt("transitionId");
        String workflowName = jsonObject.getString("workflowName");

        // Names containing @@@ are resolved through getWorkflowName before the lookup; other names
        // are used as given.
        if (workflowName.contains("@@@")) {
            workflowName = workflowFunctionHelper.getWorkflowName(workflowName);
        }

        JiraWorkflow jiraWorkflow = workflowFunctionHelper.getEditableWorkflow(workflowName);

        // A missing draft or transition is returned as HTML text with status 200 rather than as an
        // error status.
        if (jiraWorkflow == null) {
            response.put("html", "Workflow '" + workflowName + "' (draft) does not exist.");
            return Response.ok(response).build();
        }

        if (workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId) == null) {
            response.put("html", "Transition for workflow '" + workflowName + "' (draft) does not exist.");
            return Response.ok(response).build();
        }

        // Renders the validators of the transition, and the text from getPluginRemovedText is put
        // in front of that HTML.
        String functionHtml = workflowFunctionHelper.getAllFunctionsPreviewHtml(PLUGIN_TYPE, jiraWorkflow, FUNCTION, transitionId, true);

        response.put("html", toolsHelper.getPluginRemovedText() + functionHtml);
        return Response.ok(response).build();
    }


    /* clipboard methods
     */

    @GET
    @Path("/clipboard/file")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getClipboardData() {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // The stored validator clipboard is read, cleaAuthor is called on it, and it is then
        // serialised by trySaveFunctionClipboardAndReturn; the plugin details come from the same
        // object.
        FunctionClipboard functionClipboard = workflowFunctionHelper.getFunctionClipboard(FUNCTION);
        functionClipboard.cleaAuthor();
        String storage = toolsHelper.trySaveFunctionClipboardAndReturn(false, functionClipboard, FUNCTION);
        Map<String, Object> response = new HashMap<>();
        response.put("storage", storage);
        response.put("pluginName", toolsHelper.getPluginData(functionClipboard.getPluginName()));
        response.put("pluginKey", toolsHelper.getPluginData(functionClipboard.getPluginKey()));
        response.put("pluginVersion", toolsHelper.getPluginData(functionClipboard.getPluginVersion()));
        return Response.ok(response).build();
    }

    @POST
    @Path("/show")
    @Produces(MediaType.APPLICATION_JSON)
    public Response showClipboard(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();
        JSONObject jsonObject = new JSONObject(jsonString);
        String localStorage = jsonObject.getString("localStorage");
        String returnHtml = "";
        // Both sources are rendered first: the server-side clipboard and the storage string sent
        // by the browser as localStorage.
        String clipboardHtml = workflowFunctionHelper.showWorkflowFunctionFromClipboard(FUNCTION, PLUGIN_TYPE);
        String storageHtml = workflowFunctionHelper.showWorkflowFunctionFromStorage(FUNCTION, PLUGIN_TYPE, localStorage);

        FunctionClipboard functionClipboard;

        // A non-empty rendering of the browser storage wins over the server clipboard, and the
        // plugin details are then taken from the source that supplied the HTML.
        if (storageHtml != null && !storageHtml.equals("")) {
            functionClipboard = toolsHelper.getFunctionClipboardFromStorage(localStorage);
            returnHtml = storageHtml;
        } else {
            functionClipboard = toolsHelper.getSavedFunctionClipboard(FUNCTION);
            returnHtml = clipboardHtml;
        }

        if (log.isDebugEnabled())
            log.debug("clipboardHtml: " + ((clipboardHtml != null && !clipboardHtml.equals("")) ? "from clipboard" : "null"));

        if (log.isDebugEnabled())
            log.debug("storageHtml: " + ((storageHtml != null && !storageHtml.equals("")) ? "from storage" : "null"));

        // The result is full when either rendering is non-empty and empty otherwise; with no
        // server clipboard and an empty localStorage string the response carries only status
        // empty.
        if ((clipboardHtml != null && !clipboardHtml.equals("")) || (storageHtml != null && !storageHtml.equals(""))) {
            response.put("status", "full");
            response.put("html", toolsHelper.getPluginRemovedText() + returnHtml);
            // The clipboard object may be null even when HTML exists, in which case null is passed
            // to getPluginData.
            response.put("pluginKey", toolsHelper.getPluginData(functionClipboard != null ? functionClipboard.getPluginKey() : null));
            response.put("pluginName", toolsHelper.getPluginData(functionClipboard != null ? functionClipboard.getPluginName() : null));
            response.put("pluginVersion", toolsHelper.getPluginData(functionClipboard != null ? functionClipboard.getPluginVersion() : null));
        } else {
            response.put("status", "empty");
        }

        return Response.ok(response).build();
    }


    /* templates methods
     */

    @GET
    @Path("/template/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response showTemplate(@PathParam("id") String id) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();

        // The literal id all returns data for all validator templates; any other id is treated as
        // a single template id.
        if (id.equals("all")) {
            response.put("type", "all");
            response.put("data", workflowFunctionHelper.getTemplatesData(FUNCTION));
            response.put("status", "ok");
        } else {
            response.put("type", "template");
            String templateHtml = workflowFunctionHelper.getTemplateHtml(PLUGIN_TYPE, FUNCTION, id);

            if (templateHtml != null && !templateHtml.equals("")) {
                // Single templates are keyed as kind.id, so id 12 is fetched as validator.12.
                FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(FUNCTION + "." + id);
                response.put("pluginKey", toolsHelper.getPluginData(functionTemplate != null ? functionTemplate.getPluginKey() : null));
                response.put("pluginName", toolsHelper.getPluginData(functionTemplate != null ? functionTemplate.getPluginName() : null));
                response.put("pluginVersion", toolsHelper.getPluginData(functionTemplate != null ? functionTemplate.getPluginVersion() : null));
                response.put("status", "ok");
                // replaceAll takes a regular expression, but criteria-item has no special
                // characters, so each literal occurrence is renamed to extender-criteria-item in
                // the returned HTML.
                response.put("data", templateHtml.replaceAll("criteria-item", "extender-criteria-item"));
            } else {
                response.put("status", "error");
            }
        }

        return Response.ok(response).build();
    }


    @GET
    @Path("/template/{id}/details")
    @Produces(MediaType.APPLICATION_JSON)
    public Response showTemplateWithDetails(@PathParam("id") String id) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();
        // Long.parseLong throws NumberFormatException for a non-numeric id, and this lookup runs
        // before the HTML is checked.
        Template template = functionTemplateContainer.getTemplate(FUNCTION, Long.parseLong(id));

        Map<String, Object> response = new HashMap<>();

        response.put("type", "template");
        String templateHtml = workflowFunctionHelper.getTemplateHtml(PLUGIN_TYPE, FUNCTION, id);

        if (templateHtml != null && !templateHtml.equals("")) {
            response.put("status", "ok");
            response.put("data", templateHtml.replaceAll("criteria-item", "extender-criteria-item"));
            response.put("name", template.getName());
            // workflows carries the count returned by countTemplateWorkflows for this template.
            response.put("workflows", workflowFunctionHelper.countTemplateWorkflows(FUNCTION, id));
        } else {
            response.put("status", "error");
        }

        return Response.ok(response).build();
    }


    @POST
    @Path("/template/disable/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response disableTemplate(@PathParam("id") Long id) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // disable passes true and enable passes false as the first argument of activeTemplate; the
        // other arguments are the same.
        workflowFunctionHelper.activeTemplate(true, FUNCTION, id);
        return Response.ok().build();
    }

    @POST
    @Path("/template/enable/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response enableTemplate(@PathParam("id") Long id) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        workflowFunctionHelper.activeTemplate(false, FUNCTION, id);
        return Response.ok().build();
    }

    @DELETE
    @Path("/template/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response changeTemplate(@PathParam("id") Long id) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // Deletes the validator template with this id through the helper; the response has no
        // body.
        workflowFunctionHelper.deleteTemplate(FUNCTION, id);
        return Response.ok().build();
    }

    @POST
    @Path("/template/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response changeTemplate(@PathParam("id") Long id, String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        String templateName = jsonObject.getString("templateName");
        String templateDescription = jsonObject.getString("templateDescription");

        // A missing templateName key throws JSONException before this check; the check rejects an
        // empty name with a server error and a message.
        if (templateName != null && !templateName.equals("")) {
            workflowFunctionHelper.changeTemplate(FUNCTION, id, templateName, templateDescription);
            return Response.ok().build();
        } else {
            Map<String, Object> response = new HashMap<>();
            response.put("status", "error");
            response.put("message", "Please enter template name.");
            return Response.serverError().entity(response).build();
        }
    }

    @GET
    @Path("/template/{id}/draft/details")
    @Produces(MediaType.APPLICATION_JSON)
    public Response showDraftTemplateWithDetails(@PathParam("id") String id) {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();
        Template template = functionTemplateContainer.getTemplate(FUNCTION, Long.parseLong(id));
        Map<String, Object> response = new HashMap<>();

        response.put("type", "template");
        // Same as showTemplateWithDetails except that the HTML comes from getDraftTemplateHtml.
        String templateHtml = workflowFunctionHelper.getDraftTemplateHtml(PLUGIN_TYPE, FUNCTION, id);

        if (templateHtml != null && !templateHtml.equals("")) {
            response.put("status", "ok");
            response.put("data", templateHtml.replaceAll("criteria-item", "extender-criteria-item"));
            response.put("name", template.getName());
            response.put("workflows", workflowFunctionHelper.countTemplateWorkflows(FUNCTION, id));
        } else {
            response.put("status", "error");
        }

        return Response.ok(response).build();
    }

    @GET
    @Path("/template/file/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response copyTemplate(@PathParam("id") Long id) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // Builds the export payload: the storage string, the template's name and description from
        // the template container, and plugin details from the single-template record fetched as
        // validator.id.
        String storage = workflowFunctionHelper.convertFunctionTemplateToStorage(FUNCTION, id);
        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(FUNCTION + "." + id);
        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();
        Template template = functionTemplateContainer.getTemplate(FUNCTION, id);
        Map<String, Object> response = new HashMap<>();

        response.put("storage", storage);
        response.put("templateName", template.getName());
        response.put("templateDescription", template.getDescription());
        response.put("pluginName", toolsHelper.getPluginData(functionTemplate.getPluginName()));
        response.put("pluginKey", toolsHelper.getPluginData(functionTemplate.getPluginKey()));
        response.put("pluginVersion", toolsHelper.getPluginData(functionTemplate.getPluginVersion()));

        return Response.ok(response).build();
    }


    @POST
    @Path("/template/copy/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response copyTemplate(@PathParam("id") Long id, String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        String templateName = jsonObject.getString("templateName");
        String templateDescription = jsonObject.getString("templateDescription");

        // Copies template id under a new name; an empty name is refused with the same message used
        // for renaming.
        if (templateName != null && !templateName.equals("")) {
            workflowFunctionHelper.copyTemplate(FUNCTION, id, templateName, templateDescription);
            return Response.ok().build();
        } else {
            Map<String, Object> response = new HashMap<>();
            response.put("status", "error");
            response.put("message", "Please enter template name.");
            return Response.serverError().entity(response).build();
        }
    }


    /* draft methods
     */

    @POST
    @Path("/view")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getView(String jsonString) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        String workflowName = jsonObject.getString("workflowName");
        int transitionId = jsonObject.getInt("transitionId");
        // from is a comma-separated list of positions, so "0,2" becomes {"0", "2"} and is passed
        // to the preview helper.
        String[] from = jsonObject.getString("from").split(",");

        Map<String, Object> response = new HashMap<>();

        // Template workflows are previewed from the stored template resolved from the workflow
        // name; other workflows are previewed from their editable draft using the positions in
        // from.
        if (workflowFunctionHelper.isTemplateWorkflow(workflowName)) {
            response.put("data", workflowFunctionHelper.getTemplateHtml(PLUGIN_TYPE, FUNCTION, workflowFunctionHelper.getTemplateIdFromWorkflowName(workflowName)));
            response.put("status", "ok");
        } else {
            JiraWorkflow jiraWorkflow = workflowFunctionHelper.getEditableWorkflow(workflowName);
            response.put("data", workflowFunctionHelper.getFunctionsPreviewHtml(PLUGIN_TYPE, jiraWorkflow, FUNCTION, transitionId, from));
            response.put("status", "ok");
        }

        return Response.ok(response).build();
    }

    @POST
    @Path("/clear")
    @Produces(MediaType.APPLICATION_JSON)
    public Response clearClipboard(String jsonString) {
        // Empties the server-side validator clipboard; the request body is not read.
        workflowFunctionHelper.clearWorkflowFunctionClipboard(FUNCTION);
        return Response.ok().build();
    }

    @POST
    @Path("/paste")
    @Produces(MediaType.APPLICATION_JSON)
    public Response pasteFromClipboard(String jsonString) throws JSONException, WorkflowException {
        // Pastes from browser storage or the server clipboard starting at position from + 1; see
        // the paste branch of basicAction.
        return basicAction(jsonString, "paste");
    }

    @POST
    @Path("/copy")
    @Produces(MediaType.APPLICATION_JSON)
    public Response copyFromPosition(String jsonString) throws JSONException, WorkflowException {
        // copy, library and file read isDraft to choose the draft or live workflow, and they
        // return from basicAction before any save.
        return basicAction(jsonString, "copy");
    }

    @POST
    @Path("/file")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFileFromPosition(String jsonString) throws JSONException, WorkflowException {
        return basicAction(jsonString, "file");
    }

    @POST
    @Path("/library")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addToLibrary(String jsonString) throws JSONException, WorkflowException {
        return basicAction(jsonString, "library");
    }

    @POST
    @Path("/clone")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cloneToPosition(String jsonString) throws JSONException, WorkflowException {
        // clone and move depend on the helper result, and a false result is answered with notFound
        // for New Position.
        return basicAction(jsonString, "clone");
    }

    @POST
    @Path("/move")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveToPosition(String jsonString) throws JSONException, WorkflowException {
        return basicAction(jsonString, "move");
    }

    @POST
    @Path("/ungroup")
    @Produces(MediaType.APPLICATION_JSON)
    public Response ungroupTemplate(String jsonString) throws JSONException, WorkflowException {
        // Returns the index string produced by ungroupTemplate in the response body.
        return basicAction(jsonString, "ungroup");
    }

    @PUT
    @Path("/template")
    @Produces(MediaType.APPLICATION_JSON)
    public Response overrideTemplate(String jsonString) throws JSONException {
        // Both template endpoints share extendedAction; the action name decides whether templateId
        // or templateName and templateDescription are read from the body.
        return extendedAction(jsonString, "replaceTemplate");
    }

    @POST
    @Path("/template")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveNewTemplate(String jsonString) throws JSONException {
        return extendedAction(jsonString, "createTemplate");
    }


    /* private methods
     */
    private Response extendedAction(String jsonString, String actionType) throws JSONException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        JSONObject jsonObject = new JSONObject(jsonString);

        // templateId stays -1 and the name fields stay empty for the branch that does not use
        // them; they then only show in the debug log.
        long templateId = -1;
        String templateName = "";
        String templateDescription = "";

        String workflowName = jsonObject.getString("workflowName");
        int transitionId = jsonObject.getInt("transitionId");
        // from lists the positions that make up the template, comma-separated, for example "1,2"
        // for the validators at positions 1 and 2.
        String[] from = jsonObject.getString("from").split(",");

        if (actionType.equals("createTemplate")) {
            templateName = jsonObject.getString("templateName");
            templateDescription = jsonObject.getString("templateDescription");
            if (templateName == null || templateName.equals("")) {
                Map<String, Object> response = new HashMap<>();
                response.put("status", "error");
                response.put("message", "Please enter template name.");
                return Response.serverError().entity(response).build();
            }
        } else {
            templateId = jsonObject.getLong("templateId");
        }

        if (log.isDebugEnabled()) {
            log.debug("workflowName " + workflowName);
            log.debug("transitionId " + transitionId);
            log.debug("from " + from);
            log.debug("templateName " + templateName);
            log.debug("templateDescription " + templateDescription);
            log.debug("templateId " + templateId);
        }

        // extendedAction always works on the editable workflow, whereas basicAction chooses draft
        // or live through isDraft.
        JiraWorkflow jiraWorkflow = workflowFunctionHelper.getEditableWorkflow(workflowName);

        if (jiraWorkflow != null) {
            ActionDescriptor actionDescriptor = workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId);
            if (actionDescriptor != null) {
                // A selection that already contains a template is refused, so templates never
                // nest.
                if (workflowFunctionHelper.hasTemplateInside(FUNCTION, jiraWorkflow, transitionId, from)) {
                    Map<String, Object> response = new HashMap<>();
                    response.put("status", "error");
                    response.put("message", "Template cannot be inside another template.");
                    return Response.serverError().entity(response).build();
                }

                // The template is built from the workflow returned by getClearWorkflow for the
                // selected positions before the editable workflow is changed; only a non-null
                // template leads to the selection being replaced by it and the workflow saved.
                JiraWorkflow newJiraWorkflow = workflowFunctionHelper.getClearWorkflow(FUNCTION, jiraWorkflow, transitionId, from);
                FunctionTemplate functionTemplate = null;

                if (actionType.equals("createTemplate")) {
                    functionTemplate = workflowFunctionHelper.createAndReturnTemplate(newJiraWorkflow, FUNCTION, transitionId, templateName, templateDescription);
                } else if (actionType.equals("replaceTemplate")) {
                    functionTemplate = workflowFunctionHelper.overrideAndReturnTemplate(newJiraWorkflow, FUNCTION, transitionId, templateId);
                }

                if (functionTemplate != null) {
                    workflowFunctionHelper.clearEditableWorkflowAndPasteTemplate(functionTemplate, jiraWorkflow, transitionId, from);
                    workflowFunctionHelper.saveWorkflow(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), jiraWorkflow);

                    return Response.ok().build();
                }
                // Outcomes by case: a null template gives notFound labelled Action Descriptor, a
                // missing transition gives notFound labelled Jira Workflow, and a missing workflow
                // gives 304 Not Modified.
                return toolsHelper.notFound("Action Descriptor");
            }
            return toolsHelper.notFound("Jira Workflow");
        }
        return Response.status(Response.Status.NOT_MODIFIED).build();
    }


    private Response basicAction(String jsonString, String actionType) throws JSONException, WorkflowException {
        // Endpoints without a library id pass 99999; the value is read only by the
        // pasteFromLibrary branch and the debug log.
        return basicAction(jsonString, actionType, 99999);
    }


    private Response basicAction(String jsonString, String actionType, int libraryId) throws JSONException, WorkflowException {
        if (!toolsHelper.isJiraAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // workflowName, transitionId, from and to are required and a missing one throws
        // JSONException; localStorage and isDraft are optional.
        JSONObject jsonObject = new JSONObject(jsonString);
        String workflowName = jsonObject.getString("workflowName");

        // createTemplateWorkflow is called with the incoming workflow name before the from and to
        // checks run.
        workflowFunctionHelper.createTemplateWorkflow(workflowName);

        int transitionId = jsonObject.getInt("transitionId");
        int from = jsonObject.getInt("from");
        int to = jsonObject.getInt("to");
        String localStorage = "";
        boolean isDraft = true;

        // localStorage defaults to an empty string, which the paste branch then passes to
        // getWorkflowFunctionFromStorage.
        try {
            localStorage = jsonObject.getString("localStorage");
        } catch (Exception ex) {
            if (log.isDebugEnabled()) log.debug("request localStorage does not exist");
        }
        // isDraft defaults to true and is read from the body only for copy, library and file, so
        // all other actions load the workflow with isDraft true.
        try {
            if (actionType.equals("copy") || actionType.equals("library") || actionType.equals("file")) {
                isDraft = jsonObject.getBoolean("isDraft");
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) log.debug("request isDraft does not exist");
        }

        if (log.isDebugEnabled()) {
            log.debug("workflowName " + workflowName);
            log.debug("transitionId " + transitionId);
            log.debug("from " + from);
            log.debug("to " + to);
            log.debug("localStorage " + localStorage);
            log.debug("isDraft " + isDraft);
            log.debug("libraryId " + libraryId);
        }

        // An identical from and to returns 304 for move, clone, paste, pasteFromLibrary and
        // ungroup; copy, library, file, disable, enable and delete act on one position and are
        // exempt.
        if (from == to && !actionType.equalsIgnoreCase("copy") && !actionType.equalsIgnoreCase("library") && !actionType.equalsIgnoreCase("file") &&
                !actionType.equalsIgnoreCase("disable") && !actionType.equalsIgnoreCase("enable") && !actionType.equalsIgnoreCase("delete")) {
            return Response.status(Response.Status.NOT_MODIFIED).build();
        }

        // The workflow is loaded draft or live according to isDraft, and the changes below are
        // made through the list returned by getValidators before the save.
        JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflow(workflowName, isDraft);

        if (jiraWorkflow != null) {
            ActionDescriptor actionDescriptor = workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId);

            if (actionDescriptor != null) {
                List<Object> validators = actionDescriptor.getValidators();

                // Accepted positions are a real index, such as 0 to 2 on a list of three, -1 with
                // to 999 as sent by the file import, and 999 with 999, which delete treats as all
                // validators. Any other pair, such as from 3 on three validators, gives notFound.
                if ((from >= 0 && from < validators.size()) || (from == -1 && to == 999) || (from == 999 && to == 999)) {

                    // disable, move, paste, paste from library, delete, copy, clone
                    String ungroupIndex = "";

                    if (actionType.equals("delete")) {
                        if (from == 999) {
                            // Removing from the last index down keeps the remaining indexes valid
                            // during the loop; with three validators it removes 2, then 1, then 0.
                            for (int i = validators.size() - 1; i >= 0; i--) {
                                validators.remove(i);
                            }
                        } else {
                            validators.remove(from);
                        }
                    } else if (actionType.equals("enable")) {
                        // enable and disable pass the list and position to the helpers; disable
                        // also passes an empty string as its second argument.
                        workflowFunctionHelper.enableFunctions(validators, from, FUNCTION);
                    } else if (actionType.equals("disable")) {
                        workflowFunctionHelper.disableFunction(validators, "", from, FUNCTION);
                    } else if (actionType.equals("ungroup")) {
                        // ungroupIndex is set only here and is returned to the client after the
                        // save.
                        ungroupIndex = workflowFunctionHelper.ungroupTemplate(validators, from, FUNCTION);
                    } else if (actionType.equals("pasteFromLibrary")) {
                        if (log.isDebugEnabled()) log.debug("paste from Library");
                        // The entry's rank is incremented and the container saved before the
                        // validator is read from it, so the rank change is stored even if a later
                        // step fails.
                        FunctionLibraryContainer functionLibraryContainer = toolsHelper.getSavedLibraries();
                        functionLibraryContainer.incrementLibraryRankAndSave(FUNCTION, libraryId);
                        toolsHelper.saveFunctionLibraryContainer(functionLibraryContainer);

                        Object validatorToPaste = workflowFunctionHelper.returnWorkflowLibraryObject(FUNCTION, functionLibraryContainer.getById(functionLibraryContainer.getValidatorsLibraries(), libraryId));

                        if (log.isDebugEnabled()) log.debug("paste from Library function " + validatorToPaste);

                        if (validatorToPaste instanceof ValidatorDescriptor) {
                            // Library pastes ignore from and insert at the top: a single validator
                            // at index 0, and a list at 0, 1, 2 in list order, so three library
                            // validators end up first in their stored order.
                            workflowFunctionHelper.pasteFunctionToPosition(FUNCTION, validators, validatorToPaste, 0);
                        } else {
                            // Anything that is not a single ValidatorDescriptor is treated as a
                            // list of validators.
                            List<Object> validatorsToPaste = ((List<Object>) validatorToPaste);
                            int index = 1;
                            for (Object validator : validatorsToPaste) {
                                workflowFunctionHelper.pasteFunctionToPosition(FUNCTION, validators, validator, index - 1);
                                index++;
                            }
                        }
                    } else if (actionType.equals("paste")) {
                        Object objectToPasteFromStorage = workflowFunctionHelper.getWorkflowFunctionFromStorage(FUNCTION, localStorage);
                        Object objectToPasteFromClipboard = workflowFunctionHelper.getWorkflowFunctionFromClipboard(FUNCTION);

                        // With nothing in browser storage and nothing on the server clipboard, the
                        // request ends with 201 and no change, and no save happens.
                        if (objectToPasteFromStorage == null && objectToPasteFromClipboard == null) {
                            return Response.ok().status(201).build();
                        } else {
                            Object validatorToPaste;

                            // Browser storage takes precedence over the server clipboard when both
                            // are present.
                            if (objectToPasteFromStorage == null) {
                                if (log.isDebugEnabled()) log.debug("paste from Clipboard");
                                validatorToPaste = objectToPasteFromClipboard;
                            } else {
                                if (log.isDebugEnabled()) log.debug("paste from Storage");
                                validatorToPaste = objectToPasteFromStorage;
                            }

                            if (validatorToPaste instanceof ValidatorDescriptor) {
                                // Insertion starts just after from: one validator pasted with from
                                // 1 goes to index 2, and a list of two with from 1 goes to indexes
                                // 2 and 3. With the import's from of -1 the first item lands at
                                // index 0.
                                workflowFunctionHelper.pasteFunctionToPosition(FUNCTION, validators, validatorToPaste, from + 1);
                            } else {
                                List<Object> validatorsToPaste = ((List<Object>) validatorToPaste);
                                int index = 1;
                                for (Object validator : validatorsToPaste) {
                                    workflowFunctionHelper.pasteFunctionToPosition(FUNCTION, validators, validator, from + index);
                                    index++;
                                }
                            }
                        }
                    } else {
                        if (actionType.equals("file")) {
                            // file and copy call saveWorkflowFunctionAndReturn the same way apart
                            // from the trailing false; file also parses the returned storage back
                            // with getFunctionClipboardFromStorage to report its plugin details.
                            String storage = workflowFunctionHelper.saveWorkflowFunctionAndReturn(jiraWorkflow, transitionId, FUNCTION, from, "", false);

                            Map<String, Object> response = new HashMap<>();
                            response.put("storage", storage);
                            FunctionClipboard functionClipboard = toolsHelper.getFunctionClipboardFromStorage(storage);
                            response.put("pluginName", toolsHelper.getPluginData(functionClipboard.getPluginName()));
                            response.put("pluginKey", toolsHelper.getPluginData(functionClipboard.getPluginKey()));
                            response.put("pluginVersion", toolsHelper.getPluginData(functionClipboard.getPluginVersion()));
                            return Response.ok(response).status(201).build();
                        } else if (actionType.equals("copy")) {
                            String storage = workflowFunctionHelper.saveWorkflowFunctionAndReturn(jiraWorkflow, transitionId, FUNCTION, from, "");
                            Map<String, Object> response = new HashMap<>();
                            response.put("storage", storage);
                            return Response.ok(response).status(201).build();
                        } else if (actionType.equals("library")) {
                            // The status string from trySaveWorkflowFunctionLibrary is returned
                            // unchanged with HTTP 201.
                            String status = workflowFunctionHelper.trySaveWorkflowFunctionLibrary(jiraWorkflow, transitionId, FUNCTION, from, "");
                            Map<String, Object> response = new HashMap<>();
                            response.put("status", status);
                            return Response.ok(response).status(201).build();
                        } else if (actionType.equals("clone")) {
                            // clone and move change the list through the helpers; a false result
                            // stops the request with notFound before any save.
                            if (!workflowFunctionHelper.cloneFunctionToPosition(validators, from)) {
                                return toolsHelper.notFound("New Position");
                            }
                        } else if (actionType.equals("move")) {
                            if (!workflowFunctionHelper.moveFunctionToPosition(validators, from, to)) {
                                return toolsHelper.notFound("New Position");
                            }
                        }
                    }

                    // save workflow
                    if (workflowFunctionHelper.isTemplateWorkflow(workflowName)) {
                        // For a template workflow the changed list is written back into its
                        // template: the template record is looked up as type.id from the workflow
                        // name, and the workflow named extender-template-type-id is passed to
                        // overrideAndReturnTemplate with the arguments shown.
                        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(workflowFunctionHelper.getTemplateTypeFromWorkflowName(workflowName) + "." + workflowFunctionHelper.getTemplateIdFromWorkflowName(workflowName));
                        workflowFunctionHelper.overrideAndReturnTemplate(true, workflowManager.getWorkflow("extender-template-" + functionTemplate.getType() + "-" + functionTemplate.getId()), functionTemplate.getType(), 11, functionTemplate.getId());
                    } else if (actionType.equals("enable") || actionType.equals("disable") || actionType.equals("delete") || actionType.equals("move") || actionType.equals("pasteFromLibrary") || actionType.equals("paste") || actionType.equals("clone") || actionType.equals("ungroup")) {
                        // Other workflows are saved as the logged-in user after each listed
                        // editing action; copy, library and file never get here because they
                        // return above.
                        workflowFunctionHelper.saveWorkflow(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), jiraWorkflow);
                    }

                    // ungroup reports the index from ungroupTemplate; every other action that gets
                    // this far returns 200 with no body.
                    if (actionType.equals("ungroup")) {
                        Map<String, String> response = new HashMap<>();
                        response.put("index", ungroupIndex);
                        return Response.ok(response).build();
                    }

                    return Response.ok().build();

                } else {
                    // A position outside the accepted pairs is reported as notFound for Workflow
                    // Validator, and nothing is saved.
                    return toolsHelper.notFound("Workflow Validator");
                }
            } else {
                return toolsHelper.notFound("Action Descriptor");
            }
        } else {
            return toolsHelper.notFound("Jira Workflow");
        }
    }
}
