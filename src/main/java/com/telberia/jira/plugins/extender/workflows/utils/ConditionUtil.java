/*
 * Serves REST endpoints under /workflowTools/conditions that edit the condition tree of a workflow
 * transition and move conditions between that tree, a clipboard, a shared library, reusable
 * templates and uploaded export files. Every endpoint first checks administrator rights and then
 * the license, and returns the helper's refusal response when either check fails. Most tree edits
 * go through basicAction, which parses the JSON body, loads the workflow and transition, changes
 * the restriction's conditions, then saves the workflow or refreshes the template that owns it.
 * Positions arrive as dash-separated zero-based indexes such as "0-2" and are turned into the
 * dot-separated one-based paths such as "1.3" that Jira's condition editor utility expects.
 */
package com.telberia.jira.plugins.extender.workflows.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.util.workflow.WorkflowEditorTransitionConditionUtil;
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
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.DescriptorFactory;
import com.opensymphony.workflow.loader.RestrictionDescriptor;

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
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * The only instance fields are the three final helpers set in the constructor, so nothing from one
 * request is kept on this object for the next; all lasting state lives in the workflows,
 * libraries, templates and clipboard that the helpers load and save.
 */
@Path("/workflowTools/conditions")
public class ConditionUtil {
    private static final Logger log = Logger.getLogger(ConditionUtil.class);
    private static final String FUNCTION = "condition";
    private static final String PLUGIN_TYPE = "workflow-condition";
    private static final String JSON_FUNCTION_PLUGIN_TYPE = "extender-function-conditions";
    private static final String JSON_TEMPLATE_PLUGIN_TYPE = "extender-template-conditions";
    private static final String JSON_FUNCTION_NAME = "condition";
    /**
     * Both helpers are used by nearly every endpoint: workflowFunctionHelper loads, edits and
     * saves workflows and converts conditions to and from storage strings, while toolsHelper
     * answers the permission and license checks and reads or writes saved libraries, templates and
     * clipboards.
     */
    private final WorkflowFunctionHelper workflowFunctionHelper;
    private final WorkflowManager workflowManager;
    private final ToolsHelper toolsHelper;

    public ConditionUtil(@JiraImport WorkflowManager workflowManager,
                         WorkflowFunctionHelper workflowFunctionHelper,
                         ToolsHelper toolsHelper) {
        this.workflowManager = workflowManager;
        this.workflowFunctionHelper = workflowFunctionHelper;
        this.toolsHelper = toolsHelper;
    }

    /**
     * Removes one condition or the whole restriction; basicAction reads workflowName, inPosition,
     * outPosition, transitionId, from and to with getString and getInt, so a body missing any of
     * them ends in a JSONException before anything is changed.
     */
    @POST
    @Path("delete")
    @Produces("application/json")
    public Response deleteFunction(String jsonString) throws JSONException, WorkflowException {
        return basicAction(jsonString, "delete");
    }

    /**
     * Delegates to basicAction, which hands the root condition list together with from and
     * inPosition to the helper so it can mark the addressed condition as disabled; the edited
     * workflow is saved afterwards unless it is a template workflow.
     */
    @POST
    @Path("disable")
    @Produces("application/json")
    public Response disableFunction(String jsonString) throws JSONException, WorkflowException {
        return basicAction(jsonString, "disable");
    }

    /**
     * Counterpart of disableFunction: basicAction passes the same root list, from and inPosition
     * to enableFunctions and then saves the workflow or refreshes the owning template.
     */
    @POST
    @Path("enable")
    @Produces("application/json")
    public Response enableFunction(String jsonString) throws JSONException, WorkflowException {
        return basicAction(jsonString, "enable");
    }

    @POST
    @Path("/import/file/{type}")
    @Consumes("multipart/form-data")
    @Produces("application/json")
    public Response addAttachment(@PathParam("type") String type, @MultipartFormParam("file") Collection<CommonsFileUploadFilePart> fileParts) {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            // The response starts as an error so every early return below only has to add a
            // message; the status becomes "done" only after the file has been validated.
            Map<String, Object> response = new HashMap();
            response.put("status", "error");
            String pasteJson = "";
            String templateName = "";
            String templateDescription = "";
            if (log.isDebugEnabled()) {
                log.debug("processing data - start");
            }

            // Builds pasteJson as a run of JSON members, each ending in a comma, that is later
            // wrapped in braces and sent to basicAction. Example: fields "workflowName@@WF" and
            // "transitionId@@11" produce "workflowName":"WF","transitionId":"11", followed by the
            // paste members appended after validation.
            if (type.equalsIgnoreCase("toWorkflow")) {
                for (CommonsFileUploadFilePart filePart : fileParts) {
                    if (filePart == null || filePart.getName() == null) {
                        try (InputStream inputStream = filePart.getInputStream()) {
                            String fileContent = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                            // The draft flag is true whenever the field's text contains "true"
                            // anywhere after the prefix, so "isDraft@@true" gives true and any
                            // other value, including an empty one, gives false.
                            if (fileContent.startsWith("isDraft@@")) {
                                if (fileContent.contains("true")) {
                                    pasteJson = pasteJson + "\"isDraft\":true,";
                                } else {
                                    pasteJson = pasteJson + "\"isDraft\":false,";
                                }
                            } else if (fileContent.startsWith("workflowName@@")) {
                                // split("@@")[1] keeps only the text between the first and the
                                // second "@@", so "workflowName@@WF@@x" yields "WF".
                                pasteJson = pasteJson + "\"workflowName\":\"" + fileContent.split("@@")[1] + "\",";
                            } else if (fileContent.startsWith("transitionId@@")) {
                                pasteJson = pasteJson + "\"transitionId\":\"" + fileContent.split("@@")[1] + "\",";
                            }
                        } catch (IOException ex) {
                            if (log.isDebugEnabled()) {
                                log.debug(ExceptionUtils.getStackTrace(ex));
                            }
                        }
                    }
                }
            } else if (type.equalsIgnoreCase("toTemplate")) {
                // Template imports take the name and description from the form fields; both stay
                // empty when the fields are absent, and are resolved against the values stored in
                // the file further down.
                for (CommonsFileUploadFilePart filePart : fileParts) {
                    if (filePart == null || filePart.getName() == null) {
                        try (InputStream inputStream = filePart.getInputStream()) {
                            String fileContent = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                            if (fileContent.startsWith("templateName@@")) {
                                // The length check matters because String.split drops trailing
                                // empty strings: "templateName@@" splits into a single element,
                                // and the name falls back to an empty string instead of reading
                                // index 1.
                                templateName = fileContent.split("@@").length > 1 ? fileContent.split("@@")[1] : "";
                            } else if (fileContent.startsWith("templateDescription@@")) {
                                templateDescription = fileContent.split("@@").length > 1 ? fileContent.split("@@")[1] : "";
                            }
                        } catch (IOException ex) {
                            if (log.isDebugEnabled()) {
                                log.debug(ExceptionUtils.getStackTrace(ex));
                            }
                        }
                    }
                }
            } else if (log.isDebugEnabled()) {
                log.debug("processing data - skipp :: toWorkflow");
            }

            if (log.isDebugEnabled()) {
                log.debug("processing data - end :: pasteJson: " + pasteJson);
            }

            // Second pass over every part; only parts that have a name are treated as the export
            // file, while the named-less form fields read in the first pass are read again here
            // and then skipped.
            for (CommonsFileUploadFilePart filePart : fileParts) {
                if (log.isDebugEnabled()) {
                    log.debug("file: " + filePart.getName());
                }

                try (InputStream inputStream = filePart.getInputStream()) {
                    String fileContent = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                    if (log.isDebugEnabled()) {
                        log.debug("fileContent: " + fileContent);
                    }

                    // Each named part is parsed as a JSON object; text that is not valid JSON
                    // raises JSONException, which the catch below turns into the "Please attach
                    // correct condition" error.
                    if (filePart != null && filePart.getName() != null) {
                        JSONObject jsonObject = new JSONObject(fileContent);
                        if (log.isDebugEnabled()) {
                            log.debug("toTemplate: " + type);
                        }

                        // A template import is checked for its own key on the next line; any other
                        // import must carry the extender-function-conditions key, otherwise the
                        // request fails at the else branch with a request for a correct condition
                        // file.
                        if (type.equalsIgnoreCase("toTemplate") || !jsonObject.isNull("extender-function-conditions")) {
                            if (type.equalsIgnoreCase("toTemplate") && jsonObject.isNull("extender-template-conditions")) {
                                response.put("message", "Please attach correct condition template *.ejson file.");
                                return Response.serverError().entity(response).build();
                            }

                            // content is the storage string held under the chosen key; it is
                            // parsed only to prove it describes a valid condition or template, and
                            // the same string is then what gets pasted, added to the library or
                            // turned into a template.
                            String content = type.equalsIgnoreCase("toTemplate") ? jsonObject.getString("extender-template-conditions") : jsonObject.getString("extender-function-conditions");
                            Object objectToImport = type.equalsIgnoreCase("toTemplate") ? this.toolsHelper.getFunctionTemplateFromStorage(content) : this.workflowFunctionHelper.getWorkflowFunctionFromStorage("condition", content);
                            // A null result from either storage parser means the string did not
                            // describe a usable condition or template, so the import stops before
                            // anything is written.
                            if (objectToImport == null) {
                                response.put("message", "Definition of condition in the imported *.ejson file is invalid.");
                                return Response.serverError().entity(response).build();
                            }

                            if (type.equalsIgnoreCase("toTemplate")) {
                                FunctionTemplate storageFunctionTemplate = (FunctionTemplate)objectToImport;
                                // The template must be of type "condition", so a template exported
                                // from another function kind is rejected here even though its JSON
                                // key was correct.
                                if (!storageFunctionTemplate.getType().equals("condition")) {
                                    response.put("message", "Definition of condition in the imported *.ejson file is invalid.");
                                    return Response.serverError().entity(response).build();
                                }
                            }

                            if (log.isDebugEnabled()) {
                                log.debug("correct function: " + objectToImport.getClass());
                            }

                            response.put("status", "done");
                            if (type.equalsIgnoreCase("toWorkflow")) {
                                // Completes the paste request with from -1, empty inPosition and
                                // to 999. In basicAction that path skips the parent trimming,
                                // resets a blank root type to AND and inserts at index from + 1 =
                                // 0, so the imported condition lands first in the root list, or
                                // becomes the whole restriction if the transition had none.
                                pasteJson = pasteJson + "\"from\": -1, \"inPosition\": \"\", \"localStorage\": \"" + content + "\", \"outPosition\": \"\", \"to\": 999";
                                return this.basicAction("{" + pasteJson + "}", "paste");
                            }

                            // A library import is refused once the stored condition libraries
                            // already hold getLibraryMaxLimit() entries; for example with a limit
                            // of 20 and 20 stored entries the 21st import returns the "up to 20
                            // functions" message.
                            if (type.equalsIgnoreCase("toLibrary")) {
                                FunctionLibraryContainer functionLibraryContainer = this.toolsHelper.getSavedLibraries();
                                int containerSize = 0;
                                // The type literal is fixed to "condition", so the first two
                                // comparisons never match and the count always comes from
                                // getConditionsLibraries().
                                if ("condition".equals("postFunction")) {
                                    containerSize = functionLibraryContainer.getPostFunctionsLibraries().size();
                                } else if ("condition".equals("validator")) {
                                    containerSize = functionLibraryContainer.getValidatorsLibraries().size();
                                } else {
                                    containerSize = functionLibraryContainer.getConditionsLibraries().size();
                                }

                                if (containerSize >= this.toolsHelper.getLibraryMaxLimit()) {
                                    response.put("message", "You can have up to " + this.toolsHelper.getLibraryMaxLimit() + " functions in the library");
                                    return Response.serverError().entity(response).build();
                                }

                                this.workflowFunctionHelper.convertStorageToFunctionLibraryAndSave("condition", content);
                                return Response.ok(response).build();
                            }

                            // Name priority is form field, then the "name" stored in the file,
                            // then a generated "New template from file <epoch millis>"; the
                            // description takes the form field if given and otherwise the file's
                            // value. Example: empty form field and file name "Approvals" gives
                            // "Approvals".
                            if (type.equalsIgnoreCase("toTemplate")) {
                                String htmlTemplateName = templateName.equals("") ? "" : templateName;
                                String htmlTemplateDescription = templateDescription.equals("") ? "" : templateDescription;
                                String fileTemplateName = !jsonObject.isNull("name") && !jsonObject.getString("name").equals("") ? jsonObject.getString("name") : "";
                                String fileTemplateDescription = !jsonObject.isNull("description") && !jsonObject.getString("description").equals("") ? jsonObject.getString("description") : "";
                                String lastTemplateName = "";
                                String lastTemplateDescription = htmlTemplateDescription.equals("") ? fileTemplateDescription : htmlTemplateDescription;
                                if (log.isDebugEnabled()) {
                                    log.debug("htmlTemplateName: " + htmlTemplateName);
                                    log.debug("htmlTemplateDescription: " + htmlTemplateDescription);
                                    log.debug("fileTemplateName: " + fileTemplateName);
                                    log.debug("fileTemplateDescription: " + fileTemplateDescription);
                                    log.debug("lastTemplateName: " + lastTemplateName);
                                    log.debug("lastTemplateDescription: " + lastTemplateDescription);
                                }

                                if (fileTemplateName.equals("") && htmlTemplateName.equals("")) {
                                    lastTemplateName = "New template from file " + (new Date()).getTime();
                                } else {
                                    lastTemplateName = htmlTemplateName.equals("") ? fileTemplateName : htmlTemplateName;
                                }

                                this.workflowFunctionHelper.convertStorageToFunctionTemplateAndSave("condition", content, lastTemplateName, lastTemplateDescription);
                                return Response.ok(response).build();
                            }
                        } else {
                            response.put("message", "Please attach correct condition *.ejson file.");
                            return Response.serverError().entity(response).build();
                        }
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("fileContent end");
                    }
                } catch (IOException | JSONException | WorkflowException ex) {
                    if (log.isDebugEnabled()) {
                        log.debug(ExceptionUtils.getStackTrace(ex));
                    }

                    response.put("message", "Please attach correct condition *.ejson file.");
                    return Response.serverError().entity(response).build();
                }
            }

            // Reached when no named part ended the request, for example when only form fields were
            // sent, or when the type is not one of the three supported values and the file passed
            // the key check.
            if (type.equalsIgnoreCase("toTemplate")) {
                response.put("message", "Please choose any condition template *.ejson file.");
            } else {
                response.put("message", "Please choose any condition *.ejson file.");
            }

            return Response.serverError().entity(response).build();
        }
    }

    /**
     * Returns the condition libraries matching searchString, each as rank, id, plugin data and
     * rendered HTML, plus the caller's saved sort preference, the current user's key and name, the
     * entry count and the library size limit.
     */
    @POST
    @Path("/search/library")
    @Produces("application/json")
    public Response getLibrarySearch(String jsonString) throws JSONException {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            JSONObject jsonObject = new JSONObject(jsonString);
            String searchString = jsonObject.getString("searchString");
            Map<String, Object> response = new HashMap();
            List<Map<String, Object>> libraryHtml = new ArrayList();
            List<FunctionLibrary> libraries = this.workflowFunctionHelper.getFilteredLibraries("condition", "workflow-condition", searchString);

            for (FunctionLibrary functionLibrary : libraries) {
                Map<String, Object> library = new HashMap();
                library.put("rank", functionLibrary.getRank());
                library.put("id", functionLibrary.getId());
                library.put("pluginKey", this.toolsHelper.getPluginData(functionLibrary.getPluginKey()));
                library.put("pluginName", this.toolsHelper.getPluginData(functionLibrary.getPluginName()));
                library.put("pluginVersion", this.toolsHelper.getPluginData(functionLibrary.getPluginVersion()));
                library.put("html", this.workflowFunctionHelper.getHtmlWorkflowFunctionFromLibrary("condition", "workflow-condition", functionLibrary));
                libraryHtml.add(library);
            }

            response.put("libraries", libraryHtml);
            response.put("sortOrder", "");
            response.put("sortType", "");
            // The sort preference is a per-user property holding JSON with "order" and "type"; a
            // missing or empty value leaves both sort fields as empty strings.
            String propertyState = this.toolsHelper.getUserPropertyValue("extender-library-sort-data");

            // Any parse failure is swallowed so a damaged preference never breaks the search. When
            // "order" exists but "type" is missing, sortOrder is already set before get("type")
            // throws, so the response carries an order with an empty type.
            try {
                if (propertyState != null && !propertyState.equals("")) {
                    jsonObject = new JSONObject(propertyState);
                    if (jsonObject.has("order")) {
                        response.put("sortOrder", jsonObject.get("order").toString());
                        response.put("sortType", jsonObject.get("type").toString());
                    }
                }
            } catch (Exception e) {
            }

            ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            response.put("userKey", currentUser.getKey());
            response.put("userName", currentUser.getName());
            response.put("total", libraryHtml.size());
            response.put("type", "all");
            response.put("maxLimit", this.toolsHelper.getLibraryMaxLimit());
            response.put("status", "ok");
            return Response.ok(response).build();
        }
    }

    /**
     * Exports one library entry as a storage string with its plugin metadata. It differs from
     * copyFromLibraryPosition only in passing false as the first argument and in also returning
     * plugin name, key and version with a 200 status.
     */
    @GET
    @Path("/library/file/{id}")
    @Produces("application/json")
    public Response getLibraryPositionData(@PathParam("id") int id) {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            String storage = this.workflowFunctionHelper.trySaveWorkflowFunctionFromLibraryAndReturn(false, id, "condition");
            Map<String, Object> response = new HashMap();
            response.put("storage", storage);
            // The library entry is looked up a second time only to read its plugin metadata; each
            // value goes through getPluginData before it is placed in the response.
            FunctionLibrary functionLibrary = this.workflowFunctionHelper.getLibraryFormLibrariesContainer("condition", id, false);
            response.put("pluginName", this.toolsHelper.getPluginData(functionLibrary.getPluginName()));
            response.put("pluginKey", this.toolsHelper.getPluginData(functionLibrary.getPluginKey()));
            response.put("pluginVersion", this.toolsHelper.getPluginData(functionLibrary.getPluginVersion()));
            return Response.ok(response).build();
        }
    }

    /**
     * Same helper call as getLibraryPositionData but with true as the first argument; it answers
     * 201 with the storage string and no plugin metadata.
     */
    @POST
    @Path("/library/{id}")
    @Produces("application/json")
    public Response copyFromLibraryPosition(@PathParam("id") int id) {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            String storage = this.workflowFunctionHelper.trySaveWorkflowFunctionFromLibraryAndReturn(true, id, "condition");
            Map<String, Object> response = new HashMap();
            response.put("storage", storage);
            return Response.ok(response).status(201).build();
        }
    }

    /**
     * Read-modify-write of the whole library container: the stored container is loaded, the
     * condition entry with this id is removed from it, and the container is written back with
     * saveFunctionLibraryContainer.
     */
    @DELETE
    @Path("/library/{id}")
    @Produces("application/json")
    public Response deleteFromLibraryPosition(@PathParam("id") int id) {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            FunctionLibraryContainer functionLibraryContainer = this.toolsHelper.getSavedLibraries();
            functionLibraryContainer.removeConditionLibrary(id);
            this.toolsHelper.saveFunctionLibraryContainer(functionLibraryContainer);
            return Response.ok().build();
        }
    }

    /**
     * The only caller that passes a real library id into basicAction; there it selects the entry
     * to paste and whose rank is incremented.
     */
    @PUT
    @Path("/library/{id}")
    @Produces("application/json")
    public Response pasteFromLibraryPosition(String jsonString, @PathParam("id") int id) throws JSONException, WorkflowException {
        return this.basicAction(jsonString, "pasteFromLibrary", id);
    }

    /**
     * Renders a preview of every condition on a transition of the editable workflow. A missing
     * workflow or transition is reported as HTML text inside a 200 response, so callers must read
     * the html field rather than the status code.
     */
    @POST
    @Path("/getAllFunctions")
    @Produces("application/json")
    public Response getFunctionHtml(String jsonString) throws JSONException {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            Map<String, Object> response = new HashMap();
            JSONObject jsonObject = new JSONObject(jsonString);
            int transitionId = jsonObject.getInt("transitionId");
            String workflowName = jsonObject.getString("workflowName");
            // Names containing "@@@" are encoded and are resolved to the real workflow name by the
            // helper before the workflow is looked up.
            if (workflowName.contains("@@@")) {
                workflowName = this.workflowFunctionHelper.getWorkflowName(workflowName);
            }

            JiraWorkflow jiraWorkflow = this.workflowFunctionHelper.getEditableWorkflow(workflowName);
            if (jiraWorkflow == null) {
                response.put("html", "Workflow '" + workflowName + "' (draft) does not exist.");
                return Response.ok(response).build();
            } else if (this.workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId) == null) {
                response.put("html", "Transition for workflow '" + workflowName + "' (draft) does not exist.");
                return Response.ok(response).build();
            } else {
                String functionHtml = this.workflowFunctionHelper.getAllFunctionsPreviewHtml("workflow-condition", jiraWorkflow, "condition", transitionId, true);
                // getPluginRemovedText() is placed in front of the preview HTML, the same prefix
                // used by the clipboard preview in showClipboard.
                response.put("html", this.toolsHelper.getPluginRemovedText() + functionHtml);
                return Response.ok(response).build();
            }
        }
    }

    /**
     * Exports the server-side condition clipboard as a storage string with plugin metadata.
     * cleaAuthor() is called before the storage is built, so the export reflects the clipboard as
     * it stands after that call.
     */
    @GET
    @Path("/clipboard/file")
    @Produces("application/json")
    public Response getClipboardData() {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            FunctionClipboard functionClipboard = this.workflowFunctionHelper.getFunctionClipboard("condition");
            functionClipboard.cleaAuthor();
            String storage = this.toolsHelper.trySaveFunctionClipboardAndReturn(false, functionClipboard, "condition");
            Map<String, Object> response = new HashMap();
            response.put("storage", storage);
            response.put("pluginName", this.toolsHelper.getPluginData(functionClipboard.getPluginName()));
            response.put("pluginKey", this.toolsHelper.getPluginData(functionClipboard.getPluginKey()));
            response.put("pluginVersion", this.toolsHelper.getPluginData(functionClipboard.getPluginVersion()));
            return Response.ok(response).build();
        }
    }

    /**
     * Previews the condition waiting to be pasted, preferring the browser's localStorage copy over
     * the server clipboard. Both are rendered first; status "empty" means neither produced HTML,
     * while "full" adds the chosen HTML and the plugin metadata of the source that was chosen.
     */
    @POST
    @Path("/show")
    @Produces("application/json")
    public Response showClipboard(String jsonString) throws JSONException {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            Map<String, Object> response = new HashMap();
            JSONObject jsonObject = new JSONObject(jsonString);
            String localStorage = jsonObject.getString("localStorage");
            String returnHtml = "";
            String clipboardHtml = this.workflowFunctionHelper.showWorkflowFunctionFromClipboard("condition", "workflow-condition");
            String storageHtml = this.workflowFunctionHelper.showWorkflowFunctionFromStorage("condition", "workflow-condition", localStorage);
            FunctionClipboard functionClipboard;
            // Non-empty storage HTML wins, and the plugin metadata is then read from the parsed
            // storage string; otherwise the saved server clipboard supplies both the HTML and the
            // metadata.
            if (storageHtml != null && !storageHtml.equals("")) {
                functionClipboard = this.toolsHelper.getFunctionClipboardFromStorage(localStorage);
                returnHtml = storageHtml;
            } else {
                functionClipboard = this.toolsHelper.getSavedFunctionClipboard("condition");
                returnHtml = clipboardHtml;
            }

            if (log.isDebugEnabled()) {
                log.debug("clipboardHtml: " + (clipboardHtml != null && !clipboardHtml.equals("") ? "from clipboard" : "null"));
                log.debug("storageHtml: " + (storageHtml != null && !storageHtml.equals("") ? "from storage" : "null"));
            }

            if ((clipboardHtml == null || clipboardHtml.equals("")) && (storageHtml == null || storageHtml.equals(""))) {
                response.put("status", "empty");
            } else {
                response.put("status", "full");
                response.put("html", this.toolsHelper.getPluginRemovedText() + returnHtml);
                // functionClipboard may be null here, in which case null is passed on to
                // getPluginData for each of the three plugin fields.
                response.put("pluginKey", this.toolsHelper.getPluginData(functionClipboard != null ? functionClipboard.getPluginKey() : null));
                response.put("pluginName", this.toolsHelper.getPluginData(functionClipboard != null ? functionClipboard.getPluginName() : null));
                response.put("pluginVersion", this.toolsHelper.getPluginData(functionClipboard != null ? functionClipboard.getPluginVersion() : null));
            }

            return Response.ok(response).build();
        }
    }

    /**
     * With id "all" returns the summary data of every condition template; otherwise renders one
     * template, reads its plugin metadata under the key "condition.<id>", and answers status
     * "error" when the rendered HTML is empty.
     */
    @GET
    @Path("/template/{id}")
    @Produces("application/json")
    public Response showTemplate(@PathParam("id") String id) {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            Map<String, Object> response = new HashMap();
            if (id.equals("all")) {
                response.put("type", "all");
                response.put("data", this.workflowFunctionHelper.getTemplatesData("condition"));
                response.put("status", "ok");
            } else {
                response.put("type", "template");
                String templateHtml = this.workflowFunctionHelper.getTemplateHtml("workflow-condition", "condition", id);
                if (templateHtml != null && !templateHtml.equals("")) {
                    FunctionTemplate functionTemplate = this.toolsHelper.getSingleTemplate("condition." + id);
                    response.put("pluginKey", this.toolsHelper.getPluginData(functionTemplate != null ? functionTemplate.getPluginKey() : null));
                    response.put("pluginName", this.toolsHelper.getPluginData(functionTemplate != null ? functionTemplate.getPluginName() : null));
                    response.put("pluginVersion", this.toolsHelper.getPluginData(functionTemplate != null ? functionTemplate.getPluginVersion() : null));
                    response.put("status", "ok");
                    // replaceAll treats "criteria-item" as a regular expression, which here
                    // matches the literal text, so every occurrence gains the prefix;
                    // "criteria-item-row" becomes "extender-criteria-item-row".
                    response.put("data", templateHtml.replaceAll("criteria-item", "extender-criteria-item"));
                } else {
                    response.put("status", "error");
                }
            }

            return Response.ok(response).build();
        }
    }

    /**
     * Long.parseLong runs before anything is rendered, so a non-numeric id throws
     * NumberFormatException. The template's name and the count of workflows using it are added
     * only when the rendered HTML is non-empty.
     */
    @GET
    @Path("/template/{id}/details")
    @Produces("application/json")
    public Response showTemplateWithDetails(@PathParam("id") String id) {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            FunctionTemplateContainer functionTemplateContainer = this.toolsHelper.getSavedTemplates();
            Template template = functionTemplateContainer.getTemplate("condition", Long.parseLong(id));
            Map<String, Object> response = new HashMap();
            response.put("type", "template");
            String templateHtml = this.workflowFunctionHelper.getTemplateHtml("workflow-condition", "condition", id);
            if (templateHtml != null && !templateHtml.equals("")) {
                response.put("status", "ok");
                response.put("data", templateHtml.replaceAll("criteria-item", "extender-criteria-item"));
                response.put("name", template.getName());
                response.put("workflows", this.workflowFunctionHelper.countTemplateWorkflows("condition", id));
            } else {
                response.put("status", "error");
            }

            return Response.ok(response).build();
        }
    }

    /**
     * Passes true as the first argument of activeTemplate for this route; enableTemplate passes
     * false, and nothing else differs between the two endpoints.
     */
    @POST
    @Path("/template/disable/{id}")
    @Produces("application/json")
    public Response disableTemplate(@PathParam("id") Long id) {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            this.workflowFunctionHelper.activeTemplate(true, "condition", id);
            return Response.ok().build();
        }
    }

    @POST
    @Path("/template/enable/{id}")
    @Produces("application/json")
    public Response enableTemplate(@PathParam("id") Long id) {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            this.workflowFunctionHelper.activeTemplate(false, "condition", id);
            return Response.ok().build();
        }
    }

    /**
     * DELETE counterpart of the POST changeTemplate overload: it removes the condition template
     * with this id and answers 200 with no body.
     */
    @DELETE
    @Path("/template/{id}")
    @Produces("application/json")
    public Response changeTemplate(@PathParam("id") Long id) throws JSONException {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            this.workflowFunctionHelper.deleteTemplate("condition", id);
            return Response.ok().build();
        }
    }

    /**
     * Renames a template. templateName must be present and non-empty; templateDescription must be
     * present as a key because getString throws otherwise, but it may be empty.
     */
    @POST
    @Path("/template/{id}")
    @Produces("application/json")
    public Response changeTemplate(@PathParam("id") Long id, String jsonString) throws JSONException {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            JSONObject jsonObject = new JSONObject(jsonString);
            String templateName = jsonObject.getString("templateName");
            String templateDescription = jsonObject.getString("templateDescription");
            if (templateName != null && !templateName.equals("")) {
                this.workflowFunctionHelper.changeTemplate("condition", id, templateName, templateDescription);
                return Response.ok().build();
            } else {
                Map<String, Object> response = new HashMap();
                response.put("status", "error");
                response.put("message", "Please enter template name.");
                return Response.serverError().entity(response).build();
            }
        }
    }

    /**
     * Same response as showTemplateWithDetails, except the HTML comes from getDraftTemplateHtml;
     * the template name and workflow count are read from the same saved records.
     */
    @GET
    @Path("/template/{id}/draft/details")
    @Produces("application/json")
    public Response showDraftTemplateWithDetails(@PathParam("id") String id) {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            FunctionTemplateContainer functionTemplateContainer = this.toolsHelper.getSavedTemplates();
            Template template = functionTemplateContainer.getTemplate("condition", Long.parseLong(id));
            Map<String, Object> response = new HashMap();
            response.put("type", "template");
            String templateHtml = this.workflowFunctionHelper.getDraftTemplateHtml("workflow-condition", "condition", id);
            if (templateHtml != null && !templateHtml.equals("")) {
                response.put("status", "ok");
                response.put("data", templateHtml.replaceAll("criteria-item", "extender-criteria-item"));
                response.put("name", template.getName());
                response.put("workflows", this.workflowFunctionHelper.countTemplateWorkflows("condition", id));
            } else {
                response.put("status", "error");
            }

            return Response.ok(response).build();
        }
    }

    /**
     * Exports a template for download: the storage string comes from
     * convertFunctionTemplateToStorage, the name and description from the saved Template record,
     * and the plugin metadata from the FunctionTemplate stored under "condition.<id>".
     */
    @GET
    @Path("/template/file/{id}")
    @Produces("application/json")
    public Response copyTemplate(@PathParam("id") Long id) throws JSONException {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            String storage = this.workflowFunctionHelper.convertFunctionTemplateToStorage("condition", id);
            FunctionTemplate functionTemplate = this.toolsHelper.getSingleTemplate("condition." + id);
            FunctionTemplateContainer functionTemplateContainer = this.toolsHelper.getSavedTemplates();
            Template template = functionTemplateContainer.getTemplate("condition", id);
            Map<String, Object> response = new HashMap();
            response.put("storage", storage);
            response.put("templateName", template.getName());
            response.put("templateDescription", template.getDescription());
            response.put("pluginName", this.toolsHelper.getPluginData(functionTemplate.getPluginName()));
            response.put("pluginKey", this.toolsHelper.getPluginData(functionTemplate.getPluginKey()));
            response.put("pluginVersion", this.toolsHelper.getPluginData(functionTemplate.getPluginVersion()));
            return Response.ok(response).build();
        }
    }

    /**
     * Creates a copy of template id under a new name; an empty templateName is rejected with a 500
     * and a message before the helper is called.
     */
    @POST
    @Path("/template/copy/{id}")
    @Produces("application/json")
    public Response copyTemplate(@PathParam("id") Long id, String jsonString) throws JSONException {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            JSONObject jsonObject = new JSONObject(jsonString);
            String templateName = jsonObject.getString("templateName");
            String templateDescription = jsonObject.getString("templateDescription");
            if (templateName != null && !templateName.equals("")) {
                this.workflowFunctionHelper.copyTemplate("condition", id, templateName, templateDescription);
                return Response.ok().build();
            } else {
                Map<String, Object> response = new HashMap();
                response.put("status", "error");
                response.put("message", "Please enter template name.");
                return Response.serverError().entity(response).build();
            }
        }
    }

    /**
     * Renders conditions for display: a template workflow shows its template's HTML, resolved from
     * the id encoded in the workflow name, while an ordinary workflow renders the positions listed
     * in "from". For example "0,2" is split into ["0","2"].
     */
    @POST
    @Path("/view")
    @Produces("application/json")
    public Response getView(String jsonString) throws JSONException {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            JSONObject jsonObject = new JSONObject(jsonString);
            String workflowName = jsonObject.getString("workflowName");
            int transitionId = jsonObject.getInt("transitionId");
            String[] from = jsonObject.getString("from").split(",");
            Map<String, Object> response = new HashMap();
            if (this.workflowFunctionHelper.isTemplateWorkflow(workflowName)) {
                response.put("data", this.workflowFunctionHelper.getTemplateHtml("workflow-condition", "condition", this.workflowFunctionHelper.getTemplateIdFromWorkflowName(workflowName)));
                response.put("status", "ok");
            } else {
                JiraWorkflow jiraWorkflow = this.workflowFunctionHelper.getEditableWorkflow(workflowName);
                response.put("data", this.workflowFunctionHelper.getFunctionsPreviewHtml("workflow-condition", jiraWorkflow, "condition", transitionId, from));
                response.put("status", "ok");
            }

            return Response.ok(response).build();
        }
    }

    /**
     * The request body is ignored; only the condition clipboard is cleared.
     */
    @POST
    @Path("/clear")
    @Produces("application/json")
    public Response clearClipboard(String jsonString) {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            this.workflowFunctionHelper.clearWorkflowFunctionClipboard("condition");
            return Response.ok().build();
        }
    }

    /**
     * Pastes from browser storage if the body's localStorage parses, otherwise from the server
     * clipboard; see the paste branch of basicAction.
     */
    @POST
    @Path("/paste")
    @Produces("application/json")
    public Response pasteFromClipboard(String jsonString) throws JSONException, WorkflowException {
        return this.basicAction(jsonString, "paste");
    }

    /**
     * Returns the storage string of the condition at from/inPosition with status 201; the workflow
     * is not saved because basicAction returns before its save step.
     */
    @POST
    @Path("/copy")
    @Produces("application/json")
    public Response copyFromPosition(String jsonString) throws JSONException, WorkflowException {
        return this.basicAction(jsonString, "copy");
    }

    /**
     * Like copyFromPosition but calls the helper with an extra false argument and also returns
     * plugin metadata, answering 201.
     */
    @POST
    @Path("/file")
    @Produces("application/json")
    public Response getFileFromPosition(String jsonString) throws JSONException, WorkflowException {
        return this.basicAction(jsonString, "file");
    }

    /**
     * Tries to store the addressed condition in the library and returns the helper's status string
     * with 201; the workflow itself is not saved.
     */
    @POST
    @Path("/library")
    @Produces("application/json")
    public Response addToLibrary(String jsonString) throws JSONException, WorkflowException {
        return this.basicAction(jsonString, "library");
    }

    /**
     * Clones the condition at index from inside the parent group of inPosition; basicAction trims
     * inPosition to that parent first.
     */
    @POST
    @Path("/clone")
    @Produces("application/json")
    public Response cloneToPosition(String jsonString) throws JSONException, WorkflowException {
        return this.basicAction(jsonString, "clone");
    }

    /**
     * Moves a condition, possibly between nested groups; a move onto its own place answers 304
     * without loading the workflow.
     */
    @POST
    @Path("/move")
    @Produces("application/json")
    public Response moveToPosition(String jsonString) throws JSONException, WorkflowException {
        return this.basicAction(jsonString, "move");
    }

    /**
     * Dissolves a template group at inPosition; the response carries the index returned by the
     * helper.
     */
    @POST
    @Path("/ungroup")
    @Produces("application/json")
    public Response ungroupTemplate(String jsonString) throws JSONException, WorkflowException {
        return this.basicAction(jsonString, "ungroup");
    }

    /**
     * Replaces the content of the existing template named by templateId with the selected
     * conditions of the transition.
     */
    @PUT
    @Path("/template")
    @Produces("application/json")
    public Response overrideTemplate(String jsonString) throws JSONException {
        return this.extendedAction(jsonString, "replaceTemplate");
    }

    /**
     * Turns the selected conditions of the transition into a new template named by templateName.
     */
    @POST
    @Path("/template")
    @Produces("application/json")
    public Response saveNewTemplate(String jsonString) throws JSONException {
        return this.extendedAction(jsonString, "createTemplate");
    }

    /**
     * Shared path for creating or replacing a template from selected conditions. It first rejects
     * selections that already contain a template, then builds a separate workflow holding only the
     * selected conditions, creates or overrides the template from it, and only after that replaces
     * the selection in the editable workflow with the template and saves that workflow as the
     * current user.
     */
    private Response extendedAction(String jsonString, String actionType) throws JSONException {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            JSONObject jsonObject = new JSONObject(jsonString);
            long templateId = -1L;
            String templateName = "";
            String templateDescription = "";
            String workflowName = jsonObject.getString("workflowName");
            int transitionId = jsonObject.getInt("transitionId");
            String[] from = jsonObject.getString("from").split(",");
            // Creation requires a non-empty templateName; replacement instead requires a numeric
            // templateId, and getLong throws JSONException when it is missing.
            if (actionType.equals("createTemplate")) {
                templateName = jsonObject.getString("templateName");
                templateDescription = jsonObject.getString("templateDescription");
                if (templateName == null || templateName.equals("")) {
                    Map<String, Object> response = new HashMap();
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

            // Both actions work on the editable workflow; when none exists the request answers 304
            // Not Modified rather than an error.
            JiraWorkflow jiraWorkflow = this.workflowFunctionHelper.getEditableWorkflow(workflowName);
            if (jiraWorkflow != null) {
                ActionDescriptor actionDescriptor = this.workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId);
                if (actionDescriptor != null) {
                    if (this.workflowFunctionHelper.hasTemplateInside("condition", jiraWorkflow, transitionId, from)) {
                        Map<String, Object> response = new HashMap();
                        response.put("status", "error");
                        response.put("message", "Template cannot be inside another template.");
                        return Response.serverError().entity(response).build();
                    }

                    // The template is built from this cleared copy before the editable workflow is
                    // touched, so the template keeps the selected conditions even though they are
                    // removed from the transition in the next step.
                    JiraWorkflow newJiraWorkflow = this.workflowFunctionHelper.getClearWorkflow("condition", jiraWorkflow, transitionId, from);
                    FunctionTemplate functionTemplate = null;
                    if (actionType.equals("createTemplate")) {
                        functionTemplate = this.workflowFunctionHelper.createAndReturnTemplate(newJiraWorkflow, "condition", transitionId, templateName, templateDescription);
                    } else if (actionType.equals("replaceTemplate")) {
                        functionTemplate = this.workflowFunctionHelper.overrideAndReturnTemplate(newJiraWorkflow, "condition", transitionId, templateId);
                    }

                    // A null template from either helper call ends the request with a not-found
                    // response and the editable workflow is neither changed nor saved.
                    if (functionTemplate != null) {
                        this.workflowFunctionHelper.clearEditableWorkflowAndPasteTemplate(functionTemplate, jiraWorkflow, transitionId, from);
                        this.workflowFunctionHelper.saveWorkflow(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), jiraWorkflow);
                        return Response.ok().build();
                    } else {
                        return this.toolsHelper.notFound("Action Descriptor");
                    }
                } else {
                    return this.toolsHelper.notFound("Jira Workflow");
                }
            } else {
                return Response.status(Response.Status.NOT_MODIFIED).build();
            }
        }
    }

    /**
     * Actions that do not use the library pass 99999 as libraryId; only the pasteFromLibrary
     * action ever reads it.
     */
    private Response basicAction(String jsonString, String actionType) throws JSONException, WorkflowException {
        return this.basicAction(jsonString, actionType, 99999);
    }

    /**
     * Central editor for a transition's condition tree. After the admin and license checks it
     * reads the position fields, loads the workflow and transition, and dispatches on actionType.
     * Export-style actions (file, copy, library) return immediately without saving; every other
     * handled action falls through to the final block that saves the workflow or refreshes the
     * owning template.
     */
    private Response basicAction(String jsonString, String actionType, int libraryId) throws JSONException, WorkflowException {
        if (!this.toolsHelper.isJiraAdministrator()) {
            return this.toolsHelper.permissionViolation();
        } else if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        } else {
            JSONObject jsonObject = new JSONObject(jsonString);
            String workflowName = jsonObject.getString("workflowName");
            // Runs for every action type, before the no-op move check below, so it is executed
            // even for requests that end with 304.
            this.workflowFunctionHelper.createTemplateWorkflow(workflowName);
            // All five position fields are required for every action type; getString and getInt
            // throw JSONException when a key is absent, before anything is loaded.
            String inPosition = jsonObject.getString("inPosition");
            String outPosition = jsonObject.getString("outPosition");
            int transitionId = jsonObject.getInt("transitionId");
            int from = jsonObject.getInt("from");
            int to = jsonObject.getInt("to");
            String localStorage = "";
            boolean isDraft = true;

            // localStorage is optional: a missing key leaves it empty, which makes the storage
            // lookup in the paste branch fall back to the server clipboard.
            try {
                localStorage = jsonObject.getString("localStorage");
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("request localStorage does not exist");
                }
            }

            // isDraft is read only for copy, library and file; every other action keeps the
            // default true when loading the workflow.
            try {
                if (actionType.equals("copy") || actionType.equals("library") || actionType.equals("file")) {
                    isDraft = jsonObject.getBoolean("isDraft");
                }
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("request isDraft does not exist");
                }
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

            // A move from index 2 to index 2 with equal inPosition and outPosition, for example
            // "0" and "0", changes nothing, so it answers 304 Not Modified without loading the
            // workflow.
            if ((!actionType.equals("move") || from != to || !inPosition.equals(outPosition)) &&
                    (actionType.equals("move") || inPosition != null)) {
                JiraWorkflow jiraWorkflow = this.workflowFunctionHelper.getWorkflow(workflowName, isDraft);
                if (jiraWorkflow != null) {
                    ActionDescriptor actionDescriptor = this.workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId);
                    // Jira's editor utility is used only for deletions, here and after a
                    // cross-group move, because it addresses conditions by dotted one-based paths.
                    WorkflowEditorTransitionConditionUtil wetcu = new WorkflowEditorTransitionConditionUtil();
                    if (actionDescriptor != null) {
                        String ungroupIndex = "";
                        if (actionType.equals("delete")) {
                            // from 999 with an empty inPosition means the whole restriction is
                            // removed, which drops every condition on the transition at once.
                            if (from == 999 && (inPosition == null || inPosition.equals(""))) {
                                actionDescriptor.setRestriction((RestrictionDescriptor)null);
                            } else {
                                StringBuilder jiraPosition = new StringBuilder();
                                // inPosition holds the full path to the condition being deleted;
                                // each dash segment is raised by one and joined with dots, so
                                // "0-2" becomes "1.3" and "4" becomes "5".
                                String[] indexTable = inPosition.split("\\-");

                                for(int i = 0; i < indexTable.length; ++i) {
                                    if (jiraPosition.length() > 0) {
                                        jiraPosition.append(".");
                                    }

                                    jiraPosition.append(Integer.parseInt(indexTable[i]) + 1);
                                }

                                if (log.isDebugEnabled()) {
                                    log.debug("from: " + from);
                                    log.debug("inPosition: " + inPosition);
                                    log.debug("jiraPosition: " + jiraPosition);
                                }

                                wetcu.deleteCondition(actionDescriptor, jiraPosition.toString());
                            }
                        } else {
                            ConditionsDescriptor conditionsDescriptor;
                            // enable, disable and ungroup all start from the root condition list
                            // and let the helper walk to the addressed item using from and
                            // inPosition.
                            if (actionType.equals("enable")) {
                                conditionsDescriptor = actionDescriptor.getRestriction().getConditionsDescriptor();
                                this.workflowFunctionHelper.enableFunctions(conditionsDescriptor.getConditions(), from, inPosition, "condition");
                            } else if (actionType.equals("disable")) {
                                conditionsDescriptor = actionDescriptor.getRestriction().getConditionsDescriptor();
                                this.workflowFunctionHelper.disableFunction(conditionsDescriptor.getConditions(), from, inPosition, "condition", "");
                            } else if (actionType.equals("ungroup")) {
                                conditionsDescriptor = actionDescriptor.getRestriction().getConditionsDescriptor();
                                ungroupIndex = this.workflowFunctionHelper.ungroupTemplate(conditionsDescriptor.getConditions(), inPosition, "condition");
                                // After ungrouping, a blank or "null" root type is reset to AND so
                                // the flattened list has a valid join type.
                                this.setConditionDescriptorType(conditionsDescriptor);
                            } else if (!actionType.equals("paste") && !actionType.equals("pasteFromLibrary")) {
                                // file, copy and library answer with 201 directly from here, so
                                // they skip the save block at the end and leave the workflow
                                // untouched.
                                if (actionType.equals("file")) {
                                    String storage = this.workflowFunctionHelper.saveWorkflowFunctionAndReturn(jiraWorkflow, transitionId, "condition", from, inPosition, false);
                                    Map<String, Object> response = new HashMap();
                                    response.put("storage", storage);
                                    FunctionClipboard functionClipboard = this.toolsHelper.getFunctionClipboardFromStorage(storage);
                                    response.put("pluginName", this.toolsHelper.getPluginData(functionClipboard.getPluginName()));
                                    response.put("pluginKey", this.toolsHelper.getPluginData(functionClipboard.getPluginKey()));
                                    response.put("pluginVersion", this.toolsHelper.getPluginData(functionClipboard.getPluginVersion()));
                                    return Response.ok(response).status(201).build();
                                }

                                String status;
                                if (actionType.equals("copy")) {
                                    status = this.workflowFunctionHelper.saveWorkflowFunctionAndReturn(jiraWorkflow, transitionId, "condition", from, inPosition);
                                    Map<String, Object> response = new HashMap();
                                    response.put("storage", status);
                                    return Response.ok(response).status(201).build();
                                }

                                if (actionType.equals("library")) {
                                    status = this.workflowFunctionHelper.trySaveWorkflowFunctionLibrary(jiraWorkflow, transitionId, "condition", from, inPosition);
                                    Map<String, Object> response = new HashMap();
                                    response.put("status", status);
                                    return Response.ok(response).status(201).build();
                                }

                                if (actionType.equals("clone")) {
                                    conditionsDescriptor = actionDescriptor.getRestriction().getConditionsDescriptor();
                                    List<Object> conditions = conditionsDescriptor.getConditions();
                                    // inPosition addresses the clicked condition, so it is cut
                                    // back to its parent group before cloning: "3" becomes the
                                    // root "", which also gets a valid join type, and "0-3"
                                    // becomes "0" by dropping its last two characters.
                                    if (inPosition.length() == 1) {
                                        inPosition = "";
                                        this.setConditionDescriptorType(conditionsDescriptor);
                                    } else {
                                        inPosition = inPosition.substring(0, inPosition.length() - 2);
                                    }

                                    conditions = this.workflowFunctionHelper.getConditionFromIndex(conditions, inPosition);
                                    this.workflowFunctionHelper.cloneFunctionToPosition(conditions, from);
                                } else if (actionType.equals("move")) {
                                    List<Object> conditions = actionDescriptor.getRestriction().getConditionsDescriptor().getConditions();
                                    // Three move cases: both positions at the root, both in the
                                    // same group, or between different groups; the first two
                                    // reorder one list in place.
                                    if (inPosition.equals("") && outPosition.equals("")) {
                                        this.workflowFunctionHelper.moveFunctionToPosition(conditions, from, to);
                                    } else if (inPosition.equals(outPosition)) {
                                        conditions = this.workflowFunctionHelper.getConditionFromIndex(conditions, inPosition);
                                        this.workflowFunctionHelper.moveFunctionToPosition(conditions, from, to);
                                    } else {
                                        // Cross-group move: the condition is inserted into the
                                        // target list first and the original is then deleted by
                                        // its Jira path. Because the insertion can shift the
                                        // original's position, the deletion path in jiraCount is
                                        // adjusted case by case below.
                                        List<Object> insideConditionIn = this.workflowFunctionHelper.getConditionFromIndex(conditions, inPosition);
                                        List<Object> insideConditionOut = this.workflowFunctionHelper.getConditionFromIndex(conditions, outPosition);
                                        Object movedCondition = insideConditionIn.get(from);
                                        // jiraCount is the plain dotted path of the source
                                        // condition; with inPosition "0" and from 1 the position
                                        // "0-1" becomes "1.2".
                                        String jiraCount = this.getPropertyJiraCountForUtil("skip", inPosition + "-" + from, inPosition, outPosition);
                                        StringBuilder newJiraCount = new StringBuilder();
                                        String inPositionFull = (!inPosition.equals("") ? inPosition + "-" : "") + from;
                                        String outPositionFull = (!outPosition.equals("") ? outPosition + "-" : "") + to;
                                        if (log.isDebugEnabled()) {
                                            log.debug("inPosition:" + inPosition);
                                            log.debug("outPosition:" + outPosition);
                                            log.debug("inPositionFull:" + inPositionFull);
                                            log.debug("outPositionFull:" + outPositionFull);
                                            log.debug("jiraCount: " + jiraCount);
                                        }

                                        // Target is an ancestor slot in front of the source's
                                        // branch. Example: inPosition "0", from 1, outPosition "",
                                        // to 0 gives "0-1" and "0"; inserting at root index 0
                                        // pushes group 0 to index 1, so the digit at depth 0 is
                                        // raised and "1.2" becomes "2.2".
                                        if (inPositionFull.startsWith(outPositionFull)) {
                                            if (log.isDebugEnabled()) {
                                                log.debug("last newJiraCount: math");
                                            }

                                            int indexToChange = outPositionFull.split("-").length - 1;
                                            String[] jiraCountTable = jiraCount.split("\\.");

                                            for(int i = 0; i < jiraCountTable.length; ++i) {
                                                if (newJiraCount.length() > 0) {
                                                    newJiraCount.append(".");
                                                }

                                                if (i == indexToChange) {
                                                    newJiraCount.append(Integer.parseInt(jiraCountTable[i]) + 1);
                                                } else {
                                                    newJiraCount.append(jiraCountTable[i]);
                                                }
                                            }
                                        } else if (inPosition.startsWith(outPosition)) {
                                            if (log.isDebugEnabled()) {
                                                log.debug("last newJiraCount: partial");
                                            }

                                            boolean useJiraCount = false;
                                            String[] inPositionTable = inPositionFull.split("-");
                                            String[] outPositionTable = outPositionFull.split("-");

                                            // Example: inPosition "0", from 1, outPosition "", to
                                            // 2 compares 2 with 0 at depth 0, so useJiraCount is
                                            // true and "1.2" is kept. With inPosition "1", from 0,
                                            // outPosition "", to 0 no index is greater and the
                                            // partial path "3.1" is used.
                                            for(int i = 0; i < inPositionTable.length; ++i) {
                                                if (outPositionTable.length >= i + 1 && Integer.parseInt(outPositionTable[i]) > Integer.parseInt(inPositionTable[i])) {
                                                    useJiraCount = true;
                                                    break;
                                                }
                                            }

                                            if (log.isDebugEnabled()) {
                                                log.debug("last useJiraCount: " + useJiraCount);
                                                log.debug("last lastJiraCount: " + useJiraCount);
                                            }

                                            if (useJiraCount) {
                                                newJiraCount = new StringBuilder(jiraCount);
                                            } else {
                                                newJiraCount.append(this.getPropertyJiraCountForUtil("partial", inPosition + "-" + from, inPosition, outPosition));
                                            }
                                        } else {
                                            // Target lies in an unrelated branch, so the insertion
                                            // cannot shift the source and its plain path is
                                            // deleted.
                                            if (log.isDebugEnabled()) {
                                                log.debug("last newJiraCount: skip");
                                            }

                                            newJiraCount.append(jiraCount);
                                        }

                                        if (log.isDebugEnabled()) {
                                            log.debug("last newJiraCount:" + newJiraCount);
                                        }

                                        // Insert before delete keeps the moved object reachable;
                                        // the deletion path was computed for the list after this
                                        // insertion.
                                        insideConditionOut.add(to, movedCondition);
                                        wetcu.deleteCondition(actionDescriptor, newJiraCount.toString());
                                    }
                                }
                            } else {
                                Object conditionToPaste;
                                // Browser storage wins over the server clipboard; when neither
                                // yields a condition the request answers 201 and returns before
                                // the save step, so nothing is written.
                                if (actionType.equals("paste")) {
                                    Object objectToPasteFromStorage = this.workflowFunctionHelper.getWorkflowFunctionFromStorage("condition", localStorage);
                                    Object objectToPasteFromClipboard = this.workflowFunctionHelper.getWorkflowFunctionFromClipboard("condition");
                                    if (objectToPasteFromStorage == null && objectToPasteFromClipboard == null) {
                                        return Response.ok().status(201).build();
                                    }

                                    if (objectToPasteFromStorage == null) {
                                        if (log.isDebugEnabled()) {
                                            log.debug("paste from Clipboard");
                                        }

                                        conditionToPaste = objectToPasteFromClipboard;
                                    } else {
                                        if (log.isDebugEnabled()) {
                                            log.debug("paste from Storage");
                                        }

                                        conditionToPaste = objectToPasteFromStorage;
                                    }
                                } else {
                                    if (log.isDebugEnabled()) {
                                        log.debug("paste from Library");
                                    }

                                    // Pasting from the library increments that entry's rank and
                                    // saves the container before the condition object is built
                                    // from the entry with libraryId.
                                    FunctionLibraryContainer functionLibraryContainer = this.toolsHelper.getSavedLibraries();
                                    functionLibraryContainer.incrementLibraryRankAndSave("condition", libraryId);
                                    this.toolsHelper.saveFunctionLibraryContainer(functionLibraryContainer);
                                    conditionToPaste = this.workflowFunctionHelper.returnWorkflowLibraryObject("condition", functionLibraryContainer.getById(functionLibraryContainer.getConditionsLibraries(), libraryId));
                                }

                                conditionsDescriptor = null;
                                RestrictionDescriptor restrictionDescriptor = null;
                                boolean createNewConditions = false;
                                // A transition without conditions gets a new restriction whose
                                // root group joins with AND, and it is attached to the transition
                                // at once.
                                if (actionDescriptor.getRestriction() == null) {
                                    restrictionDescriptor = new RestrictionDescriptor();
                                    conditionsDescriptor = DescriptorFactory.getFactory().createConditionsDescriptor();
                                    conditionsDescriptor.setType("AND");
                                    restrictionDescriptor.setConditionsDescriptor(conditionsDescriptor);
                                    actionDescriptor.setRestriction(restrictionDescriptor);
                                    createNewConditions = true;
                                }

                                conditionsDescriptor = actionDescriptor.getRestriction().getConditionsDescriptor();
                                List<Object> conditions = conditionsDescriptor.getConditions();
                                if (createNewConditions) {
                                    // On a fresh restriction a pasted group becomes the root
                                    // itself, replacing the empty AND group; a single condition is
                                    // inserted at index 0 of that group.
                                    if (conditionToPaste instanceof ConditionsDescriptor) {
                                        restrictionDescriptor.setConditionsDescriptor((ConditionsDescriptor)conditionToPaste);
                                        actionDescriptor.setRestriction(restrictionDescriptor);
                                    } else {
                                        this.workflowFunctionHelper.pasteFunctionToPosition("condition", conditions, conditionToPaste, 0);
                                    }
                                } else {
                                    // from >= 0 means "paste after the item at inPosition", so the
                                    // path is cut back to its parent and the insertion index is
                                    // from + 1; for example inPosition "0-2" and from 2 insert at
                                    // index 3 of group "0". With from -1 the paste goes to index 0
                                    // of the group named by inPosition, and an empty inPosition
                                    // means the root.
                                    if (from >= 0) {
                                        if (inPosition.length() == 1) {
                                            inPosition = "";
                                            this.setConditionDescriptorType(conditionsDescriptor);
                                        } else {
                                            inPosition = inPosition.substring(0, inPosition.length() - 2);
                                        }
                                    } else if (inPosition.equals("")) {
                                        this.setConditionDescriptorType(conditionsDescriptor);
                                    }

                                    conditions = this.workflowFunctionHelper.getConditionFromIndex(conditions, inPosition);
                                    this.workflowFunctionHelper.pasteFunctionToPosition("condition", conditions, conditionToPaste, from + 1);
                                }
                            }
                        }

                        // A template workflow is not passed to saveWorkflow; instead the template
                        // is refreshed from the workflow named "extender-template-<type>-<id>",
                        // using transition id 11. Ordinary workflows are saved as the current user
                        // for every mutating action type listed.
                        if (this.workflowFunctionHelper.isTemplateWorkflow(workflowName)) {
                            FunctionTemplate functionTemplate = this.toolsHelper.getSingleTemplate(this.workflowFunctionHelper.getTemplateTypeFromWorkflowName(workflowName) + "." + this.workflowFunctionHelper.getTemplateIdFromWorkflowName(workflowName));
                            this.workflowFunctionHelper.overrideAndReturnTemplate(true, this.workflowManager.getWorkflow("extender-template-" + functionTemplate.getType() + "-" + functionTemplate.getId()), functionTemplate.getType(), 11, functionTemplate.getId());
                        } else if (actionType.equals("enable") || actionType.equals("disable") || actionType.equals("delete") || actionType.equals("move") || actionType.equals("pasteFromLibrary") || actionType.equals("paste") || actionType.equals("clone") || actionType.equals("ungroup")) {
                            this.workflowFunctionHelper.saveWorkflow(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), jiraWorkflow);
                        }

                        // Only ungroup returns a body, carrying the index produced by the helper;
                        // every other action that reaches here answers 200 with no entity.
                        if (actionType.equals("ungroup")) {
                            Map<String, String> response = new HashMap();
                            response.put("index", ungroupIndex);
                            return Response.ok(response).build();
                        } else {
                            return Response.ok().build();
                        }
                    } else {
                        return this.toolsHelper.notFound("Action Descriptor");
                    }
                } else {
                    return this.toolsHelper.notFound("Jira Workflow");
                }
            } else {
                return Response.status(Response.Status.NOT_MODIFIED).build();
            }
        }
    }

    /**
     * Converts a dash-separated zero-based position into a dotted one-based Jira path by adding 1
     * to each segment, or 2 at incrementIndex in "partial" mode to allow for a sibling inserted in
     * front. With type "skip", "0-1" becomes "1.2".
     */
    private String getPropertyJiraCountForUtil(String type, String extenderPosition, String inPosition, String outPosition) {
        if (log.isDebugEnabled()) {
            log.debug("type: " + type);
            log.debug("extenderPosition: " + extenderPosition);
            log.debug("inPosition: " + inPosition);
            log.debug("outPosition: " + outPosition);
        }

        int incrementIndex = -1;
        String[] inPositionSize;
        String[] outPositionSize;
        // incrementIndex marks the depth whose index shifts after the insertion. Example:
        // inPosition "0-1" and outPosition "0" give 1 - 0 = 1; inPosition "1" and outPosition ""
        // reach the single-segment case, give 0, and turn "1-0" into "3.1".
        if (type.equalsIgnoreCase("partial") && !inPosition.equals("")) {
            inPositionSize = inPosition.split("-");
            outPositionSize = outPosition.split("-");
            if (inPositionSize.length > outPositionSize.length) {
                incrementIndex = outPositionSize.length - (!outPosition.equals("") && inPositionSize.length != 1 ? 0 : 1);
            } else if (inPositionSize.length == 1 && !inPosition.equals("")) {
                incrementIndex = 0;
            }
        }

        StringBuilder jiraPosition = new StringBuilder();
        // Callers build extenderPosition as inPosition + "-" + from, so a root position arrives as
        // "-3"; stripping one leading or trailing dash turns it into "3" and then "4".
        if (extenderPosition.startsWith("-")) {
            extenderPosition = extenderPosition.substring(1);
        }

        if (extenderPosition.endsWith("-")) {
            extenderPosition = extenderPosition.substring(0, extenderPosition.length() - 1);
        }

        String[] extenderPositions = extenderPosition.split("-");

        for(int i = 0; i < extenderPositions.length; ++i) {
            int increment = incrementIndex == i ? 2 : 1;
            jiraPosition.append(Integer.parseInt(extenderPositions[i]) + increment);
            if (i < extenderPositions.length - 1) {
                jiraPosition.append(".");
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("jiraPosition: " + jiraPosition.toString());
        }

        return jiraPosition.toString();
    }

    /**
     * The type is replaced only when it is the empty string or the literal text "null"; "AND" or
     * "OR" are left unchanged.
     */
    private void setConditionDescriptorType(ConditionsDescriptor conditionsDescriptor) {
        if (conditionsDescriptor.getType().equals("") || conditionsDescriptor.getType().equals("null")) {
            conditionsDescriptor.setType("AND");
        }

    }

    /**
     * Adds a disabled attribute to every input and textarea opening tag, so "<input type=x>"
     * becomes "<input disabled=\"true\"  type=x>"; the extra space that follows is harmless in
     * HTML.
     */
    private String disableAllInputs(String html) {
        return html.replaceAll("<input", "<input disabled=\"true\" ").replaceAll("<textarea", "<textarea disabled=\"true\" ");
    }
}
