/*
 * Serves a JAX-RS REST resource that lets a Jira administrator inspect and rearrange the post
 * functions of a workflow transition. It renders preview HTML; enables, disables, moves, clones
 * and pastes functions; exports them to a clipboard, file or library; and manages reusable
 * function templates. Each endpoint first checks administrator rights and then the license, and
 * returns the helper's error response if either fails. Position-based edits funnel into
 * basicAction, and template creation or replacement into extendedAction. Clipboards, libraries and
 * templates are stored through WorkflowFunctionHelper and ToolsHelper, and the class keeps no
 * mutable state of its own.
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
 * Every response body is a Map that the JAX-RS provider serializes as JSON, so the keys put into
 * these maps are the contract with callers.
 */
@Path("/workflowTools/functions")
public class PostFunctionUtil {
	
	private static final Logger log = Logger.getLogger(PostFunctionUtil.class);
    /**
     * Kind of function this resource handles. It is passed to every helper call so the shared
     * helpers pick the post function lists, and it is prefixed to template ids to build keys such
     * as "postFunction.42".
     */
    private static final String FUNCTION = "postFunction";
    /**
     * Plugin module type handed to the helpers that render HTML and filter libraries.
     */
    private static final String PLUGIN_TYPE = "workflow-function";
    /**
     * Top-level keys an imported .ejson file must carry: the first for a single exported function,
     * the second for a template. addAttachment rejects a file that lacks the key matching the
     * requested import type.
     */
    private static final String JSON_FUNCTION_PLUGIN_TYPE = "extender-function-functions";
    private static final String JSON_TEMPLATE_PLUGIN_TYPE = "extender-template-functions";
    /**
     * Human-readable label inserted into every import error message.
     */
    private static final String JSON_FUNCTION_NAME = "post function";
    private static final String EMPTY_STATUS = "<span class=\"aui-icon aui-icon-small aui-iconfont-help jira-issue-status-render-error\" title=\"No issue status information was provided\"></span>";
    
    private final WorkflowFunctionHelper workflowFunctionHelper;
    private final ToolsHelper toolsHelper;
	private final WorkflowManager workflowManager;

    public PostFunctionUtil(@JiraImport WorkflowManager workflowManager, WorkflowFunctionHelper workflowFunctionHelper, ToolsHelper toolsHelper) {
   	 	this.workflowFunctionHelper = workflowFunctionHelper;
   	 	this.toolsHelper = toolsHelper;
	 	this.workflowManager = workflowManager;
    }

    /**
     * Returns the triggers tab HTML for one transition. workflowMode "draft" selects the draft
     * copy of the workflow, and any other value selects the active one. A missing workflow or
     * transition is reported as plain text in the html key with status 200 rather than as an HTTP
     * error.
     */
    @POST
    @Path("/getTriggers")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response getTriggersHtml(final String jsonString) throws JSONException {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	final JSONObject jsonObject = new JSONObject(jsonString);
    	Map<String, Object> response = new HashMap<String, Object>();
    	final int transitionId = jsonObject.getInt("transitionId");
    	final String workflowName = jsonObject.getString("workflowName");
    	final String workflowMode = jsonObject.getString("workflowMode");
    	final JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflow(workflowName, workflowMode.equals("draft"));
    	if (jiraWorkflow == null) {
    		response.put("html", "Workflow '"+workflowName+"' ("+workflowMode+") does not exist.");
    		return Response.ok(response).build();
    	}
    	if (workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId) == null) {
    		response.put("html", "Transition for workflow '"+workflowName+"' ("+workflowMode+") does not exist.");
    		return Response.ok(response).build();
    	}
    	final String tabs = workflowFunctionHelper.getAllFunctionsPreviewHtml("triggers", jiraWorkflow, "triggers", transitionId, true);
    	// The helper's plugin-removed notice is prepended to the preview, so the caller renders
    	// one combined HTML block.
    	response.put("html", toolsHelper.getPluginRemovedText() + tabs);
	    return Response.ok(response).build();
    }
    
    /**
     * Builds the full preview of one transition and reports whether trigger tabs apply, using the
     * development-integration setting. All four keys html, triggers, transitionName and
     * transitionId are present in every response, including the two not-found cases.
     */
    @POST
    @Path("/getAllTransition")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response getTransitionHtml(final String jsonString) throws JSONException {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	final JSONObject jsonObject = new JSONObject(jsonString);
    	Map<String, Object> response = new HashMap<String, Object>();
    	final int transitionId = jsonObject.getInt("transitionId");
    	final boolean hasTriggers = toolsHelper.isDevelopmentIntegrationEnabled();
    	String workflowName = jsonObject.getString("workflowName");
       	final String workflowMode = jsonObject.getString("workflowMode");
       	// Names carrying the "@@@" marker are converted through getWorkflowName before lookup;
       	// other names are used as sent.
       	if (workflowName.contains("@@@")) {
       		workflowName = workflowFunctionHelper.getWorkflowName(workflowName);
       	}
    	final JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflow(workflowName, workflowMode.equals("draft"));
    	if (jiraWorkflow == null) {
    		response.put("html", "Workflow '"+workflowName+"' ("+workflowMode+") does not exist.");
    		response.put("triggers", hasTriggers);
    		response.put("transitionName", "");
    		response.put("transitionId", transitionId);
    		return Response.ok(response).build();
    	}
    	if (workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId) == null) {
    		response.put("html", "Transition for workflow '"+workflowName+"' ("+workflowMode+") does not exist.");
    		response.put("triggers", hasTriggers);
    		response.put("transitionName", "");
    		response.put("transitionId", transitionId);
    		return Response.ok(response).build();
    	}
    	final String tabs = workflowFunctionHelper.getTransitionHtmlPreview(jiraWorkflow, transitionId, hasTriggers);
    	response.put("html", toolsHelper.getPluginRemovedText() + tabs);
    	response.put("triggers", hasTriggers);
    	// Runs only after the getActionDescriptor check above has passed for this transition id.
    	response.put("transitionName", jiraWorkflow.getDescriptor().getAction(transitionId).getName());
    	response.put("transitionId", transitionId);
	    return Response.ok(response).build();
    }

	/**
	 * Disables the post function at index from. The body is the JSON that basicAction reads:
	 * workflowName, transitionId, from and to.
	 */
	@POST
    @Path("disable")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response disableFunction(final String jsonString) throws JSONException, WorkflowException {
    	return basicAction(jsonString, "disable");
    }
    
    /**
     * Re-enables the post function at index from through basicAction.
     */
    @POST
    @Path("enable")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response enableFunction(final String jsonString) throws JSONException, WorkflowException {
    	return basicAction(jsonString, "enable");
    }
    
	@POST
	@Path("/import/file/{type}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.APPLICATION_JSON })
	public Response addAttachment(final @PathParam("type") String type, @MultipartFormParam("file") final Collection<CommonsFileUploadFilePart> fileParts) {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	Map<String, Object> response = new HashMap<String, Object>();
        // Starts as "error" and becomes "done" only once a file has passed validation.
        response.put("status", "error");
        // Collects JSON fragments, each ending in a comma. They are later wrapped in braces
        // together with the position keys to form a basicAction request.
        String pasteJson = "";
        String templateName = "";
        String templateDescription = "";
        if (log.isDebugEnabled()) {
        	log.debug("processing data - start");
        }
        if (type.equalsIgnoreCase("toWorkflow")) {
    		for (final CommonsFileUploadFilePart filePart : fileParts) {
    	    	try { 
    	            // Only unnamed parts are treated as form fields here; named parts are handled
    	            // as file uploads in the second loop.
    	            if ((filePart == null) || (filePart.getName() == null)) {
    	                try(InputStream in = filePart.getInputStream()) {
    	                	String fileContent = IOUtils.toString(in, StandardCharsets.UTF_8);
    	                	// Any value containing "true" counts as a draft, so "isDraft@@true"
    	                	// adds "isDraft":true, and every other value adds "isDraft":false.
    	                	if (fileContent.startsWith("isDraft@@")) {
    	                		if (fileContent.contains("true")) {
        	                		pasteJson += "\"isDraft\":true,";
    	                		} else {
        	                		pasteJson += "\"isDraft\":false,";
    	                		}
    	                	} else if (fileContent.startsWith("workflowName@@")) {
    	                		// The segment after the first "@@" becomes the value, so
    	                		// "workflowName@@My flow" adds "workflowName":"My flow",. The
    	                		// transitionId value below is written as a quoted string.
    	                		pasteJson += "\"workflowName\":\""+fileContent.split("@@")[1]+"\",";
    	                	} else if (fileContent.startsWith("transitionId@@")) {
    	                		pasteJson += "\"transitionId\":\""+fileContent.split("@@")[1]+"\",";
    	                	}
    	                }
    	            }
    	    	} catch (IOException ex) {
    	            if (log.isDebugEnabled()) {
    	            	log.debug(ExceptionUtils.getStackTrace(ex));
    	            }
    	        }
    		}
        } else if (type.equalsIgnoreCase("toTemplate")) {
    		for (final CommonsFileUploadFilePart filePart : fileParts) {
    	    	try { 
    	            if ((filePart == null) || (filePart.getName() == null)) {
    	                try(InputStream in = filePart.getInputStream()) {
    	                	String fileContent = IOUtils.toString(in, StandardCharsets.UTF_8);
    	                	if (fileContent.startsWith("templateName@@")) {
    	                		templateName = fileContent.split("@@").length > 1 ? fileContent.split("@@")[1] : "";
    	                	} else if (fileContent.startsWith("templateDescription@@")) {
    	                		templateDescription = fileContent.split("@@").length > 1 ? fileContent.split("@@")[1] : "";
    	                	}
    	                }
    	            }
    	    	} catch (IOException ex) {
    	            if (log.isDebugEnabled()) {
    	            	log.debug(ExceptionUtils.getStackTrace(ex));
    	            }
    	        }
    		}
        } else {
            if (log.isDebugEnabled()) {
            	log.debug("processing data - skipp :: toWorkflow");
            }
        }
        if (log.isDebugEnabled()) {
        	log.debug("processing data - end :: pasteJson: "+pasteJson);
        }
        // Every part is read again here, including the field parts handled above, but only parts
        // with a name go on to JSON parsing.
        for (final CommonsFileUploadFilePart filePart : fileParts) {
            if (log.isDebugEnabled()) {
            	log.debug("file: "+filePart.getName());
            }
            try(InputStream in = filePart.getInputStream()) {	            	
	            	
            	String fileContent = IOUtils.toString(in, StandardCharsets.UTF_8);
                if (log.isDebugEnabled()) {
                	log.debug("fileContent: "+fileContent);
                }
                if ((filePart != null) && (filePart.getName() != null)) {
                	// A body that is not valid JSON throws JSONException, which the catch below
                	// turns into the generic "attach correct file" error.
                	JSONObject jsonObject = new JSONObject(fileContent);
                	if (log.isDebugEnabled()) {
	            	    log.debug("toTemplate: "+type);
	            	}
                	// The file must carry the key for the requested kind: a template file for
                	// toTemplate, and a function file for every other type.
                	if (!type.equalsIgnoreCase("toTemplate") && jsonObject.isNull(JSON_FUNCTION_PLUGIN_TYPE)) {
                		response.put("message", "Please attach correct "+JSON_FUNCTION_NAME+" *.ejson file.");
     	                return Response.serverError().entity(response).build();
                	} else if (type.equalsIgnoreCase("toTemplate") && jsonObject.isNull(JSON_TEMPLATE_PLUGIN_TYPE)) {
                		response.put("message", "Please attach correct "+JSON_FUNCTION_NAME+" template *.ejson file.");
     	                return Response.serverError().entity(response).build();
                	}
                	String content = type.equalsIgnoreCase("toTemplate") ? jsonObject.getString(JSON_TEMPLATE_PLUGIN_TYPE) : jsonObject.getString(JSON_FUNCTION_PLUGIN_TYPE);
                	// The embedded string is decoded into a template object or a workflow function
                	// object. A null result means the definition could not be read, and the import
                	// is refused.
                	Object objectToImport = type.equalsIgnoreCase("toTemplate") ? toolsHelper.getFunctionTemplateFromStorage(content) : workflowFunctionHelper.getWorkflowFunctionFromStorage(FUNCTION, content);
                	if (objectToImport == null) {
                		response.put("message", "Definition of "+JSON_FUNCTION_NAME+" in the imported *.ejson file is invalid.");
     	                return Response.serverError().entity(response).build();
                	} else {
                    	if (type.equalsIgnoreCase("toTemplate")) {
                    		// A template whose type differs from FUNCTION is rejected with the
                    		// same message as an unreadable definition.
                    		FunctionTemplate storageFunctionTemplate = (FunctionTemplate) objectToImport;
                			if (!storageFunctionTemplate.getType().equals(FUNCTION)) {
	                    		response.put("message", "Definition of "+JSON_FUNCTION_NAME+" in the imported *.ejson file is invalid.");
	         	                return Response.serverError().entity(response).build();
                			}
                		}
                		if (log.isDebugEnabled()) {
                			log.debug("correct function: " + objectToImport.getClass());
                		}
                		response.put("status", "done");
                		if (type.equalsIgnoreCase("toWorkflow")) {
    	                	// Completes the request built from the form fields. The pair from -1
    	                	// and to 999 is accepted by basicAction without an existing index, and
    	                	// paste inserts at from + 1, which is index 0 here. The file content
    	                	// goes in as localStorage, which paste prefers over the clipboard.
    	                	pasteJson += "\"from\": -1, \"inPosition\": \"\", \"localStorage\": \""+content+"\", \"outPosition\": \"\", \"to\": 999";
                   			return basicAction("{"+pasteJson+"}", "paste");
                   		} else if (type.equalsIgnoreCase("toLibrary")) {
                   			// Refuses the import when the library already holds the configured
                   			// maximum number of entries. For example, a limit of 20 with 20 stored
                   			// entries returns an error that names the limit.
                   			FunctionLibraryContainer functionLibraryContainer = toolsHelper.getSavedLibraries();
                   			int containerSize = 0;
                   			if (FUNCTION.equals("workflow-condition")) {
                   				containerSize = functionLibraryContainer.getConditionsLibraries().size();
                   			} else if (FUNCTION.equals("workflow-validator")) {
                   				containerSize = functionLibraryContainer.getValidatorsLibraries().size();
                   			} else {
                   				containerSize = functionLibraryContainer.getPostFunctionsLibraries().size();
                   			}
                   			if (containerSize >= toolsHelper.getLibraryMaxLimit()) {
                       			response.put("message", "You can have up to "+toolsHelper.getLibraryMaxLimit()+" functions in the library");
         	                    return Response.serverError().entity(response).build();
                   			}
                   			// Converts the file content into a library entry and saves it through
                   			// the helper; the response carries status "done".
                   			workflowFunctionHelper.convertStorageToFunctionLibraryAndSave(FUNCTION, content);
             	            return Response.ok(response).build();
                   		} else if (type.equalsIgnoreCase("toTemplate")) {
                   			// Form values override the file's own name and description. If the
                   			// form name is empty and the file name is "Approval", the template is
                   			// named "Approval". If both are empty, a name is generated that ends
                   			// in the current epoch milliseconds.
                   			String htmlTemplateName = templateName.equals("") ? "" : templateName;
                   			String htmlTemplateDescription = templateDescription.equals("") ? "" : templateDescription;
                   			String fileTemplateName = jsonObject.isNull("name") || jsonObject.getString("name").equals("") ? "" : jsonObject.getString("name");
                   			String fileTemplateDescription = jsonObject.isNull("description") || jsonObject.getString("description").equals("") ? "" : jsonObject.getString("description");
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
                   				lastTemplateName = "New template from file "+(new Date()).getTime(); 
                   			} else {
                   				lastTemplateName = htmlTemplateName.equals("") ? fileTemplateName : htmlTemplateName;
                   			}
                   			workflowFunctionHelper.convertStorageToFunctionTemplateAndSave(FUNCTION, content, lastTemplateName, lastTemplateDescription);
             	            return Response.ok(response).build();
                   		}
                	}
                }
                if (log.isDebugEnabled()) {
                	log.debug("fileContent end");
                }
            } catch (IOException | JSONException | WorkflowException ex) {
                if (log.isDebugEnabled()) {
                	log.debug(ExceptionUtils.getStackTrace(ex));
                }
	            response.put("message", "Please attach correct "+JSON_FUNCTION_NAME+" *.ejson file.");
	            return Response.serverError().entity(response).build();
            }
        }
	    // Reached when no named file part returned a response. The message asks the user to choose
	    // a file and is worded for templates or for functions.
	    if (type.equalsIgnoreCase("toTemplate")) {
	    	response.put("message", "Please choose any "+JSON_FUNCTION_NAME+" template *.ejson file.");
	    } else {
	    	response.put("message", "Please choose any "+JSON_FUNCTION_NAME+" *.ejson file.");
	    }
        return Response.serverError().entity(response).build();
	}
    
    /**
     * Returns the library entries that match searchString as a list of maps, each holding rank,
     * id, plugin data and rendered HTML. The current user's saved sort settings and the library
     * limit are returned alongside.
     */
    @POST
    @Path("/search/library")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response getLibrarySearch(final String jsonString) throws JSONException {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	JSONObject jsonObject = new JSONObject(jsonString);
    	final String searchString = jsonObject.getString("searchString");
    	Map<String, Object> response = new HashMap<String, Object>();
    	List<Map<String, Object>> libraryHtml = new ArrayList<Map<String, Object>>();
    	List<FunctionLibrary> libraries = workflowFunctionHelper.getFilteredLibraries(FUNCTION, PLUGIN_TYPE, searchString);
    	for (final FunctionLibrary functionLibrary: libraries) {
    		Map<String, Object> library = new HashMap<String, Object>();
    		library.put("rank", functionLibrary.getRank());
    		library.put("id", functionLibrary.getId());
    		// Plugin key, name and version pass through getPluginData before being returned, as in
    		// the other endpoints that report plugin details.
    		library.put("pluginKey", toolsHelper.getPluginData(functionLibrary.getPluginKey()));
    		library.put("pluginName", toolsHelper.getPluginData(functionLibrary.getPluginName()));
    		library.put("pluginVersion", toolsHelper.getPluginData(functionLibrary.getPluginVersion()));
    		library.put("html", workflowFunctionHelper.getHtmlWorkflowFunctionFromLibrary(FUNCTION, PLUGIN_TYPE, functionLibrary));
    		libraryHtml.add(library);
    	}
    	response.put("libraries", libraryHtml);
    	response.put("sortOrder", "");
		response.put("sortType", "");
    	// Sort preferences are stored per user as JSON with order and type. sortOrder and sortType
    	// stay empty when the property is missing, empty or unparsable. If order exists but type
    	// does not, sortOrder keeps its value and sortType stays empty, because the exception ends
    	// the block after the first put.
    	String propertyState = toolsHelper.getUserPropertyValue("extender-library-sort-data");
		try {
			if ((propertyState != null) && (!propertyState.equals(""))) {
				jsonObject = new JSONObject(propertyState);
				if (jsonObject.has("order")) {
					response.put("sortOrder", jsonObject.get("order").toString());
					response.put("sortType", jsonObject.get("type").toString());
				}
			}
		} catch (final Exception jex) { }
		// The key and name in the response come from the user logged in for this request.
		final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(); 
    	response.put("userKey", currentUser.getKey());
		response.put("userName", currentUser.getName());
    	response.put("total", libraryHtml.size());
    	response.put("type", "all");
    	response.put("maxLimit", toolsHelper.getLibraryMaxLimit());
    	response.put("status", "ok");
    	return Response.ok(response).build();
    }
    
    /**
     * Exports one library entry. It passes false to trySaveWorkflowFunctionFromLibraryAndReturn,
     * where copyFromLibraryPosition passes true, and returns the result as storage together with
     * the entry's plugin details.
     */
    @GET
    @Path("/library/file/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response getLibraryPositionData(final @PathParam("id") int id) {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	final String storage = workflowFunctionHelper.trySaveWorkflowFunctionFromLibraryAndReturn(false, id, FUNCTION);
    	Map<String, Object> response = new HashMap<String, Object>();
    	response.put("storage", storage);
    	FunctionLibrary functionLibrary = workflowFunctionHelper.getLibraryFormLibrariesContainer(FUNCTION, id, false);
    	response.put("pluginName", toolsHelper.getPluginData(functionLibrary.getPluginName()));
    	response.put("pluginKey", toolsHelper.getPluginData(functionLibrary.getPluginKey()));
    	response.put("pluginVersion", toolsHelper.getPluginData(functionLibrary.getPluginVersion()));
    	return Response.ok(response).build();
    }
    
    /**
     * Makes the same helper call as the export endpoint but with the flag set to true, and answers
     * 201 with the resulting storage string.
     */
    @POST
    @Path("/library/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response copyFromLibraryPosition(final @PathParam("id") int id) {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	final String storage = workflowFunctionHelper.trySaveWorkflowFunctionFromLibraryAndReturn(true, id, FUNCTION);
    	Map<String, Object> response = new HashMap<String, Object>();
    	response.put("storage", storage);
    	return Response.ok(response).status(201).build();
    }
    
    /**
     * Removes entry id from the post function list of the loaded library container, then writes
     * the container back through saveFunctionLibraryContainer.
     */
    @DELETE
    @Path("/library/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response deleteFromLibraryPosition(final @PathParam("id") int id) {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	FunctionLibraryContainer functionLibraryContainer = toolsHelper.getSavedLibraries();
    	functionLibraryContainer.removePostFunctionLibrary(id);
        toolsHelper.saveFunctionLibraryContainer(functionLibraryContainer);
    	return Response.ok().build();
    }
    
    /**
     * Inserts library entry id into the transition through basicAction's pasteFromLibrary branch.
     * This is the only caller that passes a real library id.
     */
    @PUT
    @Path("/library/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response pasteFromLibraryPosition(final String jsonString, final @PathParam("id") int id) throws JSONException, WorkflowException {
    	return basicAction(jsonString, "pasteFromLibrary", id);
    }
    
    /**
     * Renders the post function preview for a transition of the editable copy of the workflow.
     * Failures are reported in the html key with status 200, naming the draft.
     */
    @POST
    @Path("/getAllFunctions")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response getFunctionHtml(final String jsonString) throws JSONException {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	Map<String, Object> response = new HashMap<String, Object>();
    	final JSONObject jsonObject = new JSONObject(jsonString);
    	final int transitionId = jsonObject.getInt("transitionId");
    	String workflowName = jsonObject.getString("workflowName");
       	if (workflowName.contains("@@@")) {
       		workflowName = workflowFunctionHelper.getWorkflowName(workflowName);
       	}
    	final JiraWorkflow jiraWorkflow = workflowFunctionHelper.getEditableWorkflow(workflowName);
    	if (jiraWorkflow == null) {
    		response.put("html", "Workflow '"+workflowName+"' (draft) does not exist.");
    		return Response.ok(response).build();
    	}
    	if (workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId) == null) {
    		response.put("html", "Transition for workflow '"+workflowName+"' (draft) does not exist.");
    		return Response.ok(response).build();
    	}
    	final String functionHtml = workflowFunctionHelper.getAllFunctionsPreviewHtml(PLUGIN_TYPE, jiraWorkflow, FUNCTION, transitionId, true);
    	response.put("html", toolsHelper.getPluginRemovedText() + functionHtml);
	    return Response.ok(response).build();
    }
    
    /**
     * Exports the current clipboard. The author is cleared on the loaded clipboard before it is
     * serialized with the false flag, and the plugin details are read from the same object.
     */
    @GET
    @Path("/clipboard/file")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getClipboardData() {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
		FunctionClipboard functionClipboard = workflowFunctionHelper.getFunctionClipboard(FUNCTION);
    	functionClipboard.cleaAuthor();
		final String storage = toolsHelper.trySaveFunctionClipboardAndReturn(false, functionClipboard, FUNCTION);
    	Map<String, Object> response = new HashMap<String, Object>();
    	response.put("storage", storage);
		response.put("pluginName", toolsHelper.getPluginData(functionClipboard.getPluginName()));
    	response.put("pluginKey", toolsHelper.getPluginData(functionClipboard.getPluginKey()));
    	response.put("pluginVersion", toolsHelper.getPluginData(functionClipboard.getPluginVersion()));
		return Response.ok(response).build();
	}
    
    /**
     * Shows what a paste would insert. HTML built from the caller's localStorage string wins over
     * the server clipboard when it is non-empty, and plugin details are read from whichever source
     * supplied the HTML. Status is "full" if either source produced HTML and "empty" otherwise.
     */
    @POST
    @Path("/show")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response showClipboard(final String jsonString) throws JSONException {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	Map<String, Object> response = new HashMap<String, Object>();
    	final JSONObject jsonObject = new JSONObject(jsonString);
    	final String localStorage = jsonObject.getString("localStorage");
    	String returnHtml = "";
    	final String clipboardHtml = workflowFunctionHelper.showWorkflowFunctionFromClipboard(FUNCTION, PLUGIN_TYPE);
    	final String storageHtml = workflowFunctionHelper.showWorkflowFunctionFromStorage(FUNCTION, PLUGIN_TYPE, localStorage);
    	FunctionClipboard functionClipboard;
    	if ((storageHtml != null) && (!storageHtml.equals(""))) {
    		functionClipboard = toolsHelper.getFunctionClipboardFromStorage(localStorage);
    		returnHtml = storageHtml;
    	} else {
    		functionClipboard = toolsHelper.getSavedFunctionClipboard(FUNCTION);
    		returnHtml = clipboardHtml;
    	}
        if (log.isDebugEnabled()) {
        	log.debug("clipboardHtml: " + ((clipboardHtml != null) && (!clipboardHtml.equals("")) ? "from clipboard" : "null"));
        	log.debug("storageHtml: " + ((storageHtml != null) && (!storageHtml.equals("")) ? "from storage" : "null"));
        }
    	if (((clipboardHtml != null) && (!clipboardHtml.equals(""))) || ((storageHtml != null) && (!storageHtml.equals("")))) {
     		response.put("status", "full");
        	response.put("html", toolsHelper.getPluginRemovedText() + returnHtml);
        	response.put("pluginKey", toolsHelper.getPluginData(functionClipboard != null ? functionClipboard.getPluginKey() : null));
        	response.put("pluginName", toolsHelper.getPluginData(functionClipboard != null ? functionClipboard.getPluginName() : null));
        	response.put("pluginVersion", toolsHelper.getPluginData(functionClipboard != null ? functionClipboard.getPluginVersion() : null));
    	} else {
    		response.put("status", "empty");
    	}
    	return Response.ok(response).build();
    }
    
    /**
     * With id "all", returns data for every post function template. Otherwise it renders one
     * template and reports status "error" when the HTML is null or empty. Plugin details come from
     * the template stored under "postFunction.<id>"; when that template is missing, null is passed
     * to getPluginData.
     */
    @GET
    @Path("/template/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response showTemplate(final @PathParam("id") String id) {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	Map<String, Object> response = new HashMap<String, Object>();
    	if (id.equals("all")) {
    		response.put("type", "all");
        	response.put("data", workflowFunctionHelper.getTemplatesData(FUNCTION));
        	response.put("status", "ok");
    	} else {
    		response.put("type", "template");
        	String templateHtml = workflowFunctionHelper.getTemplateHtml(PLUGIN_TYPE, FUNCTION, id);
        	if ((templateHtml == null) || (templateHtml.equals(""))) {
         		response.put("status", "error");
        	} else {
        		FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(FUNCTION+"."+id);
        		response.put("pluginKey", toolsHelper.getPluginData(functionTemplate != null ? functionTemplate.getPluginKey() : null));
        		response.put("pluginName", toolsHelper.getPluginData(functionTemplate != null ? functionTemplate.getPluginName() : null));
        		response.put("pluginVersion", toolsHelper.getPluginData(functionTemplate != null ? functionTemplate.getPluginVersion() : null));
             	response.put("status", "ok");
             	// Every occurrence of "criteria-item" in the HTML is prefixed, so class
             	// "criteria-item" becomes "extender-criteria-item".
             	response.put("data", templateHtml.replaceAll("criteria-item", "extender-criteria-item"));
        	}
    	}
    	return Response.ok(response).build();
    }
    
    /**
     * Like showTemplateWithDetails, but renders the draft version of the template. id must parse
     * as a long, or parseLong throws NumberFormatException before any response is built. The name
     * and workflow count are added only when rendering succeeds.
     */
    @GET
    @Path("/template/{id}/draft/details")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response showDraftTemplateWithDetails(final @PathParam("id") String id) {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
		FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();
		Template template = functionTemplateContainer.getTemplate(FUNCTION, Long.parseLong(id));
    	Map<String, Object> response = new HashMap<String, Object>();
    	response.put("type", "template");
    	String templateHtml = workflowFunctionHelper.getDraftTemplateHtml(PLUGIN_TYPE, FUNCTION, id);
    	if ((templateHtml == null) || (templateHtml.equals(""))) {
         		response.put("status", "error");
    	} else {
         		response.put("status", "ok");
         		response.put("data", templateHtml.replaceAll("criteria-item", "extender-criteria-item"));
         		response.put("name", template.getName());
         		response.put("workflows", workflowFunctionHelper.countTemplateWorkflows(FUNCTION, id));
    	}
    	return Response.ok(response).build();
    }
    
    /**
     * Renders a saved template. On success it adds the template's name and the count returned by
     * countTemplateWorkflows.
     */
    @GET
    @Path("/template/{id}/details")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response showTemplateWithDetails(final @PathParam("id") String id) {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
		FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();
		Template template = functionTemplateContainer.getTemplate(FUNCTION, Long.parseLong(id));
    	Map<String, Object> response = new HashMap<String, Object>();
    	response.put("type", "template");
    	String templateHtml = workflowFunctionHelper.getTemplateHtml(PLUGIN_TYPE, FUNCTION, id);
    	if ((templateHtml == null) || (templateHtml.equals(""))) {
         		response.put("status", "error");
    	} else {
         		response.put("status", "ok");
         		response.put("data", templateHtml.replaceAll("criteria-item", "extender-criteria-item"));
         		response.put("name", template.getName());
         		response.put("workflows", workflowFunctionHelper.countTemplateWorkflows(FUNCTION, id));
    	}
    	return Response.ok(response).build();
    }
    
    /**
     * This endpoint passes true to activeTemplate, and the enable endpoint below passes false.
     * Both answer 200 with no body.
     */
    @POST
    @Path("/template/disable/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response disableTemplate(final @PathParam("id") Long id) {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        workflowFunctionHelper.activeTemplate(true, FUNCTION, id);
    	return Response.ok().build();
    }
    
    @POST
    @Path("/template/enable/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response enableTemplate(final @PathParam("id") Long id) {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        workflowFunctionHelper.activeTemplate(false, FUNCTION, id);
    	return Response.ok().build();
    }
    
    /**
     * DELETE removes the template, while the POST overload on the same path renames it.
     */
    @DELETE
    @Path("/template/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response changeTemplate(final @PathParam("id") Long id) {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
		workflowFunctionHelper.deleteTemplate(FUNCTION, id);
    	return Response.ok().build();
    }
    
    /**
     * Updates a template's name and description. The name must be non-empty, otherwise the
     * response is 500 with status "error"; an empty description is accepted. Both keys must be
     * present, as getString throws JSONException on a missing key.
     */
    @POST
    @Path("/template/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response changeTemplate(final @PathParam("id") Long id, final String jsonString) throws JSONException {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	final JSONObject jsonObject = new JSONObject(jsonString);
    	final String templateName = jsonObject.getString("templateName");
    	final String templateDescription = jsonObject.getString("templateDescription");
    	if ((templateName == null) || (templateName.equals(""))) {
        	Map<String, Object> response = new HashMap<String, Object>();
    		response.put("status", "error");
    		response.put("message", "Please enter template name.");
 	        return Response.serverError().entity(response).build();
    	}
		workflowFunctionHelper.changeTemplate(FUNCTION, id, templateName, templateDescription);
    	return Response.ok().build();
    }
    
    /**
     * Exports template id as a storage string, together with its name, description and plugin
     * details.
     */
    @GET
    @Path("/template/file/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response copyTemplate(final @PathParam("id") Long id) throws JSONException {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
		String storage = workflowFunctionHelper.convertFunctionTemplateToStorage(FUNCTION, id);
		FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(FUNCTION+"."+id);
		FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates(); 
		Template template = functionTemplateContainer.getTemplate(FUNCTION, id);
    	Map<String, Object> response = new HashMap<String, Object>();
    	response.put("storage", storage);
    	response.put("templateName", template.getName());
    	response.put("templateDescription", template.getDescription());
    	response.put("pluginName", toolsHelper.getPluginData(functionTemplate.getPluginName()));
    	response.put("pluginKey", toolsHelper.getPluginData(functionTemplate.getPluginKey()));
    	response.put("pluginVersion", toolsHelper.getPluginData(functionTemplate.getPluginVersion()));
	    return Response.ok(response).build();
    }
    
    /**
     * Copies template id under a new name and description. Validation is the same as in the rename
     * endpoint.
     */
    @POST
    @Path("/template/copy/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response copyTemplate(final @PathParam("id") Long id, final String jsonString) throws JSONException {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	final JSONObject jsonObject = new JSONObject(jsonString);
    	final String templateName = jsonObject.getString("templateName");
    	final String templateDescription = jsonObject.getString("templateDescription");
    	if ((templateName == null) || (templateName.equals(""))) {
        	Map<String, Object> response = new HashMap<String, Object>();
    		response.put("status", "error");
    		response.put("message", "Please enter template name.");
 	        return Response.serverError().entity(response).build();
    	}
		workflowFunctionHelper.copyTemplate(FUNCTION, id, templateName, templateDescription);
    	return Response.ok().build();
    }
    
    /**
     * Renders selected positions of a transition. from is a comma-separated index list, so "0,2"
     * becomes ["0","2"]. For a template workflow, the template id is derived from the workflow
     * name and that template's HTML is returned instead.
     */
    @POST
    @Path("/view")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response getView(final String jsonString) throws JSONException {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	final JSONObject jsonObject = new JSONObject(jsonString);
    	final String workflowName = jsonObject.getString("workflowName");
    	final int transitionId = jsonObject.getInt("transitionId");
    	final String[] from = jsonObject.getString("from").split(",");
    	Map<String, Object> response = new HashMap<String, Object>();
    	if (workflowFunctionHelper.isTemplateWorkflow(workflowName)) {
    		response.put("data", workflowFunctionHelper.getTemplateHtml(PLUGIN_TYPE, FUNCTION, workflowFunctionHelper.getTemplateIdFromWorkflowName(workflowName)));
         	response.put("status", "ok");
    	} else {
    		final JiraWorkflow jiraWorkflow = workflowFunctionHelper.getEditableWorkflow(workflowName);
         	response.put("data", workflowFunctionHelper.getFunctionsPreviewHtml(PLUGIN_TYPE, jiraWorkflow, FUNCTION, transitionId, from));
         	response.put("status", "ok");
    	}
    	return Response.ok(response).build();
    }

    /**
     * Empties the server-side post function clipboard through the helper and answers 200.
     */
    @POST
    @Path("/clear")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response clearClipboard(final String jsonString) {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	workflowFunctionHelper.clearWorkflowFunctionClipboard(FUNCTION);
    	return Response.ok().build();
    }
    
    /**
     * Pastes the function from the caller's localStorage string or, if that yields no function,
     * from the server clipboard. The function is inserted after index from.
     */
    @POST
    @Path("/paste")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response pasteFromClipboard(final String jsonString) throws JSONException, WorkflowException {
    	return basicAction(jsonString, "paste");
    }
    
    /**
     * Serializes the function at index from through saveWorkflowFunctionAndReturn and returns the
     * storage string with 201. isDraft in the body chooses the draft or the active workflow.
     */
    @POST
    @Path("/copy")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response copyFromPosition(final String jsonString) throws JSONException, WorkflowException {
    	return basicAction(jsonString, "copy");
    }
    
    /**
     * Like copy, but passes false as the extra argument and also returns the function's plugin
     * details.
     */
    @POST
    @Path("/file")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response getFileFromPosition(final String jsonString) throws JSONException, WorkflowException {
    	return basicAction(jsonString, "file");
    }
    
    /**
     * Sends the function at index from to the library helper and returns the status string it
     * reports.
     */
    @POST
    @Path("/library")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response addToLibrary(final String jsonString) throws JSONException, WorkflowException {
		return basicAction(jsonString, "library");
    }
    
    /**
     * Clones the function at index from. A false result from the helper is answered with notFound.
     */
    @POST
    @Path("/clone")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response cloneToPosition(final String jsonString) throws JSONException, WorkflowException {    	
		return basicAction(jsonString, "clone");
    }
    
    /**
     * Moves the function from index from to index to. A request with from equal to to returns 304
     * without loading the workflow.
     */
    @POST
    @Path("/move")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response moveToPosition(final String jsonString) throws JSONException, WorkflowException {
    	return basicAction(jsonString, "move");
    }
    
    /**
     * Ungroups the template at index from and returns the index string the helper gives back.
     */
    @POST
    @Path("/ungroup")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response ungroupTemplate(final String jsonString) throws JSONException, WorkflowException {
    	return basicAction(jsonString, "ungroup");
    }
	
    /**
     * Replaces the existing template named by templateId in the body with the selected functions.
     */
    @PUT
    @Path("/template")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response overrideTemplate(final String jsonString) throws JSONException {
    	return extendedAction(jsonString, "replaceTemplate");
    }
    
    /**
     * Creates a new template named templateName from the selected functions.
     */
    @POST
    @Path("/template")
	@Produces({ MediaType.APPLICATION_JSON })
    public Response saveNewTemplate(final String jsonString) throws JSONException {
    	return extendedAction(jsonString, "createTemplate");
    }
    
	/**
	 * Builds a template from the functions selected by from in the editable workflow, either as a
	 * new template or replacing templateId. It then calls clearEditableWorkflowAndPasteTemplate on
	 * the original workflow and saves it. A missing editable workflow answers 304 Not Modified.
	 */
	private Response extendedAction(final String jsonString, final String actionType) throws JSONException {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	final JSONObject jsonObject = new JSONObject(jsonString);
    	// -1 means no template id was read; only replaceTemplate overwrites it from the body.
    	long templateId = -1;
    	String templateName = "";
    	String templateDescription = "";
    	final String workflowName = jsonObject.getString("workflowName");
    	final int transitionId = jsonObject.getInt("transitionId");
    	// from is a comma-separated list of selected indexes, so "1,2" gives two entries.
    	final String[] from = jsonObject.getString("from").split(",");
    	if (actionType.equals("createTemplate")) {
	    	templateName = jsonObject.getString("templateName");
	    	templateDescription = jsonObject.getString("templateDescription");
	    	if ((templateName == null) || (templateName.equals(""))) {
	        	Map<String, Object> response = new HashMap<String, Object>();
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
    	final JiraWorkflow jiraWorkflow = workflowFunctionHelper.getEditableWorkflow(workflowName);
    	if (jiraWorkflow != null) {
    		final ActionDescriptor actionDescriptor = workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId);
    		if (actionDescriptor != null) {
            	// A selection that already contains a template is refused, since templates cannot
            	// nest. This check runs before getClearWorkflow and before any template helper is
            	// called.
            	if (workflowFunctionHelper.hasTemplateInside(FUNCTION, jiraWorkflow, transitionId, from)) {
                	Map<String, Object> response = new HashMap<String, Object>();
            		response.put("status", "error");
            		response.put("message", "Template cannot be inside another template.");
         	        return Response.serverError().entity(response).build();
            	}
            	// The template is built from the workflow returned by getClearWorkflow, while the
            	// paste and save below act on the original jiraWorkflow.
            	JiraWorkflow newJiraWorkflow = workflowFunctionHelper.getClearWorkflow(FUNCTION, jiraWorkflow, transitionId, from);
        		FunctionTemplate functionTemplate = null;
        		if (actionType.equals("createTemplate")) {
        			functionTemplate = workflowFunctionHelper.createAndReturnTemplate(newJiraWorkflow, FUNCTION, transitionId, templateName, templateDescription);
        		} else if (actionType.equals("replaceTemplate")) {
        			functionTemplate = workflowFunctionHelper.overrideAndReturnTemplate(newJiraWorkflow, FUNCTION, transitionId, templateId);
        		}
            	// A null template from either helper ends the request with notFound, and the
            	// workflow is not saved.
            	if (functionTemplate != null) {
                    workflowFunctionHelper.clearEditableWorkflowAndPasteTemplate(functionTemplate, jiraWorkflow, transitionId, from);
        	        workflowFunctionHelper.saveWorkflow(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), jiraWorkflow);
        	        return Response.ok().build();
            	} else {
                    return toolsHelper.notFound("Action Descriptor");
            	}
    		} else {
                return toolsHelper.notFound("Jira Workflow");
    		}
    	} else {
            return Response.status(Response.Status.NOT_MODIFIED).build();
    	}
    }
    
	/**
	 * Shortcut for actions that use no library entry. The id passed here is read only by the
	 * pasteFromLibrary branch, which is reached only through the three-argument form.
	 */
	private Response basicAction(final String jsonString, final String actionType) throws JSONException, WorkflowException {
		return basicAction(jsonString, actionType, 99999);
	}
	
	/**
	 * Shared engine for position-based edits on the post function list of one transition. It
	 * parses workflowName, transitionId, from, to and the optional localStorage and isDraft, and
	 * checks that from is a valid index. It then applies actionType and either returns export data
	 * directly or saves the changed workflow, rebuilding the template when the workflow is a
	 * template workflow.
	 */
	private Response basicAction(final String jsonString, final String actionType, final int libraryId)
			throws JSONException, WorkflowException {
    	if (!toolsHelper.isJiraAdministrator()) return toolsHelper.permissionViolation();
    	if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
    	final JSONObject jsonObject = new JSONObject(jsonString);
    	final String workflowName = jsonObject.getString("workflowName");
    	// Runs for every request with the name as sent, before the from/to comparison and the
    	// existence checks.
    	workflowFunctionHelper.createTemplateWorkflow(workflowName);
    	final int transitionId = jsonObject.getInt("transitionId");
    	final int from = jsonObject.getInt("from");
    	final int to = jsonObject.getInt("to");
    	// localStorage is optional; a missing key leaves it empty and is only logged.
    	String localStorage = "";
    	// Edits act on the draft. Only copy, library and file read isDraft from the body; the
    	// other actions never read it.
    	boolean isDraft = true;
    	try {
    		localStorage = jsonObject.getString("localStorage");
    		
    	} catch (Exception jex) { 
    		if (log.isDebugEnabled()) {
    			log.debug("request localStorage does not exist");
    		}
    	}
    	try {
        	if (actionType.equals("copy") || actionType.equals("library") || actionType.equals("file")) {
        		isDraft = jsonObject.getBoolean("isDraft");
        	}
    	} catch (Exception jex) { 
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
        // Equal from and to returns 304 Not Modified before the workflow is loaded. This also
        // applies to actions that ignore to, so disable with from 0 and to 0 does nothing.
        if (from == to) {
            return Response.status(Response.Status.NOT_MODIFIED).build();
        }
    	final JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflow(workflowName, isDraft);
    	if (jiraWorkflow != null) {
    		final ActionDescriptor actionDescriptor = workflowFunctionHelper.getActionDescriptor(jiraWorkflow, transitionId);
    		if (actionDescriptor != null) {
    			// The post function list of the transition's unconditional result is handed to the
    			// helpers below. jiraWorkflow, which holds that list, is saved afterwards for the
    			// actions that change it.
    			List<Object> postFunctions = actionDescriptor.getUnconditionalResult().getPostFunctions();
	    	    String ungroupIndex = "";
	    	    // from must index an existing function, for example 0 to 2 when there are three.
	    	    // The pair from -1 and to 999 is also let through for file imports. Any other
	    	    // value ends in notFound("Workflow PostFunction").
	    	    if (((from >= 0) && (from < postFunctions.size())) || ((from == -1) && (to == 999))) {
	    	    	if (actionType.equals("enable")) {
	    	    		workflowFunctionHelper.enableFunctions(postFunctions, from, FUNCTION);
	    	    	} else if (actionType.equals("disable")) {
	    	    		// disable first serializes the function at from into a content string,
	    	    		// then hands that string and the index to disableFunction.
	    	    		String content = workflowFunctionHelper.getWorkflowFunctionForDisableFunction(jiraWorkflow, transitionId, FUNCTION, from, "");
	    	    		workflowFunctionHelper.disableFunction(postFunctions, content, from, FUNCTION);
	    	    	} else if (actionType.equals("ungroup")) {
	    	    		// ungroupIndex is returned only for ungroup; the other actions leave it
	    	    		// empty.
	    	    		ungroupIndex = workflowFunctionHelper.ungroupTemplate(postFunctions, from, FUNCTION);
	     	    	} else if (actionType.equals("pasteFromLibrary")) {
	    	    		if (log.isDebugEnabled()) {
	    	    			log.debug("paste from Library");
	    	    		}
	    	        	// The entry's rank is raised and the container saved before the function
	    	        	// is built from the entry. The library function is inserted at index 0
	    	        	// whatever from is.
	    	        	FunctionLibraryContainer functionLibraryContainer = toolsHelper.getSavedLibraries();
	    	        	functionLibraryContainer.incrementLibraryRankAndSave(FUNCTION, libraryId);
	    	        	toolsHelper.saveFunctionLibraryContainer(functionLibraryContainer);
	    	        	Object functionToPaste = workflowFunctionHelper.returnWorkflowLibraryObject(FUNCTION, functionLibraryContainer.getById(functionLibraryContainer.getPostFunctionsLibraries(), libraryId));
						if (log.isDebugEnabled()) {
	    	    			log.debug("paste from Library function " + functionToPaste);
	    	    		}
	    	        	workflowFunctionHelper.pasteFunctionToPosition(FUNCTION, postFunctions, functionToPaste, 0);
	    	    	} else if (actionType.equals("paste")) {
		    	    	Object postFunctionToPasteFromStorage = workflowFunctionHelper.getWorkflowFunctionFromStorage(FUNCTION, localStorage);
		    	    	Object postFunctionToPasteFromClipboard = workflowFunctionHelper.getWorkflowFunctionFromClipboard(FUNCTION);
		    	    	// With neither a storage function nor a clipboard function, the request
		    	    	// ends with 201 and nothing is saved. Otherwise storage wins, and the
		    	    	// function goes in right after from: from 2 inserts at index 3.
		    	    	if ((postFunctionToPasteFromStorage == null) && (postFunctionToPasteFromClipboard == null)) {
		    	            return Response.ok().status(201).build();
		    	    	} else if (postFunctionToPasteFromStorage == null) {
		    	    		if (log.isDebugEnabled()) {
		    	    			log.debug("paste from Clipboard");
		    	    		}
		    	    		workflowFunctionHelper.pasteFunctionToPosition(FUNCTION, postFunctions, postFunctionToPasteFromClipboard, from + 1);
		    	    	} else {
		    	    		if (log.isDebugEnabled()) {
		    	    			log.debug("paste from Storage");
		    	    		}
		    	    		workflowFunctionHelper.pasteFunctionToPosition(FUNCTION, postFunctions, postFunctionToPasteFromStorage, from + 1);
		    	    	}
		    	    } else if (actionType.equals("file")) {
		        		// file, copy and library read the function without changing the workflow
		        		// and return 201 at once, so they skip the save step below.
		        		String storage = workflowFunctionHelper.saveWorkflowFunctionAndReturn(jiraWorkflow, transitionId, FUNCTION, from, "", false);
		            	Map<String, Object> response = new HashMap<String, Object>();
		            	response.put("storage", storage);
		            	final FunctionClipboard functionClipboard = toolsHelper.getFunctionClipboardFromStorage(storage);
		            	response.put("pluginName", toolsHelper.getPluginData(functionClipboard.getPluginName()));
		            	response.put("pluginKey", toolsHelper.getPluginData(functionClipboard.getPluginKey()));
		            	response.put("pluginVersion", toolsHelper.getPluginData(functionClipboard.getPluginVersion()));
		        	    return Response.ok(response).status(201).build();
		    	    } else if (actionType.equals("copy")) {
		        		String storage = workflowFunctionHelper.saveWorkflowFunctionAndReturn(jiraWorkflow, transitionId, FUNCTION, from, "");
		            	Map<String, Object> response = new HashMap<String, Object>();
		            	response.put("storage", storage);
		        	    return Response.ok(response).status(201).build();
		    	    } else if (actionType.equals("library")) {
		        		String status = workflowFunctionHelper.trySaveWorkflowFunctionLibrary(jiraWorkflow, transitionId, FUNCTION, from, "");
		            	Map<String, Object> response = new HashMap<String, Object>();
		            	response.put("status", status);
		        	    return Response.ok(response).status(201).build();
		    	    } else if (actionType.equals("clone")) {
		    	    	// clone and move return notFound("New Position") when the helper reports
		    	    	// false, before any save.
		    	    	if (!workflowFunctionHelper.cloneFunctionToPosition(postFunctions, from)) {
		            		return toolsHelper.notFound("New Position");
		            	}
		    	    } else if (actionType.equals("move")) {
			        	if (!workflowFunctionHelper.moveFunctionToPosition(postFunctions, from, to)) {
		            		return toolsHelper.notFound("New Position");
		            	}
		    	    }
	    	        // A template workflow is not saved directly. Instead, the template is looked
	    	        // up by the type and id taken from the workflow name, and
	    	        // overrideAndReturnTemplate rebuilds it from the workflow named
	    	        // "extender-template-<type>-<id>".
	    	        if (workflowFunctionHelper.isTemplateWorkflow(workflowName)) {
	    	        	FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(workflowFunctionHelper.getTemplateTypeFromWorkflowName(workflowName)+"."+workflowFunctionHelper.getTemplateIdFromWorkflowName(workflowName));
	        		    workflowFunctionHelper.overrideAndReturnTemplate(true, workflowManager.getWorkflow("extender-template-"+functionTemplate.getType()+"-"+functionTemplate.getId()), functionTemplate.getType(), 11, functionTemplate.getId());
	    	        } else if (actionType.equals("enable") || actionType.equals("disable") || actionType.equals("move") 
	    	        		|| actionType.equals("pasteFromLibrary") || actionType.equals("paste") || actionType.equals("clone")
	    	        		|| actionType.equals("ungroup")) {
	                    // Only the actions that change the list reach this save, which runs as the
	                    // logged-in user.
	                    workflowFunctionHelper.saveWorkflow(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), jiraWorkflow);
	        	    }
		    	} else {
		            return toolsHelper.notFound("Workflow PostFunction");
		    	}
				// ungroup answers with a map holding the index from ungroupTemplate; every other
				// action that gets this far answers 200 with an empty body.
				if (actionType.equals("ungroup")) {
					Map<String, String> response = new HashMap<String, String>();
					response.put("index", ungroupIndex);
					return Response.ok(response).build();
				} else {
					return Response.ok().build();
				}
    		} else {
	            return toolsHelper.notFound("Action Descriptor");
    		}
    	} else {
            return toolsHelper.notFound("Jira Workflow");
    	}
    }
    
    /**
     * Adds disabled="true" after every "<input" and "<textarea", so "<input type" becomes "<input
     * disabled="true"  type".
     */
    private String disableAllInputs(final String html) {
    	return html.replaceAll("<input", "<input disabled=\"true\" ").replaceAll("<textarea", "<textarea disabled=\"true\" ");
    }
}
