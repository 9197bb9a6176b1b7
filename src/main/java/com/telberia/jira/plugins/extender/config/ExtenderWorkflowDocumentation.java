/*
 * Builds an HTML documentation page for a Jira workflow, and a per-issue view of which
 * transitions' conditions pass. doExecute reads the request parameters into fields, checks that
 * the user may see the page, and picks the workflow source: a saved transition clipboard, a
 * template, a draft, or the live workflow by name. It records the outcome in errorMessage and
 * renderDocumentation. The view then calls getters such as getAllWorkflowActionsHTML or
 * getTransitionHTML. These re-resolve the same workflow from those fields and pass it to
 * getWorkflowActionsHTML, which assembles the menu, the per-transition tabs and the hover helpers
 * as one HTML string.
 */
package com.telberia.jira.plugins.extender.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowActionsBean;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowScheme;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.telberia.jira.plugins.extender.workflows.model.clipboard.FunctionClipboard;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

/**
 * Web action that answers both GET and POST. Its fields are filled per request by doExecute and
 * then read by the getters that the page template calls, so doExecute must run before any of the
 * HTML getters.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ExtenderWorkflowDocumentation extends JiraWebActionSupport {

    // Used only for debug output, and every call is guarded by isDebugEnabled.
    private static final Logger log = Logger.getLogger(ExtenderWorkflowDocumentation.class);

    // The first five collaborators come from the constructor; the rest are looked up through
    // ComponentAccessor or created there.
    private final ToolsHelper toolsHelper;
    private final TextHelper textHelper;
    private final FieldService fieldService;
    private final WorkflowFunctionHelper workflowFunctionHelper;
    private final WorkflowActionsBean workflowActionsBean;
    private final WorkflowSchemeManager workflowSchemeManager;
    private final PermissionManager permissionManager;
    private final ExtenderConfiguration extenderConfiguration;
    private final IssueManager issueManager;
    private final WorkflowManager workflowManager;


    // Each pair of function name and plugin module type is passed together to functionHtml for one
    // kind of transition tab: post functions, validators or conditions.
    private static final String POSTFUNCTION_FUNCTION = "postFunction";
    private static final String POSTFUNCTION_PLUGIN_TYPE = "workflow-function";
    private static final String VALIDATOR_FUNCTION = "validator";
    private static final String VALIDATOR_PLUGIN_TYPE = "workflow-validator";
    private static final String CONDITION_FUNCTION = "condition";
    private static final String CONDITION_PLUGIN_TYPE = "workflow-condition";
    // Warning banner that getWorkflowActionsHTML adds at the top of each transition section
    // whenever toolsHelper.isPluginRemoved() returns false.
    private static final String PLUGIN_REMOVED =
            "<div class=\"aui-message aui-message-warning\">" +
                    "You are using the <b>Extender for Jira</b> trial license, you can get a commercial license " +
                    "at <a target='_blank' href='https://marketplace.atlassian.com/1217643'>Atlassian Marketplace</a>" +
                    "</div>";

    // Generic error block shown when no workflow name is given, or when an issue id is given but
    // isIssue rejects it.
    private static final String WRONG_DATA =
            "<div class=\"aui-message aui-message-error\">\n" +
                    "<p class=\"title\">\n" +
                    "<strong>:(</strong>\n" +
                    "</p>\n" +
                    "<p>Please provide correct data to generate the documentation or contact your Jira administrators</p>\n" +
                    "</div>";
    // Request state. Every field starts as an empty string and is reassigned through getString, so
    // the getters never return null.
    private String workflowName = "";
    private String mode = "";
    private String errorMessage = "";
    // Set to true only when doExecute resolved the chosen workflow source; the view reads it
    // through isWorkflowExist.
    private boolean renderDocumentation = false;
    // Lowercased, and matched with contains against "screendetails", "tocsubmenu" and
    // "transitiondetails", so one value can turn on several options.
    private String collapse = "";
    // Lowercased. If it contains "workflowinformation", the general information block moves above
    // the menu and loses its title tab and menu entry.
    private String contentPriority = "";
    // Lowercased. It is checked for "showdestinationstatus" (destination badge in the menu) and
    // "table" (transition submenus shown as table rows).
    private String tocOptions = "";
    // Lowercased, unlike templateType. Any non-empty value makes isTemplate true.
    private String templateId = "";
    // Only whether this is empty matters; the workflow itself comes from the user's saved
    // transition clipboard.
    private String transitionClipboardKey = "";
    private String templateType = "";
    // Transition name or numeric id. A non-empty value limits the output to the matching
    // transitions (see isTransition).
    private String transition = "";
    private String issueId = "";
    private String userName = "";
    // Passed through unchanged to the view via getCustomPageWidth.
    private String pageWidth = "";
    // Turned on by the mere presence of a debug parameter, even with an empty value, and never
    // reset by doExecute.
    private boolean debug = false;

    // Five helpers are injected. The issue, workflow, scheme and permission managers come from
    // ComponentAccessor. Each action instance gets its own WorkflowActionsBean, which is used to
    // find a transition's screen.
    public ExtenderWorkflowDocumentation(
            ToolsHelper toolsHelper,
            TextHelper textHelper,
            FieldService fieldService,
            WorkflowFunctionHelper workflowFunctionHelper,
            ExtenderConfiguration extenderConfiguration) {
        this.toolsHelper = toolsHelper;
        this.textHelper = textHelper;
        this.issueManager = ComponentAccessor.getIssueManager();
        this.workflowFunctionHelper = workflowFunctionHelper;
        this.fieldService = fieldService;
        this.workflowManager = ComponentAccessor.getWorkflowManager();
        this.workflowSchemeManager = ComponentAccessor.getWorkflowSchemeManager();
        this.permissionManager = ComponentAccessor.getPermissionManager();
        this.workflowActionsBean = new WorkflowActionsBean();
        this.extenderConfiguration = extenderConfiguration;
    }

    // Fills the request fields, then follows this order: login check, issue mode, issue id
    // validation, redirect to saved defaults, permission check, and finally one source branch
    // (clipboard, template, draft, live). Every path that does not redirect to login returns
    // "success". The outcome is reported through errorMessage and renderDocumentation, not through
    // the result string.
    @Override
    public String doExecute() throws IOException {
        // Anonymous users are redirected, and NONE stops Jira from rendering a view over the
        // redirect.
        if (!toolsHelper.isLoggedInUser()) {
            toolsHelper.redirectToLogin(getHttpRequest(), getHttpResponse());
            return NONE;
        }
        // getString turns a missing parameter into an empty string, so later equals calls never
        // see null.
        this.issueId = getString(this.getHttpRequest().getParameter("issueId"));
        this.userName = getString(this.getHttpRequest().getParameter("userName"));
        this.workflowName = getString(this.getHttpRequest().getParameter("workflowName"));
        // Lowercasing lets later equals and contains checks such as "draft" match any letter case
        // in the URL.
        this.mode = getString(this.getHttpRequest().getParameter("mode")).toLowerCase();
        this.transition = getString(this.getHttpRequest().getParameter("transition"));

        this.mode = getString(this.getHttpRequest().getParameter("mode")).toLowerCase();
        this.collapse = getString(this.getHttpRequest().getParameter("collapse")).toLowerCase();
        this.contentPriority = getString(this.getHttpRequest().getParameter("contentPriority")).toLowerCase();
        this.templateId = getString(this.getHttpRequest().getParameter("templateId")).toLowerCase();
        this.transitionClipboardKey = getString(this.getHttpRequest().getParameter("transitionClipboardKey")).toLowerCase();
        this.templateType = getString(this.getHttpRequest().getParameter("templateType"));
        this.pageWidth = getString(this.getHttpRequest().getParameter("pageWidth"));
        this.tocOptions = getString(this.getHttpRequest().getParameter("tocOptions")).toLowerCase();
        // Reset for each execution. Only a branch that successfully resolves a workflow sets it to
        // true.
        this.renderDocumentation = false;

        // Only presence is tested: "?debug" and "?debug=false" both enable debug.
        if(this.getHttpRequest().getParameter("debug") != null) {
            this.debug = true;
        }
        // Issue mode wins over every other parameter. In this case errorMessage stays as it is and
        // the view is expected to call getIssueTransitionsConditionsWithPass.
        if (this.isIssue()) {
            return "success";
        }

        // An issue id that isIssue rejected (the user is not a Jira administrator, the id is not
        // numeric, or there is no such issue) ends the request with WRONG_DATA instead of falling
        // through to workflow documentation.
        if (this.issueId != null && !this.issueId.equals("")) {
            this.errorMessage = WRONG_DATA;
            return "success";
        }

        // This does not return. A later branch can replace the message, for example a template
        // request without a workflowName clears it once the template resolves.
        if (this.workflowName.equals("")) {
            this.errorMessage = WRONG_DATA;
        }

        // When the user has saved default settings and none of the option parameters below are
        // present, the browser is sent to the saved location so those defaults are applied.
        if (toolsHelper.isLoggedInUser()) {
            String defaultSettings = extenderConfiguration.getWorkflowDocumentationConfiguration(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
            if (!defaultSettings.equals("") &&
                    this.transitionClipboardKey.equals("") &&
                    this.templateId.equals("") &&
                    this.transition.equals("") &&
                    this.collapse.equals("") &&
                    this.contentPriority.equals("") &&
                    this.contentPriority.equals("") &&
                    this.tocOptions.equals("")) {
                toolsHelper.redirectToPage(getHttpRequest(), getHttpResponse(), defaultSettings);
            }
        }

        // Jira administrators may see everything. Project administrators are considered only
        // outside draft mode, when the workflow exists as a live workflow, when the configuration
        // flag is "true" (in any case), and when canUserViewWorkflowDocumentation finds a project
        // they administer.
        boolean isJiraAdmin = toolsHelper.isJiraAdministrator();
        boolean isProjectAdmin = false;
        if (!isJiraAdmin && !this.mode.equals("draft")) {
            if (workflowFunctionHelper.getWorkflow(this.workflowName, false) != null) {
                isProjectAdmin = extenderConfiguration.getProjectAdministratorsCanViewWorkflowDocumentation().equalsIgnoreCase("true") && canUserViewWorkflowDocumentation(workflowFunctionHelper.getWorkflow(this.workflowName, false));
            } else {
                isProjectAdmin = false;
            }
        }

        // The permission error replaces any earlier message, and renderDocumentation stays false,
        // so nothing is documented.
        if (!isJiraAdmin && !isProjectAdmin) {
            this.errorMessage = "<div class=\"aui-message aui-message-error\">\n" +
                    "<p class=\"title\">\n" +
                    "<strong>Error</strong>\n" +
                    "</p>\n" +
                    "<p>Permission violation. Please contact your Jira administrators</p>\n" +
                    "</div>";
        } else if (isTransitionClipboardKey()) {
            // The clipboard branch ignores workflowName and mode. It only checks that the saved
            // clipboard converts to a workflow; getAllWorkflowActionsHTML repeats the same lookup
            // later.
            FunctionClipboard savedFunctionClipboard = toolsHelper.getSavedWorkflowTransitionClipboard();
            JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflowFunctionFromStorage(savedFunctionClipboard);
            if (jiraWorkflow == null) {
                this.errorMessage =
                        "<div class=\"aui-message\">\n" +
                                "<p class=\"title\">\n" +
                                "<strong>:(</strong>\n" +
                                "</p>\n" +
                                "<p>Transition clipboard is empty. Please contact your Jira administrators</p>\n" +
                                "</div>";
            } else {
                this.errorMessage = "";
                this.renderDocumentation = true;
            }
        } else if (isTemplate()) {
            JiraWorkflow jiraWorkflow = workflowFunctionHelper.getTemplateJiraWorkflow(templateType, templateId);
            if (jiraWorkflow == null) {
                this.errorMessage =
                        "<div class=\"aui-message\">\n" +
                                "<p class=\"title\">\n" +
                                "<strong>:(</strong>\n" +
                                "</p>\n" +
                                "<p>Template ID <b>'" + StringEscapeUtils.escapeHtml(templateId) + "'</b> does not exist. Please contact your Jira administrators</p>\n" +
                                "</div>";
            } else {
                this.errorMessage = "";
                this.renderDocumentation = true;
            }
        } else if (this.mode.equals("draft")) {
            JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflow(this.workflowName, true);
            if (jiraWorkflow == null) {
                this.errorMessage =
                        "<div class=\"aui-message\">\n" +
                                "<p class=\"title\">\n" +
                                "<strong>:(</strong>\n" +
                                "</p>\n" +
                                "<p>Draft for workflow <b>'" + StringEscapeUtils.escapeHtml(this.workflowName) + "'</b> does not exist. Please contact your Jira administrators</p>\n" +
                                "</div>";
            } else {
                this.errorMessage = "";
                this.renderDocumentation = true;
            }
        } else {
            // With an empty workflowName nothing is resolved here, so the WRONG_DATA message set
            // earlier stays in place.
            if (!this.workflowName.equals("")) {
                JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflow(this.workflowName, false);
                if (jiraWorkflow == null) {
                    this.errorMessage =
                            "<div class=\"aui-message\">\n" +
                                    "<p class=\"title\">\n" +
                                    "<strong>:(</strong>\n" +
                                    "</p>\n" +
                                    "<p>Workflow <b>'" + StringEscapeUtils.escapeHtml(this.workflowName) + "'</b> does not exist. Please contact your Jira administrators</p>\n" +
                                    "</div>";
                } else {
                    this.errorMessage = "";
                    this.renderDocumentation = true;
                }
            }
        }
        // The same result is returned for success and for every error; the view chooses what to
        // show from errorMessage and isWorkflowExist.
        return "success";
    }


    public String getErrorMessage() {
        return errorMessage;
    }

    // Escapes the raw name for use inside a double-quoted string literal. Backslashes are doubled
    // first so that the backslashes added before quotes are not doubled again. For example A"B\C
    // becomes A\"B\\C.
    public String getWorkflowNameForRest() {
        return getWorkflowName(false)
                .replaceAll("\\\\", "\\\\\\\\")
                .replaceAll("\"", "\\\\\"");
    }

    public String getWorkflowName() {
        return getWorkflowName(false);
    }

    // Gives the name either raw or HTML-escaped; the no-argument overload returns it raw.
    public String getWorkflowName(boolean escapeHtml) {
        if (escapeHtml) {
            return StringEscapeUtils.escapeHtml(this.workflowName);
        } else {
            return workflowName;
        }
    }

    public String getCollapse() {
        return collapse;
    }

    public String getTocOptions() {
        return tocOptions;
    }

    public String getCustomPageWidth() {
        return pageWidth;
    }

    public String getTransition() {
        return transition;
    }

    public String getContentPriority() {
        return contentPriority;
    }

    // Reads the lowercased mode, so "Draft" or "DRAFT" in the URL also count as draft.
    public boolean isDraft() {
        return this.mode.equals("draft");
    }

    // The && chain is evaluated left to right, so Long.parseLong runs only after isNumeric has
    // accepted issueId. It is true only for a Jira administrator and an issue id that resolves to
    // an existing issue.
    public boolean isIssue() {
        if (
                toolsHelper.isJiraAdministrator() &&
                        toolsHelper.isNumeric(issueId) &&
                        issueManager.getIssueObject(Long.parseLong(issueId)) != null
        ) {
            return true;
        } else {
            return false;
        }
    }

    // Returns the flag that doExecute sets once the requested workflow source has resolved.
    public boolean isWorkflowExist() {
        return renderDocumentation;
    }

    public boolean isTransition() {
        return !transition.equals("");
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isLicenseIsValid() {
        return toolsHelper.isLicenseIsValid();
    }

    public boolean isPluginRemoved() {
        return toolsHelper.isPluginRemoved();
    }

    // Single-transition view. It re-resolves the live or draft workflow by name and passes the
    // transition name or id as the filter type. The empty toc and information arguments are
    // dropped, because getWorkflowActionsHTML returns only the transition sections when the type
    // is not "all".
    public String getTransitionHTML() {
        String workflowHtml = "";
        String toc = "";
        int count = 0;
        JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflow(this.workflowName, this.mode.equals("draft"));
        return getWorkflowActionsHTML(getTransition(), jiraWorkflow, toc, workflowHtml, count, "");
    }

    // Full document. It resolves the workflow from the same source doExecute chose, builds the
    // general information block and the status, property and approval tables, and then hands
    // everything to getWorkflowActionsHTML for the menu and the per-transition sections.
    public String getAllWorkflowActionsHTML() {
        String workflowHtml = "";
        String toc = "";
        int count = 0;

        JiraWorkflow jiraWorkflow;

        // Uses the same precedence as doExecute: clipboard first, then template, then the draft or
        // live workflow by name.
        if (isTransitionClipboardKey()) {
            FunctionClipboard savedFunctionClipboard = toolsHelper.getSavedWorkflowTransitionClipboard();
            jiraWorkflow = workflowFunctionHelper.getWorkflowFunctionFromStorage(savedFunctionClipboard);
        } else if (isTemplate()) {
            jiraWorkflow = workflowFunctionHelper.getTemplateJiraWorkflow(templateType, templateId);
        } else {
            jiraWorkflow = workflowFunctionHelper.getWorkflow(this.workflowName, this.mode.equals("draft"));
        }

        // Inactive is the default. An active workflow is labelled DRAFT or LIVE depending on its
        // mode string, compared without regard to case.
        String modeBadge = "<span class=\"aui-lozenge aui-lozenge-subtle\">INACTIVE</span>";
        if (jiraWorkflow.isActive()) {
            if (jiraWorkflow.getMode().equalsIgnoreCase("draft")) {
                modeBadge = "<span class=\"aui-lozenge extender-vertical-middle\">DRAFT</span>";
            } else {
                modeBadge = "<span class=\"aui-lozenge extender-vertical-middle\">LIVE</span>";
            }
        }

        String workflowInformation = "";

        // The general information menu entry exists only when that block is not moved to the top
        // by contentPriority.
        if (!getContentPriority().contains("workflowinformation")) {
            toc += "<li><a href=\"#General-information\"><b>General information</b></a></li>";
        }

        workflowInformation += "<p style=\"margin-top: 10px;\"><b>Mode</b>: " + modeBadge + "</p>";
        workflowInformation += "<p><b>Description</b>: " + StringEscapeUtils.escapeHtml(jiraWorkflow.getDescription()) + "</p>";
        // Author details are added only when the update author is known. An inactive author is
        // shown struck through, and the last modified date is listed only together with the
        // author.
        if (jiraWorkflow.getUpdateAuthor() != null) {
            workflowInformation += "<p><b>Last modified author</b>: " +
                    ((!jiraWorkflow.getUpdateAuthor().isActive()) ? "<del>" : "") +
                    StringEscapeUtils.escapeHtml(jiraWorkflow.getUpdateAuthor().getDisplayName() + " (" + jiraWorkflow.getUpdateAuthor().getName() + ")") +
                    ((!jiraWorkflow.getUpdateAuthor().isActive()) ? "</del>" : "") +
                    "</p>";
            workflowInformation += "<p><b>Last modified date</b>: " + jiraWorkflow.getUpdatedDate().toString() + "</p>";
        }
        workflowInformation += "<br><div id=\"workflow-designer\"></div>";

        // With id -1, getTabString gives the tab the fixed anchor "GeneralInformation-Tab" and no
        // leading rule. In priority mode the block is wrapped without a title bar.
        if (!getContentPriority().contains("workflowinformation")) {
            workflowInformation = getTabString(false, -1, "info", "<span id=\"General-information\">General information</span>", workflowInformation);
        } else {
            workflowInformation = getTabStringWithoutTitle(workflowInformation);
        }

        // The Statuses and Screens menu entries are always added, even for templates and
        // clipboards, whose status section is later dropped.
        toc += "<li><a href=\"#Statuses\"><b>Statuses</b></a></li>";
        toc += "<li><a href=\"#Screens\"><b>Screens</b></a></li>";


        // Starts the status section. It is closed at the final "</div>" after the approval table.
        workflowHtml += "<div id=\"menu_statuses\" style=\"padding: 20px 5px 20px 5px;\">" +
                "<h1 id=\"Statuses\">Statuses</h1>";
        String statuses = "<td style=\"color: black; font-size: 12px;\"><b>Statuses:</b></td>";
        // One list per status category column. checked holds status ids already placed, so a
        // status linked to several steps appears only once.
        ArrayList<String> toDo = new ArrayList<>();
        ArrayList<String> inProgress = new ArrayList<>();
        ArrayList<String> done = new ArrayList<>();
        ArrayList<String> checked = new ArrayList<>();
        // Null statuses and statuses without a name are skipped before any category lookup, so the
        // debug line that follows cannot fail on them.
        for (Status status : jiraWorkflow.getLinkedStatusObjects()) {
            if (status == null || status.getName() == null) {
                if (log.isDebugEnabled()) {
                    log.debug("STAGE 1 Status does not exist: " + status);
                }
                continue;
            }
            if (log.isDebugEnabled()) {
                log.debug("Status: " + status.getName());
                log.debug("Status key: " + status.getStatusCategory().getKey());
            }
            // Category key "indeterminate" goes to In Progress and "done" to Done; any other key,
            // including "new", goes to To Do.
            if (!checked.contains(status.getId())) {
                if (status.getStatusCategory().getKey().equals("indeterminate")) {
                    inProgress.add(
                            textHelper.getDocumentationStatusBadge(status, false));
                } else if (status.getStatusCategory().getKey().equals("done")) {
                    done.add(
                            textHelper.getDocumentationStatusBadge(status, false));
                } else {
                    toDo.add(
                            textHelper.getDocumentationStatusBadge(status, false));
                }
            }
            checked.add(status.getId());
        }
        // Cleared so that the properties loop below can use the same duplicate guard from scratch.
        checked.clear();

        // Column order must match the To Do, In Progress, Done headers below; an empty category
        // still produces an empty cell so the columns stay aligned.
        statuses += statusIterator(toDo);
        statuses += statusIterator(inProgress);
        statuses += statusIterator(done);

        // The first header cell lines up with the "Statuses:" label cell that begins the statuses
        // string.
        String statusesTable = "<table class=\"aui\" style=\"margin: 10px;\">" +
                "<thead><tr>" +
                "<th style=\"color: black; font-size: 12px; width: 45px;\">Category:</th>" +
                "<th style=\"width: 33%;\">To Do</th>" +
                "<th style=\"width: 33%;\">In Progress</th>" +
                "<th style=\"width: 33%;\">Done</th>" +
                "</tr></thead><tbody><tr>" + statuses +
                "</tr></tbody></table>";

        // Rows of step properties (status badge, key, value) for each distinct status. The
        // internal jira.status.id key is left out.
        String attributes = "";

        String approvalConditions = "";

        for (Status status : jiraWorkflow.getLinkedStatusObjects()) {
            if (status == null || status.getName() == null) {
                if (log.isDebugEnabled()) {
                    log.debug("STAGE 2 Status does not exist: " + status);
                }
                continue;
            }
            // Properties come from the step linked to the status, so only the first occurrence of
            // a status is read.
            if (!checked.contains(status.getId())) {
                Map attributesMap = jiraWorkflow.getLinkedStep(status).getMetaAttributes();
                for (Object o : attributesMap.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    String key = entry.getKey().toString();
                    if (!key.equals("jira.status.id")) {
                        attributes += "<tr><td>" + textHelper.getDocumentationStatusBadge(status, false) + "</td>" +
                                "<td>" + key + "</td><td>" + entry.getValue().toString() + "</td></tr>";
                    }
                }
            }
            checked.add(status.getId());
        }
        /** Approval */
        List<StepDescriptor> steps = jiraWorkflow.getDescriptor().getSteps();
        // Approval configuration is read straight from step meta attributes. A step is listed only
        // when approval.active is "true" and an approved transition id is set.
        for (Object step : steps) {
            StepDescriptor stepDescriptor = (StepDescriptor) step;

            Map stepAttributes = stepDescriptor.getMetaAttributes();

            // Attribute values are compared through string conversion (value + ""), so a stored
            // value whose text is "true" also counts.
            if (stepAttributes == null || stepAttributes.get("approval.active") == null || !(stepAttributes.get("approval.active") + "").equals("true")) {
                continue;
            }
            // Validate configuration
            if (stepAttributes.get("approval.transition.approved") == null || (stepAttributes.get("approval.transition.approved") + "").equals("")) {
                continue;
            }

            String userPickerApproval = "";
            String insigthApproval = "";
            String insightAttributeName = "";
            String insightConditionType = "";
            String approvedTransition = "";
            String declinedTransition = "";


            // Each optional attribute stays an empty string unless it is present and non-empty,
            // which keeps the later equals checks free of null.
            if (stepAttributes.get("approval.field.id") != null && !stepAttributes.get("approval.field.id").equals("")) {
                userPickerApproval = stepAttributes.get("approval.field.id").toString();
            }
            if (stepAttributes.get("approval.insight.field.id") != null && !stepAttributes.get("approval.insight.field.id").equals("")) {
                insigthApproval = stepAttributes.get("approval.insight.field.id").toString();
            }
            if (stepAttributes.get("approval.insight.field.attribute.name") != null && !stepAttributes.get("approval.insight.field.attribute.name").equals("")) {
                insightAttributeName = stepAttributes.get("approval.insight.field.attribute.name").toString();
            }
            if (stepAttributes.get("approval.condition.type") != null && !stepAttributes.get("approval.condition.type").equals("")) {
                insightConditionType = stepAttributes.get("approval.condition.type").toString();
            }
            String approvedTransitionName = "";
            String declinedTransitionName = "";
            if (stepAttributes.get("approval.transition.approved") != null && !stepAttributes.get("approval.transition.approved").equals("")) {
                approvedTransition = stepAttributes.get("approval.transition.approved").toString();
            }
            if (stepAttributes.get("approval.transition.rejected") != null && !stepAttributes.get("approval.transition.rejected").equals("")) {
                declinedTransition = stepAttributes.get("approval.transition.rejected").toString();
            }

            // Turns the stored transition ids into names by matching against every action's id as
            // text. An id with no matching action leaves the name empty while the id is still
            // shown.
            for (ActionDescriptor actionDescriptor : jiraWorkflow.getAllActions()) {

                String actionName = actionDescriptor.getName();
                String transitionId = actionDescriptor.getId() + "";
                if (approvedTransition.equals(transitionId)) {
                    approvedTransitionName = actionName;
                }
                if (declinedTransition.equals(transitionId)) {
                    declinedTransitionName = actionName;
                }
            }

            String approvalConfiguration = "";

            // The "Get approvers from" block appears only when a user picker field, an Assets
            // field, or both are configured. The "customfield_" prefix is stripped for display,
            // for example customfield_10010 shows Id 10010.
            if (!userPickerApproval.equals("") || !insigthApproval.equals("")) {
                approvalConfiguration += "Get approvers from:<br>";
                if (!userPickerApproval.equals("")) {
                    approvalConfiguration += "&nbsp;&nbsp;&nbsp; - User picker field: <b>" + fieldService.getCustomFieldName(userPickerApproval) + "</b> (Id: " + userPickerApproval.replaceAll("customfield_", "") + ")";
                }
                if (!insigthApproval.equals("")) {
                    if (!userPickerApproval.equals("")) {
                        approvalConfiguration += "<br>";
                    }
                    approvalConfiguration += "&nbsp;&nbsp;&nbsp; - Assets object field: <b>" + fieldService.getCustomFieldName(insigthApproval) + "</b> (Id: " + insigthApproval.replaceAll("customfield_", "") + "; Type: Custom field) and <b>" + insightAttributeName + "</b> (Attribute)";
                }
            }
            // The remaining lines are always present for an active approval step.
            approvalConfiguration += "<br>Consider approved after:<br>";
            // A condition type of "percent" is described as all approvals; any other type shows
            // approval.condition.value as a count.
            if (insightConditionType.equals("percent")) {
                approvalConfiguration += "&nbsp;&nbsp;&nbsp; - <b>All approvals</b>";
            } else {
                approvalConfiguration += "&nbsp;&nbsp;&nbsp; - <b>" + stepAttributes.get("approval.condition.value") + "</b> approval(s)";
            }
            approvalConfiguration += "<br>Transition when approved:<br>&nbsp;&nbsp;&nbsp; - <b>" + approvedTransitionName + "</b> (Id: " + approvedTransition + ")";
            approvalConfiguration += "<br>Transition when declined:<br>&nbsp;&nbsp;&nbsp; - <b>" + declinedTransitionName + "</b> (Id: " + declinedTransition + ")";

            // The row is labelled with the status from the step's jira.status.id attribute,
            // resolved through workflowFunctionHelper.getStatus.
            approvalConditions += "<tr><td>" + textHelper.getDocumentationStatusBadge(
                    workflowFunctionHelper.getStatus(stepDescriptor.getMetaAttributes().get("jira.status.id") + ""), false) + "</td><td>" + approvalConfiguration + "</td></tr>";

        }

        // The category table always gets a tab. The properties and approval tabs below appear only
        // when they have rows.
        workflowHtml += getTabString("info", 0, "Information", statusesTable);

        if (!attributes.equals("")) {
            String attributesTable = "<table class=\"aui\" style=\"margin: 10px;\"><thead><tr><th>Status:</th><th>Property Key</th><th>Property Value</th></tr></thead><tbody>" + attributes + "</tbody></table>";
            workflowHtml += getTabString(false, 0, "jira-completed-task", "Properties", attributesTable);
        }

        if (!approvalConditions.equals("")) {
            String approvalConditionsTable = "<table class=\"aui\" style=\"margin: 10px;\"><thead><tr><th>Status:</th><th>Configuration</th></tr></thead><tbody>" + approvalConditions + "</tbody></table>";
            workflowHtml += getTabString(false, 0, "jira-completed-task", "Approvers from Assets", approvalConditionsTable);
        }

        workflowHtml += "</div>";

        // Templates and clipboard workflows get no status section: an empty string replaces
        // workflowHtml, so only the transition sections follow.
        return getWorkflowActionsHTML("all", jiraWorkflow, toc, (!isTemplate() && !isTransitionClipboardKey() ? workflowHtml : ""), count, workflowInformation);
    }

    // Appends the screen summary and one section per selected transition to workflowHtml, and
    // extends toc with one entry and an optional submenu per transition. Transition sections leave
    // a TRANSITION_HELPER placeholder, which is replaced once the tab counts are known. type is
    // "all" or a transition name or id, and it also decides whether the menu and the information
    // block wrap the result.
    private String getWorkflowActionsHTML(String type, JiraWorkflow jiraWorkflow, String toc, String workflowHtml, int count, String workflowInformation) {
        // Jira base URL, used as the prefix of the admin screen links.
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

        Collection<ActionDescriptor> actions = new ArrayList<>();
        // For a filter, both the name and the numeric id are compared as text, so transition=31
        // and transition=Done both select matching actions. Several actions can match one name.
        if (type.equals("all")) {
            actions = jiraWorkflow.getAllActions();
        } else {
            for (ActionDescriptor actionDescriptor : jiraWorkflow.getAllActions()) {
                String actionName = actionDescriptor.getName();
                String transitionId = actionDescriptor.getId() + "";
                if (actionName.equals(type) || transitionId.equals(type)) {
                    actions.add(actionDescriptor);
                }
            }
        }
        // The screen summary is left out in single-transition view and for templates; clipboard
        // workflows still get it.
        if (!isTransition() && !isTemplate()) {
            String screens = "";
            workflowHtml += "<div id=\"menu_screens\" style=\"padding: 20px 5px 20px 5px;\">" +
                    "<h1 id=\"Screens\">Screens</h1>";

            // Screen ids already listed, so a screen shared by several transitions is shown once.
            List<String> usedScreens = new ArrayList<>();

            for (ActionDescriptor actionDescriptor : actions) {

                // Any exception, including a null screen failing at getId, means the transition
                // has no usable screen and it is left out of the summary.
                try {
                    FieldScreen fieldScreen = workflowActionsBean.getFieldScreenForView(actionDescriptor);

                    String fieldScreenId = fieldScreen.getId().toString();

                    if (!usedScreens.contains(fieldScreenId)) {
                        usedScreens.add(fieldScreenId);
                        screens += "<li><a target=\"_blank\" href=\"" + baseUrl + "/secure/admin/ConfigureFieldScreen.jspa?id=" + fieldScreenId + "\">" + StringEscapeUtils.escapeHtml(fieldScreen.getName()) + "</a> (Id: " + fieldScreen.getId() + ")</li>";
                    }
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Field screen for step '" + actionDescriptor.getId() + "' not exits");
                    }
                }
            }
            workflowHtml += getTabString("info", 0, "All screens used in the Workflow",
                    (screens.equals("") ? "<p>Workflow does not have any screens on the transitions</p>" : "<ul>" + screens + "</ul>"));
            workflowHtml += "</div>";
        }
        // Each pass builds one transition section plus its menu entry and submenu. The submenu
        // comes in two forms, a list and a table, and tocOptions picks one at the end.
        for (ActionDescriptor actionDescriptor : actions) {
            String fieldScreenName = "";
            String fieldScreenId = "";
            String actionName = "";
            // A count of -1 means "not computed". generateHelper hides the Triggers and Conditions
            // badges while they stay negative, which happens for the initial transition, or for
            // triggers when development integration is off.
            int transitionId = -1;
            String transitionPath = "";
            int triggers = -1;
            int conditions = -1;
            int validators = -1;
            int postFunctions = -1;
            int properties = -1;
            // The Triggers tab and badge are produced only when development integration is
            // enabled.
            boolean hasTriggers = toolsHelper.isDevelopmentIntegrationEnabled();
            String tocSubMenu = "";
            String tocSubMenuTable = "<table class='aui' style='font-size: 13px; margin: 0 20px 5px;'><tr>";
            String tocSubMenuTableScreen = "";

            boolean isInitialAction = jiraWorkflow.isInitialAction(actionDescriptor);
            // Angle brackets are escaped by hand because actionName goes both into the heading
            // text and into anchors.
            actionName = actionDescriptor.getName().replaceAll("<", "&lt;").replaceAll(">", "&gt;");
            transitionId = actionDescriptor.getId();
            // The anchor joins the name, with spaces replaced by dashes, and the id, for example
            // "Start Progress" with id 11 gives Transition-Start-Progress-11. The heading below
            // uses the same id, so the link resolves.
            toc += "<li><a href=\"#Transition-" + actionName.replaceAll(" ", "-") + "-" + transitionId + "\"><b>Transition: " + actionName + " (Id: " + transitionId + ")</b></a>";

            // The destination status badge comes from the target step's jira.status.id attribute.
            // When no step or attribute is found, the transition is shown as Loop.
            int destinationStep = workflowFunctionHelper.getDestinationStepId(actionDescriptor);
            StepDescriptor stepDescriptor = workflowFunctionHelper.getStepDescriptor(jiraWorkflow, destinationStep);
            if (stepDescriptor != null && stepDescriptor.getMetaAttributes() != null && stepDescriptor.getMetaAttributes().get("jira.status.id") != null) {
                Status status = workflowFunctionHelper.getStatus(stepDescriptor.getMetaAttributes().get("jira.status.id") + "");
                transitionPath = "&nbsp;&nbsp;->&nbsp;&nbsp;" + textHelper.getDocumentationStatusBadge(status, false, "");
                if (getTocOptions().contains("showdestinationstatus")) {
                    toc += transitionPath;
                }
            } else {
                transitionPath = "&nbsp;&nbsp;->&nbsp;&nbsp;<span class=\"aui-lozenge aui-lozenge-complete workflow-transition-step\" style=\"max-width: 100%;\">Loop</span>";
                if (getTocOptions().contains("showdestinationstatus")) {
                    toc += transitionPath;
                }
            }
            toc += "</li>";
            tocSubMenu += "<ul style='margin: 0px'>";
            // Templates and clipboards get neither the heading, the helper placeholder nor the
            // Information tab. The two bare opening divs in the else branch balance the two
            // closing divs at the end of the loop.
            if (!isTemplate() && !isTransitionClipboardKey()) {
                workflowHtml += "<div id=\"transition_" + transitionId + "\" style=\"padding: 20px 5px 20px 5px\">";
                // Placeholder for the hover helper panel. It is replaced at the end of this pass,
                // before the next transition adds its own.
                workflowHtml += "TRANSITION_HELPER";
                // The open-transition icon is left out when a single transition is already being
                // viewed; otherwise openNewPage receives the transition id.
                workflowHtml += "<h1 id=\"Transition-" + actionName.replaceAll(" ", "-") + "-" + transitionId + "\">Transition: " +
                        actionName +
                        (transition != null && !transition.equals("") ? "" : "&nbsp;&nbsp;<a style=\"color: black;\" id=\"extender-documentation-link\" target=\"_blank\" href=\"\" onclick=\"event.preventDefault(); openNewPage('" + transitionId + "');\"><span class=\"aui-icon aui-icon-small aui-iconfont-shortcut\" style=\"padding: 5px\">Open transition</span></a>") +
                        "</h1>";

                // The banner is added only when isPluginRemoved() returns false.
                if (!toolsHelper.isPluginRemoved()) {
                    workflowHtml += PLUGIN_REMOVED;
                }


                workflowHtml += "<div>";
                workflowHtml += getTabString("info", transitionId, "Information", "<p style=\"margin-top: 10px;\"><b>Transition Id</b>: " + transitionId + "</p>" +
                        textHelper.getDocumentationTransitionView(jiraWorkflow, actionDescriptor, isInitialAction));
            } else {
                workflowHtml += "<div>" +
                        "<div>";
            }

            // Looked up again, not reused from the summary loop, because the summary may have been
            // skipped. A lookup failure leaves fieldScreen null, and the screen tab is omitted.
            FieldScreen fieldScreen = null;
            try {
                fieldScreen = workflowActionsBean.getFieldScreenForView(actionDescriptor);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Field screen for step '" + actionDescriptor.getId() + "' not exits");
                }
            }
            // Builds a table with one column per screen tab, listing each field's name and its id
            // without the "customfield_" prefix.
            if (fieldScreen != null && !isTemplate()) {
                String screenDetails = "";
                String tabs = "<th style=\"color: black; font-size: 12px; width: 45px;\"><b>Tabs:</b></th>";
                String fields = "<td style=\"color: black; font-size: 12px;\"><b>Fields:</b></td>";
                for (FieldScreenTab fieldScreenTab : fieldScreen.getTabs()) {
                    tabs += "<th>" + StringEscapeUtils.escapeHtml(fieldScreenTab.getName()) + "</th>";
                    String tabFields = "";
                    for (FieldScreenLayoutItem fieldScreenLayoutItem : fieldScreenTab.getFieldScreenLayoutItems()) {
                        if (fieldScreenLayoutItem != null) {
                            Field field = fieldService.getFieldById(fieldScreenLayoutItem.getFieldId());
                            if (field != null) {
                                tabFields += StringEscapeUtils.escapeHtml(field.getName()) + " (" + field.getId().replaceAll("customfield_", "") + ")<br>";
                            }
                        }
                    }
                    // "Comment (comment)" is added to every tab's field list, whatever the layout
                    // items are.
                    tabFields += "Comment (comment)<br>";
                    fields += "<td>" + tabFields + "</td>";

                }

                // With "screendetails" in collapse, the Screen tab keeps only the linked name,
                // without description or field table.
                if (!getCollapse().contains("screendetails")) {
                    screenDetails = "<p style=\"padding: 7px 10px;\"><b>Description</b>: " + (fieldScreen.getDescription() != null ? StringEscapeUtils.escapeHtml(fieldScreen.getDescription()) : "") + "</p>" +
                            "<table class=\"aui\" style=\"margin: 10px;\"><thead><tr>" +
                            tabs +
                            "</tr></thead><tbody><tr>" +
                            fields +
                            "</tr></tbody></table>";
                }
                fieldScreenName = fieldScreen.getName();
                fieldScreenId = fieldScreen.getId() + "";
                workflowHtml += getTabString("admin-jira-screens", transitionId, "Screen", "<p style=\"margin-top: 10px;\"><b>Name</b>: <a target=\"_blank\" href=\"" +
                        baseUrl + "/secure/admin/ConfigureFieldScreen.jspa?id=" + fieldScreenId + "\">" +
                        StringEscapeUtils.escapeHtml(fieldScreenName) + "</a></p>" +
                        screenDetails);
                workflowHtml += "<p>&nbsp;</p>";

                tocSubMenu += "<li><a href=\"#Screen-" + transitionId + "\">Screen</a></li>";

                // The table form always gets a screen cell, empty when there is no screen, so the
                // columns line up across transitions. It is appended only when the table layout is
                // chosen.
                tocSubMenuTableScreen += "<td style='border: 0px;'><a href=\"#Screen-" + transitionId + "\">Screen</a></td>";
            } else {
                tocSubMenuTableScreen += "<td style='border: 0px;'></td>";
            }
            // The initial transition gets no Triggers or Conditions tab; empty cells keep the
            // table columns aligned.
            if (!isInitialAction) {
                if (hasTriggers) {
                    // count is reused for each tab in turn. Each value is also copied into the
                    // variable that generateHelper receives.
                    count = workflowFunctionHelper.getTransitionTabCount(actionDescriptor, jiraWorkflow, "com.atlassian.jira.plugins.jira-transition-triggers-plugin:triggers-transitions-tab");
                    triggers = count;
                    workflowHtml += getFunctionTab("Triggers", transitionId, functionHtml("triggers", jiraWorkflow, "triggers", transitionId), count);
                    tocSubMenu += "<li><a href=\"#Triggers-" + transitionId + "\">Triggers</a> <aui-badge>" + count + "</aui-badge></li>";

                    tocSubMenuTable += "<td style='width: 115px; border: 0px;'><a href=\"#Triggers-" + transitionId + "\">Triggers</a> <aui-badge>" + count + "</aui-badge></td>";
                }
                count = workflowFunctionHelper.getTransitionTabCount(actionDescriptor, jiraWorkflow, "com.atlassian.jira.plugin.system.workfloweditor.transition.tabs:conditions");
                conditions = count;
                workflowHtml += getFunctionTab("Conditions", transitionId, functionHtml(CONDITION_PLUGIN_TYPE, jiraWorkflow, CONDITION_FUNCTION, transitionId), count);
                tocSubMenu += "<li><a href=\"#Conditions-" + transitionId + "\">Conditions</a> <aui-badge>" + count + "</aui-badge></li>";

                tocSubMenuTable += "<td style='width: 115px; border: 0px;'><a href=\"#Conditions-" + transitionId + "\">Conditions</a> <aui-badge>" + count + "</aui-badge></td>";
            } else {
                if (hasTriggers) {
                    tocSubMenuTable += "<td style='width: 115px; border: 0px;'></td>";
                }
                tocSubMenuTable += "<td style='width: 115px; border: 0px;'></td>";
            }
            // Validators, post functions and properties are produced for every transition, initial
            // or not, so those three helper badges are never negative.
            count = workflowFunctionHelper.getTransitionTabCount(actionDescriptor, jiraWorkflow, "com.atlassian.jira.plugin.system.workfloweditor.transition.tabs:validators");
            validators = count;
            workflowHtml += getFunctionTab("Validators", transitionId, functionHtml(VALIDATOR_PLUGIN_TYPE, jiraWorkflow, VALIDATOR_FUNCTION, transitionId), count);
            tocSubMenu += "<li><a href=\"#Validators-" + transitionId + "\">Validators</a> <aui-badge>" + count + "</aui-badge></li>";

            tocSubMenuTable += "<td style='width: 115px; border: 0px;'><a href=\"#Validators-" + transitionId + "\">Validators</a> <aui-badge>" + count + "</aui-badge></td>";

            count = workflowFunctionHelper.getTransitionTabCount(actionDescriptor, jiraWorkflow, "com.atlassian.jira.plugin.system.workfloweditor.transition.tabs:postfunctions");
            workflowHtml += getFunctionTab("Post Functions", transitionId, functionHtml(POSTFUNCTION_PLUGIN_TYPE, jiraWorkflow, POSTFUNCTION_FUNCTION, transitionId), count);
            tocSubMenu += "<li><a href=\"#Post-Functions-" + transitionId + "\">Post Functions</a> <aui-badge>" + count + "</aui-badge></li>";

            tocSubMenuTable += "<td style='width: 145px; border: 0px;'><a href=\"#Post-Functions-" + transitionId + "\">Post Functions</a> <aui-badge>" + count + "</aui-badge></td>";
            postFunctions = count;

            count = workflowFunctionHelper.countProperties(jiraWorkflow, transitionId);
            // Templates get no Transition Properties tab, but the count still goes into the menu
            // and the helper.
            if (!isTemplate()) {
                workflowHtml += getFunctionTab("Transition Properties", transitionId, workflowFunctionHelper.getReadOnlyPropertiesHtml(jiraWorkflow, transitionId), count);
            }
            properties = count;
            tocSubMenu += "<li><a href=\"#Transition-Properties-" + transitionId + "\">Transition Properties</a> <aui-badge>" + count + "</aui-badge></li>";

            tocSubMenuTable += "<td style='width: 175px; border: 0px;'><a href=\"#Transition-Properties-" + transitionId + "\">Transition Properties</a> <aui-badge>" + count + "</aui-badge></td>";


            workflowHtml += "</div>" +
                    "</div>";

            tocSubMenu += "</ul>";

            // The screen cell goes after the count cells, so in table mode Screen is the last
            // column.
            if (getTocOptions().contains("table")) {
                tocSubMenuTable += tocSubMenuTableScreen;
            }
            tocSubMenuTable += "</tr></table>";

            // replace swaps every occurrence, but by this point only this transition's placeholder
            // is left in workflowHtml. For templates and clipboards no placeholder was added, so
            // nothing changes.
            workflowHtml = workflowHtml.replace("TRANSITION_HELPER", generateHelper(jiraWorkflow, actionDescriptor, transitionId + "", actionName, transitionPath, fieldScreenName, fieldScreenId, triggers, conditions, validators, postFunctions, properties));

            // With "tocsubmenu" in collapse, the menu lists only the transition lines, with no
            // per-transition counts.
            if (!getCollapse().contains("tocsubmenu")) {
                if (getTocOptions().contains("table")) {
                    toc += tocSubMenuTable;
                } else {
                    toc += tocSubMenu;
                }
            }
        }

        // Only a full document of a live or draft workflow is wrapped with the menu and the
        // information block. Single-transition, template and clipboard output returns the sections
        // alone, and the toc built above is dropped.
        if (!isTemplate() && !isTransitionClipboardKey()) {
            if (type.equals("all")) {
                toc = "<ul>" + toc + "</ul>";
                // In priority mode the information block comes first and the menu gets a "Menu"
                // heading. Otherwise the menu comes first with no heading.
                if (getContentPriority().contains("workflowinformation")) {
                    return "<div id=\"menu_information\" style=\"padding: 5px 5px 20px 5px;\">" +
                            workflowInformation +
                            "</div><div id=\"menu_toc\" style=\"padding: 20px 5px 20px 5px;\">" +
                            "<h1 id=\"Menu\">Menu</h1><hr>" +
                            toc +
                            "</div>" +
                            workflowHtml;
                } else {
                    return "<div id=\"menu_toc\" style=\"padding: 5px 5px 20px 5px;\">" +
                            toc +
                            "</div><div id=\"menu_information\" style=\"padding: 20px 5px 20px 5px;\">" +
                            workflowInformation +
                            "</div>" +
                            workflowHtml;
                }

            }
        }
        return workflowHtml;
    }

    // templateId is never null after doExecute; the null check only covers calls made before it
    // runs.
    public boolean isTemplate() {
        return (templateId != null && !templateId.equals(""));
    }

    public boolean isTransitionClipboardKey() {
        return (transitionClipboardKey != null && !transitionClipboardKey.equals(""));
    }

    // Builds the hidden side panel for one transition: an admin link, the destination path, the
    // screen, and count badges. Triggers and conditions are shown only when their counts are zero
    // or more. The name and path arrive already escaped or as HTML.
    private String generateHelper(JiraWorkflow jiraWorkflow, ActionDescriptor actionDescriptor,
                                  String transitionId,
                                  String transitionName,
                                  String transitionPath,
                                  String fieldScreenName,
                                  String fieldScreenId,
                                  int triggers,
                                  int conditions,
                                  int validators,
                                  int postFunctions,
                                  int properties
    ) {
        String screenHelper = "";
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        // The screen lines are left out when the transition has no screen, that is when the name
        // stayed empty.
        if (!fieldScreenName.equals("")) {
            screenHelper = "<p style=\"font-weight: bold;\">Screen Name:</p>" +
                    "<p style=\"margin-top: 0px\">" + StringEscapeUtils.escapeHtml(fieldScreenName) + "</p>" +
                    "<p style=\"font-weight: bold;\">Screen Id: <span style=\"font-weight: normal;\">" + fieldScreenId + "</span></p>";
        }
        return "<div id=\"helper_transition_" + transitionId + "\" class=\"extender_helper_transition\" data-id=\"" + transitionId + "\" style=\"display: none; position: absolute; border-left: 1px dashed grey;\">" +
                "   <div style=\"border-top: 1px dashed grey;height: 0px;width: 20px;\">&nbsp;</div>" +
                "   <div style=\"position: sticky;top: 5px; z-index: 20000; flex-wrap: nowrap; margin-bottom: 10px;\">" +
                "       <div style=\"font-size: 13px; margin-left: 5px; margin-top: 10px;\">" +
                "           <p style=\"font-weight: bold; font-size: 15px;\">Transition:</p>" +
                "           <p style=\"margin-top: 0px; font-size: 14px;\"><a target=\"_blank\" href=\"" + baseUrl + "/secure/admin/workflows/ViewWorkflowTransition.jspa?" + createWorkflowTransitionLink(jiraWorkflow, actionDescriptor) + "\">" + transitionName + "</a></p>" +
                "           <p style=\"margin-top: 0px\">" + transitionPath + "</p>" +
                "           <p style=\"font-weight: bold;\">Transition Id: <span style=\"font-weight: normal;\">" + transitionId + "</span></p>" +
                screenHelper +
                (triggers < 0 ? "" : "<p style=\"font-weight: bold;\">Triggers <aui-badge style=\"padding: 2px 3px; font-size: 10px\">" + triggers + "</aui-badge></p>") +
                (conditions < 0 ? "" : "<p style=\"font-weight: bold;\">Conditions <aui-badge style=\"padding: 2px 3px; font-size: 10px\">" + conditions + "</aui-badge></p>") +
                "           <p style=\"font-weight: bold;\">Validators <aui-badge style=\"padding: 2px 3px; font-size: 10px\">" + validators + "</aui-badge></p>" +
                "           <p style=\"font-weight: bold;\">Post Functions <aui-badge style=\"padding: 2px 3px; font-size: 10px\">" + postFunctions + "</aui-badge></p>" +
                "           <p style=\"font-weight: bold;\">Properties <aui-badge style=\"padding: 2px 3px; font-size: 10px\">" + properties + "</aui-badge></p>" +
                "           <p><a style=\"text-decoration: none;\" href=\"#menu_toc\"><span class=\"aui-icon aui-icon-small aui-iconfont-arrow-up-circle\"></span> Back to menu</a></p>" +
                "       </div>" +
                "   </div>" +
                "   <div style=\"border-bottom: 1px dashed grey;bottom: 0px;width: 20px;position: absolute;\">&nbsp;</div>" +
                "</div>";
    }

    // Builds the query string for the admin transition view, for example
    // workflowMode=live&workflowName=My%20Flow&workflowStep=3&workflowTransition=21.
    private String createWorkflowTransitionLink(JiraWorkflow jiraWorkflow, ActionDescriptor actionDescriptor) {
        StringBuilder link = new StringBuilder();
        link.append("workflowMode=").append(jiraWorkflow.isDraftWorkflow() ? "draft" : "live");
        link.append("&workflowName=").append(toolsHelper.encodeURIComponent(jiraWorkflow.getName()));
        // A common action belongs to several steps, so the link uses the first step that contains
        // an action with this id.
        if (actionDescriptor.isCommon()) {
            List steps = jiraWorkflow.getDescriptor().getSteps();
            for (Object step : steps) {
                StepDescriptor stepDescriptor = (StepDescriptor) step;
                if (stepDescriptor.getAction(actionDescriptor.getId()) != null) {
                    link.append("&workflowStep=" + stepDescriptor.getId());
                    break;
                }
            }
        } else {
            // Otherwise the parent's id is used as the step, but only when it is positive; if not,
            // the step parameter is left out.
            link.append((actionDescriptor.getParent().getId() > 0) ? "&workflowStep=" + actionDescriptor.getParent().getId() : "");
        }
        link.append("&workflowTransition=").append(actionDescriptor.getId());
        return link.toString();
    }

    // Returns true as soon as the logged-in user holds ADMINISTER_PROJECTS in any project whose
    // workflow scheme uses this workflow, and false when no such project is found.
    private boolean canUserViewWorkflowDocumentation(JiraWorkflow jiraWorkflow) {
        ProjectPermissionKey projectPermissionKey = ProjectPermissions.ADMINISTER_PROJECTS;
        ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // System workflows are matched through scheme records (GenericValue). Other workflows go
        // through the scheme objects, drafts included.
        if (jiraWorkflow.isSystemWorkflow()) {
            for (GenericValue genericValue : workflowSchemeManager.getSchemesForWorkflow(jiraWorkflow)) {
                // A missing or non-numeric id becomes -1 and the record is skipped. A numeric id
                // is read as a Long.
                Long workflowSchemeId = (genericValue.get("id") != null && toolsHelper.isNumeric(genericValue.get("id").toString()) ? (Long) genericValue.get("id") : -1L);
                if (workflowSchemeId > -1L) {
                    AssignableWorkflowScheme assignableWorkflowScheme;
                    // Id 0 stands for the default scheme here, which is fetched through
                    // getDefaultWorkflowScheme and not by id.
                    if (workflowSchemeId == 0L) {
                        assignableWorkflowScheme = workflowSchemeManager.getDefaultWorkflowScheme();
                    } else {
                        assignableWorkflowScheme = workflowSchemeManager.getWorkflowSchemeObj(workflowSchemeId);
                    }
                    Collection<Project> projects = workflowSchemeManager.getProjectsUsing(assignableWorkflowScheme);
                    for (Project project : projects) {
                        boolean hasAdminPermission = permissionManager.hasPermission(projectPermissionKey, project, applicationUser);
                        if (log.isDebugEnabled()) {
                            log.debug("project : " + project.getKey());
                            log.debug("hasAdminPermission : " + hasAdminPermission);
                        }
                        if (hasAdminPermission) {
                            return true;
                        }
                    }
                }
            }
        } else {
            for (WorkflowScheme workflowScheme : workflowSchemeManager.getSchemesForWorkflowIncludingDrafts(jiraWorkflow)) {
                // Only assignable schemes can be asked for the projects that use them; any other
                // scheme type is passed over.
                if (workflowScheme instanceof AssignableWorkflowScheme) {
                    AssignableWorkflowScheme assignableWorkflowScheme = (AssignableWorkflowScheme) workflowScheme;
                    Collection<Project> projects = workflowSchemeManager.getProjectsUsing(assignableWorkflowScheme);
                    for (Project project : projects) {
                        boolean hasAdminPermission = permissionManager.hasPermission(projectPermissionKey, project, applicationUser);
                        if (log.isDebugEnabled()) {
                            log.debug("project : " + project.getKey());
                            log.debug("hasAdminPermission : " + hasAdminPermission);
                        }
                        if (hasAdminPermission) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // Renders every function of one kind on the transition by delegating to the helper, with the
    // final argument fixed to true.
    private String functionHtml(String pluginType, JiraWorkflow jiraWorkflow, String function, int transitionId) {
        return workflowFunctionHelper.getAllFunctionsPreviewHtml(pluginType, jiraWorkflow, function, transitionId, true);
    }

    // The anchor id matches the menu links, for example "Post Functions" with id 5 gives
    // Post-Functions-5. The pane id is tab_5_post_functions.
    private String getFunctionTab(String title, int transitionId, String html, int count) {
        String id = title.replaceAll(" ", "-") + "-" + transitionId;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<div class=\"aui-tabs horizontal-tabs\"><ul class=\"tabs-menu\">");
        stringBuilder.append("<li class=\"menu-item active-tab\">");
        stringBuilder.append("<a href=\"#" + id + "\" id=\"" + id + "\" style=\"cursor: unset;\">");
        stringBuilder.append("<span class=\"aui-icon aui-icon-small aui-iconfont-editor-list-bullet\"></span>&nbsp;");
        stringBuilder.append(title)
                .append("&nbsp;")
                .append("<aui-badge>" + count + "</aui-badge>")
                .append("</a>");
        stringBuilder.append("</li>");
        stringBuilder.append("</ul>");
        stringBuilder.append("<div class=\"tabs-pane active-pane\" id=\"tab_" + transitionId + "_" + title.toLowerCase().replaceAll(" ", "_") + "\">");
        // Content is shown only when there is at least one entry and "transitiondetails" is not in
        // collapse; otherwise only the titled tab with its badge remains.
        if (count > 0 && !getCollapse().contains("transitiondetails")) {
            stringBuilder.append(html);
        }
        stringBuilder.append("</div>");
        stringBuilder.append("</div>");
        return stringBuilder.toString();
    }

    // Shorter form with the arguments in a different order: it always adds a leading rule, and the
    // icon comes before the id.
    private String getTabString(String iconType, int id, String title, String content) {
        return getTabString(true, id, iconType, title, content);
    }

    private String getTabString(boolean addHr, int id, String iconType, String title, String content) {
        // Id -1 gives the fixed anchor GeneralInformation-Tab. Any other id appends to the raw
        // title, for example Information-0 or Screen-11. The Screen-11 anchor is the one the
        // submenu links point to.
        String tabId = ((id == -1) ? "GeneralInformation-Tab" : title + "-" + id);
        return (addHr ? "<hr>" : "") +
                "<div class=\"aui-tabs horizontal-tabs\" role=\"application\"><ul class=\"tabs-menu\" role=\"tablist\"><li class=\"menu-item active-tab\" role=\"presentation\">" +
                "<a href=\"#" + tabId + "\" id=\"" + tabId + "\" style=\"cursor: unset;\"><span class=\"aui-icon aui-icon-small aui-iconfont-" + iconType + "\">Icon</span>&nbsp;" + title + "</a>" +
                "</li>" +
                "</ul>" +
                "<div class=\"tabs-pane active-pane\" role=\"tabpanel\" aria-hidden=\"false\">" +
                content +
                "</div></div>";
    }

    // Same pane markup as getTabString, but without the tab menu, for the information block in
    // priority mode.
    private String getTabStringWithoutTitle(String content) {
        return "<div class=\"aui-tabs horizontal-tabs\" role=\"application\">" +
                "<div class=\"tabs-pane active-pane\" role=\"tabpanel\" aria-hidden=\"false\">" +
                content +
                "</div></div>";
    }

    // Maps a missing request parameter to an empty string.
    private String getString(String param) {
        if (param == null) {
            return "";
        }
        return param;
    }

    /**
     * @return html table
     */
    private String statusIterator(ArrayList<String> categories) {
        // Lists each badge followed by a line break inside one cell. An empty category gives an
        // empty cell, so the three columns stay aligned.
        String htmlTable = "";
        if (!categories.isEmpty()) {
            for (String category : categories) {
                htmlTable += category + "<br>";
            }
        }
        return "<td>" + htmlTable + "</td>";
    }

    /**
     * @return html
     */
    public String getIssueTransitionsConditionsWithPass() {
        // Expects issueId to be numeric, as isIssue checked during doExecute; a non-numeric value
        // makes parseLong throw NumberFormatException. It builds one condition block for each
        // non-initial transition that is relevant to the issue's current status, and the condition
        // results are evaluated for the chosen user.
        Issue issue = issueManager.getIssueObject(Long.parseLong(issueId));
        String html = "";
        if (issue != null) {
            JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(issue);
            // The userName parameter picks the user whose conditions are checked. If it is empty,
            // the logged-in user is used, and an unknown user gives an empty result.
            ApplicationUser applicationUser = toolsHelper.getUserByName(this.userName);
            if (this.userName == null || this.userName.equals("")) {
                applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            }
            if (applicationUser == null) {
                return "";
            }
            // Computed once and passed to every block, because it depends only on the issue and
            // the user.
            boolean userHasTransitionPermission = workflowFunctionHelper.userHasTransitionPermission(issue, applicationUser);
            // The user property may be plain text or JSON with a "status" key. If parsing fails,
            // the raw text is kept; an empty value falls back to "expanded".
            String propertyState = toolsHelper.getUserPropertyValue("extender-conditions-validator-helper");
            try {
                if (propertyState != null && !propertyState.equals("")) {
                    JSONObject jsonObject = new JSONObject(propertyState);
                    if (jsonObject.has("status")) {
                        propertyState = jsonObject.get("status").toString();
                    }
                }
            } catch (Exception e) {

            }
            if (propertyState.equals("")) {
                propertyState = "expanded";
            }
            // Initial transitions are skipped, since an existing issue cannot take them.
            for (ActionDescriptor actionDescriptor : jiraWorkflow.getAllActions()) {
                boolean isInitialAction = jiraWorkflow.isInitialAction(actionDescriptor);
                if (!isInitialAction) {
                    boolean addedAsSource = false;
                    // A transition counts as outgoing from the current status when one of its
                    // source steps is linked to the issue's status. html.equals("") tells the
                    // builder whether this is the first block.
                    for (StepDescriptor stepDescriptor : jiraWorkflow.getStepsForTransition(actionDescriptor)) {
                        Status status = jiraWorkflow.getLinkedStatus(stepDescriptor);
                        if (status.equals(issue.getStatus())) {
                            addedAsSource = true;
                            String conditionBlock = workflowFunctionHelper.getConditionsPreviewWithPassHtml(jiraWorkflow, issue, actionDescriptor.getId(), applicationUser);
                            boolean blockPassed = workflowFunctionHelper.getBlockConditionsPass(jiraWorkflow, issue, actionDescriptor.getId(), applicationUser);

                            html += workflowFunctionHelper.buildConditionBlockWithPass(
                                    html.equals(""),
                                    propertyState,
                                    jiraWorkflow,
                                    actionDescriptor,
                                    conditionBlock,
                                    blockPassed,
                                    actionDescriptor.getName(),
                                    userHasTransitionPermission
                            );
                        }
                    }
                    // A transition that does not start from the current status is still listed
                    // when the status from its destination step's jira.status.id attribute equals
                    // the issue's status, while the status linked to that same step does not.
                    if (!addedAsSource) {
                        int destinationStep = workflowFunctionHelper.getDestinationStepId(actionDescriptor);
                        StepDescriptor stepDescriptor = workflowFunctionHelper.getStepDescriptor(jiraWorkflow, destinationStep);
                        if (stepDescriptor != null && stepDescriptor.getMetaAttributes() != null && stepDescriptor.getMetaAttributes().get("jira.status.id") != null) {
                            Status destinationStatus = workflowFunctionHelper.getStatus(stepDescriptor.getMetaAttributes().get("jira.status.id") + "");
                            Status sourceStatus = jiraWorkflow.getLinkedStatus(stepDescriptor);
                            if (destinationStatus.equals(issue.getStatus()) && !sourceStatus.equals(issue.getStatus())) {
                                String conditionBlock = workflowFunctionHelper.getConditionsPreviewWithPassHtml(jiraWorkflow, issue, actionDescriptor.getId(), applicationUser);
                                boolean blockPassed = workflowFunctionHelper.getBlockConditionsPass(jiraWorkflow, issue, actionDescriptor.getId(), applicationUser);
                                html += workflowFunctionHelper.buildConditionBlockWithPass(
                                        html.equals(""),
                                        propertyState,
                                        jiraWorkflow,
                                        actionDescriptor,
                                        conditionBlock,
                                        blockPassed,
                                        actionDescriptor.getName(),
                                        userHasTransitionPermission
                                );

                            }

                        } else {
                            // When no destination status can be resolved (the case the
                            // documentation labels Loop), the transition is always listed.
                            String conditionBlock = workflowFunctionHelper.getConditionsPreviewWithPassHtml(jiraWorkflow, issue, actionDescriptor.getId(), applicationUser);
                            boolean blockPassed = workflowFunctionHelper.getBlockConditionsPass(jiraWorkflow, issue, actionDescriptor.getId(), applicationUser);
                            html += workflowFunctionHelper.buildConditionBlockWithPass(
                                    html.equals(""),
                                    propertyState,
                                    jiraWorkflow,
                                    actionDescriptor,
                                    conditionBlock,
                                    blockPassed,
                                    actionDescriptor.getName(),
                                    userHasTransitionPermission
                            );
                        }
                    }
                }
            }
            return html;
        }
        // Reached when the issue id does not resolve to an issue.
        return "";
    }

}
