/*
 * Serves a JSON REST resource that reports which workflow transitions use conditions, validators
 * and post functions supplied by a given plugin. The search endpoint checks its query parameters
 * and expands "all" into every module class id that plugin registers. It then calls
 * getMatchesWorkflowResults, which picks candidate workflows, narrows them with descriptor LIKE
 * queries through ToolsHelper, pages the survivors and scans each transition's XML. The three
 * getMath methods walk a transition's descriptors and collect matches, capped by counts that
 * countMatches takes from the same XML. Display names come from searchFunctionName, using the
 * module lists that the Details methods build from the plugin system on each call.
 */
package com.telberia.jira.plugins.extender.workflows.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.workflow.WorkflowConditionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowFunctionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowValidatorModuleDescriptor;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplate;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

/**
 * Every endpoint below resolves relative to this base path. The unchecked suppression covers the
 * raw descriptor lists, whose elements are cast one by one.
 */
@Path("/workflowAnalyzer/")
@SuppressWarnings("unchecked")
public class WorkflowAnalyzer {
    /**
     * Each debug call is wrapped in isDebugEnabled, so the string building, which can include
     * whole descriptor XML, is skipped when debug logging is off.
     */
    private static final Logger log = Logger.getLogger(WorkflowAnalyzer.class);

    /**
     * Supplies the live and draft workflows for both the listing endpoint and the search.
     */
    private final WorkflowManager workflowManager;
    /**
     * Supplies the field-required error responses, the administrator and license checks, the
     * entity queries over stored workflow descriptors and the stored template lookup.
     */
    private final ToolsHelper toolsHelper;
    /**
     * Renders the optional HTML detail text for each matched function when details are requested.
     */
    private final WorkflowFunctionHelper workflowFunctionHelper;

    /**
     * The collaborators come in by constructor injection. JiraImport marks the workflow manager as
     * a component taken from the host application, not from this plugin's own context.
     */
    public WorkflowAnalyzer(@JiraImport WorkflowManager workflowManager,
                            ToolsHelper toolsHelper,
                            WorkflowFunctionHelper workflowFunctionHelper) {
        this.toolsHelper = toolsHelper;
        this.workflowManager = workflowManager;
        this.workflowFunctionHelper = workflowFunctionHelper;
    }

    /**
     * Returns the enabled condition, validator and post-function modules whose plugin key equals
     * the path segment exactly. Passing "all" returns every enabled module of each kind, because
     * the Details filters treat that word as no filter.
     */
    @GET
    @Path("/functions/{vendor}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getWorkflowFunctionForVendor(@PathParam("vendor") final String vendor, @Context HttpServletRequest request) {
        if(log.isDebugEnabled()) {
            log.debug("getWorkflowFunctionForVendor");
        }
        // Each list holds maps with name, description, pluginKey and classId, built from a fresh
        // plugin-system lookup on every call.
        List<Map<String, String>> conditions = getConditionsDetails(vendor);
        List<Map<String, String>> validators = getValidatorsDetails(vendor);
        List<Map<String, String>> postFunctions = getPostFunctionsDetails(vendor);
        // The three lists go under the fixed keys conditions, validators and postFunctions of one
        // JSON object.
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("conditions", conditions);
        response.put("validators", validators);
        response.put("postFunctions", postFunctions);
        return Response.ok(response).build();
    }

    /**
     * Lists every workflow the manager returns, drafts included, as a name plus a draft flag under
     * the data key, with no paging or filtering.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/allWorkflows")
    public Response getAllWorkflows() {
        Map<String, Object> response = new HashMap<String, Object>();
        List<Object> workflowList = new ArrayList<Object>();
        // Drafts returned by the manager appear as their own entries with isDraft true, next to
        // their live workflow of the same name.
        for (JiraWorkflow jiraWorkflow : workflowManager.getWorkflowsIncludingDrafts()) {
            Map<String, Object> workflow = new HashMap<String, Object>();
            workflow.put("name", jiraWorkflow.getName());
            workflow.put("isDraft", jiraWorkflow.isDraftWorkflow());
            workflowList.add(workflow);
        }
        response.put("data", workflowList);
        return Response.ok(response).build();
    }

    /**
     * Search entry point. The workflow value selects active, inactive, all, or one workflow by
     * name; function is one class id or "all". Missing int and boolean query parameters arrive as
     * 0 and false under JAX-RS primitive defaults.
     */
    @SuppressWarnings("FeatureEnvy")
    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchFunctionInWorkflow(@QueryParam("vendor") final String vendor,
                                             @QueryParam("workflow") final String workflow,
                                             @QueryParam("function") final String function,
                                             @QueryParam("drafts") final boolean includeDrafts,
                                             @QueryParam("details") final boolean details,
                                             @QueryParam("startAt") final int startAt,
                                             @QueryParam("maxResults") final int maxResults,
                                             @Context HttpServletRequest request) {
        if(log.isDebugEnabled()) {
            log.debug("searchFunctionInWorkflow");
            log.debug("workflow: " + workflow);
            log.debug("function: " + function);
            log.debug("draft: " + includeDrafts);
            log.debug("vendor: " + vendor);
            log.debug("details: " + details);
            log.debug("maxResults: " + maxResults);
            log.debug("startAt: " + startAt);
        }

        // vendor, workflow and function are checked in that order, so the first one that is null
        // or empty decides which field-required response comes back.
        if(vendor!=null && !vendor.equals("")) {
            if(workflow!=null && !workflow.equals("")) {
                if(function!=null && !function.equals("")) {
                    List<String> vendorFunctions = new ArrayList<String>();
                    // "all" expands to every class id registered by the vendor's condition,
                    // validator and post-function modules, with the plugin key compared ignoring
                    // case. Any other value is searched as a single class id, taken as given.
                    if(function.equals("all")) {
                        vendorFunctions = getVendorFunctions(vendor);
                    } else {
                        vendorFunctions.add(function);
                    }
                    if(log.isDebugEnabled()) {
                        log.debug("vendorFunctions: " + vendorFunctions);
                    }
                    // skipTemplates is true only when function is "all" and the vendor equals the
                    // literal key written here. Every other request also looks for template
                    // functions.
                    return Response.ok(getMatchesWorkflowResults(workflow, includeDrafts, maxResults, startAt, vendorFunctions, (function.equals("all") && vendor.equals("com.telberia.jira.plugins.extender")), details)).build();
                } else {
                    return toolsHelper.fieldRequired("function");
                }
            } else {
                return toolsHelper.fieldRequired("workflow");
            }
        } else {
            return toolsHelper.fieldRequired("vendor");
        }
    }

    /**
     * Builds the paged result. Candidate workflows are chosen by workflowType and pre-filtered by
     * database matches on their stored descriptor. Only matches inside the startAt/maxResults
     * window have their transitions scanned. The result holds workflows, total, maxResults,
     * startAt, pages, and an isLicenseIsValid flag when the license is invalid.
     */
    private Map<String, Object> getMatchesWorkflowResults(String workflowType, boolean includeDrafts, int maxResults, int startAt, List<String> vendorFunctions, boolean skipTemplates, boolean details) {
        List<Map<String, Object>> workflowResults = new ArrayList<Map<String, Object>>();
        Map<String, Object> searchResults = new HashMap<String, Object>();
        List<JiraWorkflow> workflowsList = new ArrayList<JiraWorkflow>();
        // The loop index and sizes are reused across the branches and the scan below.
        // workflowCount is reset for each matched workflow.
        int i;
        int widSize, jwSize, fSize, workflowCount;
        // "active" keeps each listed workflow that reports itself active, and includes draft
        // entries only if includeDrafts is set.
        if(workflowType.equals("active")) {
            List<JiraWorkflow> workflowsIncludingDrafts = workflowManager.getWorkflowsIncludingDrafts();
            widSize = workflowsIncludingDrafts.size();
            for(i=0; i<widSize; i++) {
                JiraWorkflow jiraWorkflow = workflowsIncludingDrafts.get(i);
                if(jiraWorkflow.isActive()) {
                    if(includeDrafts) {
                        workflowsList.add(jiraWorkflow);
                    } else {
                        if(!jiraWorkflow.isDraftWorkflow()) {
                            workflowsList.add(jiraWorkflow);
                        }
                    }
                }
            }
        } else if(workflowType.equals("inactive")) {
            // "inactive" uses getWorkflows, so draft entries are not candidates on this path and
            // includeDrafts has no effect.
            for (JiraWorkflow jiraWorkflow : workflowManager.getWorkflows()) {
                if(!jiraWorkflow.isActive()) {
                    workflowsList.add(jiraWorkflow);
                }
            }
        } else if(workflowType.equals("all")) {
            // "all" takes every workflow the manager returns and drops draft entries unless
            // includeDrafts is set.
            List<JiraWorkflow> workflowsIncludingDrafts = workflowManager.getWorkflowsIncludingDrafts();
            if(log.isDebugEnabled()) {
                log.debug("workflowsIncludingDrafts : " + workflowsIncludingDrafts);
                log.debug("workflowsIncludingDrafts : " + workflowsIncludingDrafts.size());
            }
            widSize = workflowsIncludingDrafts.size();
            for(i=0; i<widSize; i++) {
                JiraWorkflow jiraWorkflow = workflowsIncludingDrafts.get(i);
                if(log.isDebugEnabled()) {
                    log.debug("jiraWorkflow : " + jiraWorkflow.getName() + " - draft: " + jiraWorkflow.isDraftWorkflow());
                }
                if(includeDrafts) {
                    workflowsList.add(jiraWorkflow);
                } else {
                    if(!jiraWorkflow.isDraftWorkflow()) {
                        workflowsList.add(jiraWorkflow);
                    }
                }
            }
        } else {
            // Any other value is treated as a workflow name. The live workflow is taken if it
            // exists, and its draft too when includeDrafts is set. An unknown name leaves the list
            // empty and gives total 0.
            if(workflowManager.getWorkflow(workflowType) != null) {
                workflowsList.add(workflowManager.getWorkflow(workflowType) );
            }
            if(includeDrafts && workflowManager.getDraftWorkflow(workflowType) != null) {
                workflowsList.add( workflowManager.getDraftWorkflow(workflowType) );
            }
        }

        // total counts every pre-selected workflow, inside the page or not. iterator is its
        // zero-based position among them, so the two advance together.
        int total = 0;
        int iterator = 0;

        // Zero, which JAX-RS gives when maxResults is absent, becomes 100. This also keeps the
        // pages division at the end from dividing by zero.
        if(maxResults==0) {
            maxResults = 100;
        }

        // The scan runs only for a Jira administrator with a valid license. Otherwise workflows
        // stays empty and total stays 0, while the rest of the result map is still filled in.
        if (this.toolsHelper.isJiraAdministrator() && this.toolsHelper.isLicenseIsValid()) {
            jwSize = workflowsList.size();

            // Keys are the workflow name plus -standalone or -draft, so a live workflow and its
            // draft of the same name are looked up apart. For example, a draft of Bug Flow is
            // keyed Bug Flow-draft.
            Set<String> preSelectedWorkflows = new HashSet<String>();
            Set<String> preSelectedWorkflowsWithTemplates = new HashSet<String>();

            // One LIKE pattern per requested class id, each wrapped in % so the id may sit
            // anywhere in the stored descriptor text.
            List<EntityExpr> entityExprs = new ArrayList<EntityExpr>();
            for (String vendorFunction : vendorFunctions) {
                entityExprs.add(toolsHelper.getEntityExpr("descriptor", EntityOperator.LIKE, "%" + vendorFunction + "%"));
            }
            // Stored live workflow rows matched by these patterns through the helper are keyed by
            // their name column.
            List<GenericValue> liveWorkflows = toolsHelper.getGenericValuesOr("Workflow", entityExprs);
            for (GenericValue genericValue : liveWorkflows) {
                preSelectedWorkflows.add(genericValue.get("name").toString() + "-standalone");
            }
            // Draft rows are keyed by parentname. That makes the key line up with getName() plus
            // -draft as the loop below builds it for a draft.
            if(includeDrafts) {
                List<GenericValue> draftWorkflows = toolsHelper.getGenericValuesOr("DraftWorkflow", entityExprs);
                for (GenericValue genericValue : draftWorkflows) {
                    preSelectedWorkflows.add( genericValue.get("parentname").toString() + "-draft");
                }
            }

            // The three template function classes, one per kind. Their presence in a stored
            // descriptor marks a workflow that may reach a vendor function through a stored
            // template.
            List<String> extenderFunctions = new ArrayList<String>();
            extenderFunctions.add("com.telberia.jira.plugins.extender.workflows.postfunctions.TemplateFunction");
            extenderFunctions.add("com.telberia.jira.plugins.extender.workflows.validators.TemplateFunction");
            extenderFunctions.add("com.telberia.jira.plugins.extender.workflows.conditions.TemplateFunction");

            // The pattern list is rebuilt for the template classes. Only live Workflow rows are
            // queried here, so this set holds -standalone keys only and a draft never gets
            // inTemplate true.
            entityExprs = new ArrayList<EntityExpr>();
            for (String extenderFunction : extenderFunctions) {
                entityExprs.add(toolsHelper.getEntityExpr("descriptor", EntityOperator.LIKE, "%" + extenderFunction + "%"));
            }
            liveWorkflows = toolsHelper.getGenericValuesOr("Workflow", entityExprs);
            for (GenericValue genericValue : liveWorkflows) {
                preSelectedWorkflowsWithTemplates.add(genericValue.get("name").toString() + "-standalone");
            }
            if(log.isDebugEnabled()) {
                log.debug("preSelectedWorkflows: " + preSelectedWorkflows);
                log.debug("preSelectedWorkflowsWithTemplates: " + preSelectedWorkflowsWithTemplates);
            }

            // Candidates are walked in list order, and that order fixes the paging order. A
            // workflow takes a position only if it was pre-selected.
            for (i=0; i<jwSize; i++) {
                JiraWorkflow jiraWorkflow = workflowsList.get(i);

                // inAppWorkflow means the stored descriptor mentions a requested class id.
                // inTemplate, checked unless skipTemplates is set, means it mentions a template
                // class.
                boolean inAppWorkflow = preSelectedWorkflows.contains(jiraWorkflow.getName() + "-" + (!jiraWorkflow.isDraftWorkflow()?"standalone":"draft"));
                boolean inTemplate = false;
                if(!skipTemplates) {
                    inTemplate = preSelectedWorkflowsWithTemplates.contains(jiraWorkflow.getName() + "-" + (!jiraWorkflow.isDraftWorkflow()?"standalone":"draft"));
                }
                if(log.isDebugEnabled()) {
                    log.debug("jiraWorkflow: " + jiraWorkflow.getName() + " isDraft: " + jiraWorkflow.isDraftWorkflow());
                    log.debug("search in workflow preSelectedWorkflows: " + inAppWorkflow);
                    log.debug("search in workflow preSelectedWorkflowsWithTemplates: " + inTemplate);
                }
                // A workflow in neither set is skipped without touching total or iterator, so it
                // never takes a page slot.
                if(inAppWorkflow || inTemplate) {
                    workflowCount = 0;

                    Map<String, Object> workflow = new HashMap<String, Object>();
                    List<Map<String, Object>> transitions = new ArrayList<Map<String, Object>>();

                    // Paging window test: with startAt 100 and maxResults 50, matched workflows at
                    // iterator 100 to 149 are scanned and returned, and earlier or later ones are
                    // only counted.
                    boolean addToResults = startAt <= iterator && iterator < (startAt + maxResults);

                    if(addToResults) {
                        // Each transition is checked through its own XML, because the
                        // pre-selection only shows that the workflow as a whole mentions a class
                        // id.
                        for (ActionDescriptor actionDescriptor : jiraWorkflow.getAllActions()) {
                            if(log.isDebugEnabled()) {
                                log.debug("CHECK jiraWorkflow : " + jiraWorkflow.getName() + " - draft: " + jiraWorkflow.isDraftWorkflow());
                            }
                            String actionDescriptorXml = actionDescriptor.asXML();
                            // These counts cap how many matches each getMath method may collect
                            // from this transition. The extender count stays 0 when templates are
                            // skipped. For example, two vendor hits and one template hit in the
                            // XML give a cap of 3 for each kind of descriptor.
                            int countVendorFunctions = countMatches(actionDescriptorXml, vendorFunctions);
                            int countExtenderFunctions = 0;
                            if (!skipTemplates) {
                                countExtenderFunctions = countMatches(actionDescriptorXml, extenderFunctions);
                            }
                            if(log.isDebugEnabled()) {
                                log.debug("countVendorFunctions: " + countVendorFunctions);
                                log.debug("countExtenderFunctions: " + countExtenderFunctions);
                            }
                            // A transition is examined only when it contains the source, vendor or
                            // template, that the workflow was pre-selected for.
                            if( (inAppWorkflow && countVendorFunctions > 0) || (inTemplate && countExtenderFunctions > 0) ) {
                                if(log.isDebugEnabled()) {
                                    log.debug("CHECK ACTION 0 " + actionDescriptor.getName());
                                    log.debug("CHECK WORKFLOW 1 " + actionDescriptorContains(actionDescriptorXml, vendorFunctions));
                                    log.debug("CHECK TEMPLATE 2 " + actionDescriptorContains(actionDescriptorXml, extenderFunctions));
                                }
                                Map<String, Object> transition = new HashMap<String, Object>();

                                List<Map<String, Object>> conditions = new ArrayList<Map<String, Object>>();
                                List<Map<String, Object>> validators = new ArrayList<Map<String, Object>>();
                                List<Map<String, Object>> postFunctions = new ArrayList<Map<String, Object>>();

                                // Conditions need both a restriction and a conditions descriptor.
                                // Their own XML is checked again, so a match elsewhere in the
                                // transition does not start the condition walk.
                                if (actionDescriptor.getRestriction() != null && actionDescriptor.getRestriction().getConditionsDescriptor() != null) {
                                    ConditionsDescriptor conditionsDescriptor = actionDescriptor.getRestriction().getConditionsDescriptor();
                                    String conditionsDescriptorXml = conditionsDescriptor.asXML();
                                    if((inAppWorkflow && actionDescriptorContains(conditionsDescriptorXml, vendorFunctions)) || (inTemplate && actionDescriptorContains(conditionsDescriptorXml, extenderFunctions))) {
                                        // The condition module list of every enabled plugin is
                                        // loaded here, once per transition, to look up display
                                        // names.
                                        List<Map<String, String>> conditionsDetails = this.getConditionsDetails();
                                        List<Object> conditionsList = conditionsDescriptor.getConditions();
                                        ArrayList<Map<String, Object>> conditionsClass = new ArrayList<Map<String, Object>>();
                                        // A fresh result list and a starting count of 0 are
                                        // passed. Matches from nested condition groups are
                                        // flattened into this one list.
                                        conditions = getMathConditions(conditionsList, vendorFunctions, conditionsDetails, details, conditionsClass, countVendorFunctions, countExtenderFunctions, 0);
                                        fSize = conditions.size();
                                        if (fSize > 0 ) {
                                            workflowCount += fSize;
                                            if(log.isDebugEnabled()) {
                                                log.debug("Conditions : hasVendorFunction");
                                            }
                                            transition.put("conditions", conditions);
                                        }
                                    }
                                }
                                // Only the post functions of the unconditional result are walked,
                                // after its XML is checked for the relevant source.
                                if (actionDescriptor.getUnconditionalResult() != null && actionDescriptor.getUnconditionalResult().getPostFunctions() != null) {
                                    String unconditionalResultXml = actionDescriptor.getUnconditionalResult().asXML();
                                    if((inAppWorkflow && actionDescriptorContains(unconditionalResultXml, vendorFunctions)) || (inTemplate && actionDescriptorContains(unconditionalResultXml, extenderFunctions))) {
                                        // Fetched per transition like the condition list, and
                                        // holding the post-function modules of every enabled
                                        // plugin.
                                        List<Map<String, String>> postFunctionsDetails = this.getPostFunctionsDetails();
                                        postFunctions = getMathFunctions(actionDescriptor.getUnconditionalResult().getPostFunctions(), vendorFunctions, postFunctionsDetails, details, countVendorFunctions, countExtenderFunctions);
                                        fSize = postFunctions.size();
                                        if (fSize > 0) {
                                            workflowCount += fSize;
                                            if(log.isDebugEnabled()) {
                                                log.debug("Post Functions : hasVendorFunction");
                                            }
                                            transition.put("postFunctions", postFunctions);
                                        }
                                    }
                                }
                                // Validators are walked whenever the list exists, without an XML
                                // pre-check or a test of inAppWorkflow or inTemplate. The cap from
                                // the transition counts still bounds them.
                                if (actionDescriptor.getValidators() != null) {
                                    List<Map<String, String>> validatorsDetails = this.getValidatorsDetails();
                                    validators = getMathValidators(actionDescriptor.getValidators(), vendorFunctions, validatorsDetails, details, countVendorFunctions, countExtenderFunctions);
                                    fSize = validators.size();
                                    if (fSize > 0) {
                                        workflowCount += fSize;
                                        if(log.isDebugEnabled()) {
                                            log.debug("Validators : hasVendorFunction");
                                        }
                                        transition.put("validators", validators);
                                    }
                                }
                                if(log.isDebugEnabled()) {
                                    log.debug("!transition.isEmpty() :" + (!transition.isEmpty()) );
                                }
                                // A transition is left out when no walk produced a match, even if
                                // its XML count was positive. This happens, for example, when the
                                // class id appears only in a part of the transition that is not
                                // walked here.
                                if (!transition.isEmpty()) {
                                    transition.put("name", actionDescriptor.getName());
                                    transition.put("id", actionDescriptor.getId());
                                    transitions.add(transition);
                                }
                            } else {
                                if(log.isDebugEnabled()) {
                                    log.debug("SKIP jiraWorkflow : " + jiraWorkflow.getName() + " - draft: " + jiraWorkflow.isDraftWorkflow());
                                }
                            }
                        }

                        if(log.isDebugEnabled()) {
                            log.debug("startAt:" + startAt + " - iterator:" + iterator + " - maxResults:" + maxResults);
                        }

                        // workflowCount is the sum of matched conditions, post functions and
                        // validators over all returned transitions of this workflow.
                        workflow.put("transitions", transitions);
                        workflow.put("name", jiraWorkflow.getName());
                        workflow.put("isDraft", jiraWorkflow.isDraftWorkflow());
                        workflow.put("isActive", jiraWorkflow.isActive());
                        workflow.put("workflowCount", workflowCount);
                        workflow.put("isSystemWorkflow", jiraWorkflow.isSystemWorkflow());

                        workflowResults.add(workflow);
                    }
                    total++;
                    iterator++;
                }
            }
        }
        // The flag is added only when the license is invalid, so its value is then false. A valid
        // license leaves the key out.
        if (!this.toolsHelper.isLicenseIsValid()) {
            searchResults.put("isLicenseIsValid", this.toolsHelper.isLicenseIsValid());
        }
        searchResults.put("workflows", workflowResults);
        searchResults.put("total", total);
        searchResults.put("maxResults", maxResults);
        searchResults.put("startAt", startAt);
        // Ceiling division: total 250 with maxResults 100 gives 2 full pages plus 1 for the
        // remaining 50, which is 3. A total of 0 gives 0 pages.
        searchResults.put("pages", total / maxResults + ((total % maxResults > 0 ? 1 : 0)) );
        return searchResults;
    }

    /**
     * Collects the post functions of one transition that match a requested class id, stopping once
     * the match count reaches the cap taken from the transition XML. Each result map has classId
     * and name, plus rendered HTML text when showDetails is set.
     */
    private ArrayList<Map<String, Object>> getMathFunctions(List postFunctions, List<String> vendorFunctions, List<Map<String, String>> functions, boolean showDetails, int countVendorFunctions, int countExtenderFunctions) {
        int matchesCount = 0;
        if(log.isDebugEnabled()) {
            log.debug("vendorFunctions: " + vendorFunctions);
            log.debug("functions: " + functions);
        }

        ArrayList<Map<String, Object>> mathFunctions = new ArrayList<Map<String, Object>>();
        for (Object object : postFunctions) {
            // At the cap the loop breaks and later post functions are not inspected. A cap of 0
            // returns an empty list at once.
            if (matchesCount < ( countVendorFunctions + countExtenderFunctions )) {
                FunctionDescriptor functionDescriptor = (FunctionDescriptor) object;
                // The class.name argument gives the function class. When a canned-script argument
                // exists, it is appended after a space for matching and used alone to look up the
                // display name.
                String classId = functionDescriptor.getArgs().get("class.name").toString();
                String classIdFunctionName = classId;
                if (functionDescriptor.getArgs().get("canned-script") != null) {
                    classId = classId + " " + functionDescriptor.getArgs().get("canned-script");
                    classIdFunctionName = functionDescriptor.getArgs().get("canned-script").toString();
                }
                // Direct route: the class id, with any canned-script suffix, contains a requested
                // id as a substring. So a requested id also matches any longer string that
                // contains it.
                if (actionDescriptorContains(classId, vendorFunctions)) {
                    Map<String, Object> function = new HashMap<String, Object>();
                    function.put("classId", classId);
                    if (showDetails) {
                        function.put("text", workflowFunctionHelper.getFunctionHtml("workflow-function", functionDescriptor, classId, true));
                    }
                    function.put("name", searchFunctionName(functions, classIdFunctionName));
                    mathFunctions.add(function);

                    matchesCount++;
                } else if(classId.startsWith("com.telberia.jira.plugins.extender.workflows.") && classId.endsWith(".TemplateFunction")) {
                    Object templateId = functionDescriptor.getArgs().get("postFunctionExtenderTemplateId");
                    if(templateId != null && !templateId.toString().equals("")) {
                        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate("postFunction." + templateId.toString());
                        if(functionTemplate != null && actionDescriptorContains(functionTemplate.getXml(), vendorFunctions)) {
                            Map<String, Object> function = new HashMap<String, Object>();
                            function.put("classId", classId);
                            if (showDetails) {
                                function.put("text", workflowFunctionHelper.getFunctionHtml("workflow-function", functionDescriptor, classId, true));
                            }
                            function.put("name", searchFunctionName(functions, classIdFunctionName));
                            mathFunctions.add(function);

                            matchesCount++;
                        }
                    }
                } else if(classId.startsWith("com.telberia.jira.plugins.extender.workflows.") && classId.endsWith(".DisabledFunction")) {
                    // Disabled route: the text of the xml argument is searched for a requested id.
                    // A missing or empty argument adds nothing.
                    Object xml = functionDescriptor.getArgs().get("xml");
                    if(xml != null && !xml.toString().equals("")) {
                        if(actionDescriptorContains(xml.toString(), vendorFunctions)) {
                            Map<String, Object> function = new HashMap<String, Object>();
                            function.put("classId", classId);
                            if (showDetails) {
                                function.put("text", workflowFunctionHelper.getFunctionHtml("workflow-function", functionDescriptor, classId, true));
                            }
                            function.put("name", searchFunctionName(functions, classIdFunctionName));
                            mathFunctions.add(function);
                            matchesCount++;
                        }
                    }
                }
            }
            else {
                if(log.isDebugEnabled()) {
                    log.debug("break getMathFunctions matchesCount: " + matchesCount);
                    log.debug("break getMathFunctions countVendorFunctions: " + countVendorFunctions);
                    log.debug("break getMathFunctions countExtenderFunctions: " + countExtenderFunctions);
                }
                // The loop breaks instead of continuing because matchesCount only grows, so the
                // cap cannot become reachable again.
                break;
            }
        }
        return mathFunctions;
    }

    /**
     * Uses the same three matching routes and the same cap as getMathFunctions, applied to
     * validator descriptors with the validator render type.
     */
    private ArrayList<Map<String, Object>> getMathValidators(List validators, List<String> vendorFunctions, List<Map<String, String>> functions, boolean showDetails, int countVendorFunctions, int countExtenderFunctions) {
        int matchesCount = 0;
        ArrayList<Map<String, Object>> mathFunctions = new ArrayList<Map<String, Object>>();
        for (Object object : validators) {
            if (matchesCount < ( countVendorFunctions + countExtenderFunctions )) {
                ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) object;
                String classId = validatorDescriptor.getArgs().get("class.name").toString();
                String classIdFunctionName = classId;
                if (validatorDescriptor.getArgs().get("canned-script") != null) {
                    classId = classId + " " + validatorDescriptor.getArgs().get("canned-script");
                    classIdFunctionName = validatorDescriptor.getArgs().get("canned-script").toString();
                }
                if (actionDescriptorContains(classId, vendorFunctions)) {
                    Map<String, Object> function = new HashMap<String, Object>();
                    function.put("classId", classId);
                    if (showDetails) {
                        function.put("text", workflowFunctionHelper.getFunctionHtml("workflow-validator", validatorDescriptor, classId, true));
                    }
                    function.put("name", searchFunctionName(functions, classIdFunctionName));
                    mathFunctions.add(function);
                    matchesCount++;
                } else if(classId.startsWith("com.telberia.jira.plugins.extender.workflows.") && classId.endsWith(".TemplateFunction")) {
                    // Validator templates are looked up as validator. plus the id read from
                    // validatorExtenderTemplateId.
                    Object templateId = validatorDescriptor.getArgs().get("validatorExtenderTemplateId");
                    if(templateId != null && !templateId.toString().equals("")) {
                        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate("validator." + templateId.toString());
                        if(functionTemplate != null && actionDescriptorContains(functionTemplate.getXml(), vendorFunctions)) {
                            Map<String, Object> function = new HashMap<String, Object>();
                            function.put("classId", classId);
                            if (showDetails) {
                                function.put("text", workflowFunctionHelper.getFunctionHtml("workflow-validator", validatorDescriptor, classId, true));
                            }
                            function.put("name", searchFunctionName(functions, classIdFunctionName));
                            mathFunctions.add(function);
                            matchesCount++;
                        }
                    }
                } else if(classId.startsWith("com.telberia.jira.plugins.extender.workflows.") && classId.endsWith(".DisabledFunction")) {
                    // The disabled wrapper for a validator is matched through its xml argument
                    // text, as for post functions.
                    Object xml = validatorDescriptor.getArgs().get("xml");
                    if(xml != null && !xml.toString().equals("")) {
                        if(actionDescriptorContains(xml.toString(), vendorFunctions)) {
                            Map<String, Object> function = new HashMap<String, Object>();
                            function.put("classId", classId);
                            if (showDetails) {
                                function.put("text", workflowFunctionHelper.getFunctionHtml("workflow-validator", validatorDescriptor, classId, true));
                            }
                            function.put("name", searchFunctionName(functions, classIdFunctionName));
                            mathFunctions.add(function);
                            matchesCount++;
                        }
                    }
                }
            }
            else {
                if(log.isDebugEnabled()) {
                    log.debug("break getMathValidators matchesCount: " + matchesCount);
                    log.debug("break getMathValidators countVendorFunctions: " + countVendorFunctions);
                    log.debug("break getMathValidators countExtenderFunctions: " + countExtenderFunctions);
                }
                break;
            }
        }
        return mathFunctions;
    }

    /**
     * Collects matching conditions and descends into nested condition groups by recursion. Every
     * match is added to the shared conditionsClass list, which is also the return value.
     * workflowCount is the count already reached on entry, so a nested call applies the cap from
     * where its parent stood.
     */
    private ArrayList<Map<String, Object>> getMathConditions(List<Object> conditionsList, List<String> vendorFunctions, List<Map<String, String>> functions, boolean showDetails, ArrayList<Map<String, Object>> conditionsClass, int countVendorFunctions, int countExtenderFunctions, int workflowCount) {
        int matchesCount = workflowCount;
        int clSize = conditionsList.size();
        for (int i=0; i<clSize; i++) {
            // Checked before each element. At the cap the loop breaks and the remaining siblings
            // at this level are skipped.
            if (matchesCount < ( countVendorFunctions + countExtenderFunctions )) {
                if(log.isDebugEnabled()) {
                    log.debug("CHECK conditionsList " + conditionsList.size());
                }

                Object object = conditionsList.get(i);
                // A single condition is handled here; any other element is cast to a nested
                // ConditionsDescriptor group.
                if (object instanceof ConditionDescriptor) {
                    ConditionDescriptor conditionDescriptor = (ConditionDescriptor) object;
                    String classId = conditionDescriptor.getArgs().get("class.name").toString();
                    // descriptorXml is used only in the debug output below.
                    String descriptorXml = conditionDescriptor.asXML();
                    String classIdFunctionName = classId;
                    if (conditionDescriptor.getArgs().get("canned-script") != null) {
                        classId = classId + " " + conditionDescriptor.getArgs().get("canned-script");
                        classIdFunctionName = conditionDescriptor.getArgs().get("canned-script").toString();
                    }
                    if(log.isDebugEnabled()) {
                        log.debug("CHECK classId " + classId);
                        log.debug("CHECK 1" + " " + actionDescriptorContains(descriptorXml, vendorFunctions));
                        log.debug("CHECK 2" + " " + actionDescriptorContains(classId, vendorFunctions));
                    }
                    if (actionDescriptorContains(classId, vendorFunctions)) {
                        Map<String, Object> function = new HashMap<String, Object>();
                        function.put("classId", classId);
                        if (showDetails) {
                            function.put("text", workflowFunctionHelper.getFunctionHtml("workflow-condition", conditionDescriptor, classId, true));
                        }
                        function.put("name", searchFunctionName(functions, classIdFunctionName));
                        conditionsClass.add(function);

                        matchesCount++;
                    } else if(classId.startsWith("com.telberia.jira.plugins.extender.workflows.") && classId.endsWith(".TemplateFunction")) {
                        // Condition templates are looked up as condition. plus the id read from
                        // conditionExtenderTemplateId.
                        Object templateId = conditionDescriptor.getArgs().get("conditionExtenderTemplateId");
                        if(templateId != null && !templateId.toString().equals("")) {
                            FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate("condition." + templateId.toString());
                            if(functionTemplate != null && actionDescriptorContains(functionTemplate.getXml(), vendorFunctions)) {
                                Map<String, Object> function = new HashMap<String, Object>();
                                function.put("classId", classId);
                                if (showDetails) {
                                    function.put("text", workflowFunctionHelper.getFunctionHtml("workflow-condition", conditionDescriptor, classId, true));
                                }

                                function.put("name", searchFunctionName(functions, classIdFunctionName));
                                conditionsClass.add(function);

                                matchesCount++;
                            }
                        }
                    } else if(classId.startsWith("com.telberia.jira.plugins.extender.workflows.") && classId.endsWith(".DisabledFunction")) {
                        // The disabled wrapper for a condition is matched through its xml argument
                        // text.
                        Object xml = conditionDescriptor.getArgs().get("xml");
                        if(xml != null && !xml.toString().equals("")) {
                            if(actionDescriptorContains(xml.toString(), vendorFunctions)) {
                                Map<String, Object> function = new HashMap<String, Object>();
                                function.put("classId", classId);
                                if (showDetails) {
                                    function.put("text", workflowFunctionHelper.getFunctionHtml("workflow-condition", conditionDescriptor, classId, true));
                                }
                                function.put("name", searchFunctionName(functions, classIdFunctionName));
                                conditionsClass.add(function);

                                matchesCount++;
                            }
                        }
                    }
                } else {
                    ConditionsDescriptor conditionsDescriptor = (ConditionsDescriptor) object;
                    if(log.isDebugEnabled()) {
                        log.debug("CHECK ConditionsDescriptor");
                    }
                    // The recursive call adds to and returns the same list object. Its matches
                    // raise only its own counter, so matchesCount at this level counts just the
                    // single conditions found at this level.
                    conditionsClass = getMathConditions(conditionsDescriptor.getConditions(), vendorFunctions, functions, showDetails, conditionsClass, countVendorFunctions, countExtenderFunctions, matchesCount);
                }
            }
            else {
                if(log.isDebugEnabled()) {
                    log.debug("break getMathConditions matchesCount: " + matchesCount);
                    log.debug("break getMathConditions countVendorFunctions: " + countVendorFunctions);
                    log.debug("break getMathConditions countExtenderFunctions: " + countExtenderFunctions);
                }
                break;
            }
        }
        return conditionsClass;
    }

    /**
     * Counts how often each class id follows a closing bracket, either as a raw > or as the
     * escaped sequence &quot;&gt;, and sums over all ids. For example, the text >com.a.X</arg>
     * with ids com.a.X and com.a gives 2, since both follow the bracket as prefixes.
     */
    private int countMatches(String descriptorXML, final List<String> vendorFunctions) {
        if(log.isDebugEnabled()) {
            log.debug("countMatches descriptorXML: " + descriptorXML);
            log.debug("countMatches vendorFunctions: " + vendorFunctions);
        }
        int matches = 0;
        int vfSize = vendorFunctions.size();
        for (int i=0; i<vfSize; i++) {
            matches += StringUtils.countMatches(descriptorXML, ">" + vendorFunctions.get(i));
            matches += StringUtils.countMatches(descriptorXML, "&quot;&gt;" + vendorFunctions.get(i));
        }
        return matches;
    }

    /**
     * Returns true as soon as any requested id is a substring of the text, and false for an empty
     * id list. Unlike countMatches, no leading bracket is required.
     */
    private boolean actionDescriptorContains(final String descriptorXML, final List<String> vendorFunctions) {
        if(log.isDebugEnabled()) {
            log.debug("descriptorXML: " + descriptorXML);
            log.debug("vendorFunctions: " + vendorFunctions);
        }
        boolean contains = false;
        int vfSize = vendorFunctions.size();
        for (int i=0; i<vfSize; i++) {
            String functionClass = vendorFunctions.get(i);
            if(descriptorXML.contains(functionClass)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Finds the first module whose classId equals the given id ignoring case. It returns that
     * module's name with runs of spaces squeezed and the ends trimmed, so " My   Check " becomes
     * "My Check". With no match, the fixed not-found text is returned.
     */
    private String searchFunctionName(List<Map<String, String>> functions, String classId) {
        int fSize = functions.size();
        for (int i=0; i<fSize; i++) {
            Map<String, String> functionMap = functions.get(i);
            if(functionMap.get("classId").equalsIgnoreCase(classId)) {
                return functionMap.get("name").replaceAll(" +"," ").trim();
            }
        }
        return "not exist or deleted";
    }

    /**
     * Gathers class ids from the validator, condition and post-function modules of every enabled
     * plugin, then keeps those whose plugin key equals vendor ignoring case. An id present in more
     * than one list is added once per list.
     */
    private List<String> getVendorFunctions(String vendor) {
        List<String> vendorFunctions = new ArrayList<String>();
        // getValidatorsDetails builds a new list on each call, so adding the other two kinds to it
        // changes no shared state.
        List<Map<String, String>> vendorFunctionsDetails = getValidatorsDetails();
        vendorFunctionsDetails.addAll(getConditionsDetails());
        vendorFunctionsDetails.addAll(getPostFunctionsDetails());
        int vfdSize = vendorFunctionsDetails.size();
        for (int i=0; i<vfdSize; i++) {
            Map<String, String> functionMap = vendorFunctionsDetails.get(i);
            if(functionMap.get("pluginKey").equalsIgnoreCase(vendor)) {
                vendorFunctions.add(functionMap.get("classId"));
            }
        }
        return vendorFunctions;
    }

    /**
     * The unfiltered list, used for display-name lookups.
     */
    private List<Map<String, String>> getConditionsDetails() {
        return getConditionsDetails("all");
    }

    /**
     * Builds one map per enabled condition module and keeps it when pluginKey is "all" or equals
     * the module's plugin key exactly, case included. The plugin accessor is looked up on every
     * call.
     */
    private List<Map<String, String>> getConditionsDetails(String pluginKey) {
        List<Map<String, String>> moduleDescriptorArray = new ArrayList<Map<String, String>>();
        PluginAccessor pluginAccessor = ComponentAccessor.getComponent(PluginAccessor.class);
        List<WorkflowConditionModuleDescriptor> workflowConditionModuleDescriptor = pluginAccessor.getEnabledModuleDescriptorsByClass(WorkflowConditionModuleDescriptor.class);
        int wcmdSize = workflowConditionModuleDescriptor.size();
        for (int i=0; i<wcmdSize; i++) {
            WorkflowConditionModuleDescriptor moduleDesc = workflowConditionModuleDescriptor.get(i);
            Map<String, String> moduleDescMap = new HashMap<String, String>();
            moduleDescMap.put("name", moduleDesc.getName());
            moduleDescMap.put("description", moduleDesc.getDescription());
            moduleDescMap.put("pluginKey", moduleDesc.getPluginKey());
            String implementationClass = moduleDesc.getImplementationClass().getName();
            // Modules whose implementation class is under the prefix tested here get their classId
            // from the module key with the fixed prefix removed: the prefix followed by abc gives
            // abc. All other modules use the implementation class name.
            if(implementationClass.startsWith("com.onresolve.jira.groovy.")) {
                moduleDescMap.put("classId", moduleDesc.getKey().replaceAll("scriptrunner-workflow-function-", ""));
            } else {
                moduleDescMap.put("classId", implementationClass);
            }
            // The map is built before this filter, so modules that are filtered out still cost
            // their lookups.
            if(pluginKey.equals("all") || pluginKey.equals(moduleDesc.getPluginKey()) ) {
                moduleDescriptorArray.add(moduleDescMap);
            }
        }
        return moduleDescriptorArray;
    }

    private List<Map<String, String>> getValidatorsDetails() {
        return getValidatorsDetails("all");
    }

    /**
     * Works like the condition variant, over enabled validator modules, with the same key-derived
     * classId rule and the same filter.
     */
    private List<Map<String, String>> getValidatorsDetails(String pluginKey) {
        List<Map<String, String>> moduleDescriptorArray = new ArrayList<Map<String, String>>();
        PluginAccessor pluginAccessor = ComponentAccessor.getComponent(PluginAccessor.class);
        List<WorkflowValidatorModuleDescriptor> workflowValidatorModuleDescriptor = pluginAccessor.getEnabledModuleDescriptorsByClass(WorkflowValidatorModuleDescriptor.class);
        int wvmdSize = workflowValidatorModuleDescriptor.size();
        for (int i=0; i<wvmdSize; i++) {
            WorkflowValidatorModuleDescriptor moduleDesc = workflowValidatorModuleDescriptor.get(i);
            Map<String, String> moduleDescMap = new HashMap<String, String>();
            moduleDescMap.put("name", moduleDesc.getName());
            moduleDescMap.put("description", moduleDesc.getDescription());
            moduleDescMap.put("pluginKey", moduleDesc.getPluginKey());
            String implementationClass = moduleDesc.getImplementationClass().getName();
            if(implementationClass.startsWith("com.onresolve.jira.groovy.")) {
                moduleDescMap.put("classId", moduleDesc.getKey().replaceAll("scriptrunner-workflow-function-", ""));
            } else {
                moduleDescMap.put("classId", implementationClass);
            }
            if(pluginKey.equals("all") || pluginKey.equals(moduleDesc.getPluginKey()) ) {
                moduleDescriptorArray.add(moduleDescMap);
            }
        }
        return moduleDescriptorArray;
    }

    private List<Map<String, String>> getPostFunctionsDetails() {
        return getPostFunctionsDetails("all");
    }

    /**
     * Works like the condition variant, over enabled post-function modules.
     */
    private List<Map<String, String>> getPostFunctionsDetails(String pluginKey) {
        List<Map<String, String>> moduleDescriptorArray = new ArrayList<Map<String, String>>();
        PluginAccessor pluginAccessor = ComponentAccessor.getComponent(PluginAccessor.class);
        List<WorkflowFunctionModuleDescriptor> workflowFunctionModuleDescriptor = pluginAccessor.getEnabledModuleDescriptorsByClass(WorkflowFunctionModuleDescriptor.class);
        int wfmdSize = workflowFunctionModuleDescriptor.size();
        for (int i=0; i<wfmdSize; i++) {
            WorkflowFunctionModuleDescriptor moduleDesc = workflowFunctionModuleDescriptor.get(i);
            Map<String, String> moduleDescMap = new HashMap<String, String>();
            moduleDescMap.put("name", moduleDesc.getName());
            moduleDescMap.put("description", moduleDesc.getDescription());
            moduleDescMap.put("pluginKey", moduleDesc.getPluginKey());
            String implementationClass = moduleDesc.getImplementationClass().getName();
            if(implementationClass.startsWith("com.onresolve.jira.groovy.")) {
                moduleDescMap.put("classId", moduleDesc.getKey().replaceAll("scriptrunner-workflow-function-", ""));
            } else {
                moduleDescMap.put("classId", implementationClass);
            }
            // The plugin key comparison here is exact and case-sensitive, while getVendorFunctions
            // compares keys ignoring case.
            if(pluginKey.equals("all") || pluginKey.equals(moduleDesc.getPluginKey()) ) {
                moduleDescriptorArray.add(moduleDescMap);
            }
        }
        return moduleDescriptorArray;
    }

}
