/*
 * Builds the template context for an issue-view web fragment. For the issue's workflow, it reads
 * the per-transition meta attributes named "extender.transition.*" and turns them into CSS rules
 * and JavaScript snippets that recolor and relabel transition buttons and transition-dialog
 * controls. getContextMap first seeds six keys with defaults, so the template always finds them,
 * then overwrites them only when the issue and its attributes exist. Attribute text passes through
 * escapeJsString before it enters a JS string literal, and color values must pass isCssValue
 * before they enter CSS. When the classic transition view applies, it also adds a pre-escaped
 * status HTML fragment whose workflow link comes from getWorkflowUrl.
 */
package com.telberia.jira.plugins.extender.webPanel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.UrlBuilder;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Include Js script in the page
 *
 */
public class IssueProperties extends AbstractJiraContextProvider {
    /**
     * Used only to dump the collected per-transition maps at debug level.
     */
    private static final Logger log = Logger.getLogger(IssueProperties.class);
    
    /**
     * Used only by the classic-view branch; the extender attributes are read from the workflow
     * returned by workflowFunctionHelper instead.
     */
    private final WorkflowManager workflowManager;
    
    private final WorkflowFunctionHelper workflowFunctionHelper;
    private final ToolsHelper toolsHelper;
    private final TextHelper textHelper;

    /**
     * WorkflowManager is imported from the host application through the spring-scanner annotation;
     * the three helpers are injected as plugin components.
     */
    public IssueProperties(@JiraImport WorkflowManager workflowManager,
            WorkflowFunctionHelper workflowFunctionHelper,
            ToolsHelper toolsHelper,
            TextHelper textHelper) {
        this.workflowFunctionHelper = workflowFunctionHelper;
        this.toolsHelper = toolsHelper;
        this.textHelper = textHelper;

        this.workflowManager = workflowManager;
    }

	/**
	 * Fills the map in two independent stages: the extender stage runs only when the serialized
	 * workflow mentions an extender attribute, and the classic-view stage runs whenever
	 * toolsHelper selects that view. Both stages require an issue in the context.
	 */
	@Override
    public Map<String, Object> getContextMap(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        Map<String, Object> contextMap = new HashMap<String, Object>();
        // The issue is absent from the context params on pages that have no issue; the cast then
        // yields null and every default below is returned unchanged.
        Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
        
        // Collects one JS statement per transition that records its original name. It is published
        // only inside the extender stage, so workflows without such attributes leave the key
        // empty.
        String setActionsNameCache = "";
        
        // Defaults are put first so that the template never sees a missing key, whichever branches
        // below are skipped.
        contextMap.put("oldTransitionView", false);
        contextMap.put("newJiraVersion", toolsHelper.jiraVersionIsGreaterThanOrEqualTo(9,0));
        contextMap.put("cssStyle", "");
        contextMap.put("transitionColorProperties", "");
        contextMap.put("transitionPrefixAndSuffixJS", "");
        contextMap.put("setActionsNameCache", "");
        
        if(issue != null){
            
            String cssStyle = "";
            List<Map<String, String>> transitionPrefixAndSuffixList = new ArrayList<Map<String, String>>();
            
            // Looks the workflow up by the issue's numeric id; its serialized XML drives the gate
            // below.
            JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflowForIssue(issue.getId().longValue(), false);
            String workflowXml = jiraWorkflow.getDescriptor().asXML();
            // A plain text scan of the descriptor XML is a cheap gate: if no attribute name
            // contains the prefix, no transition is parsed and the CSS and JS keys keep their
            // empty defaults.
            if(workflowXml.contains("<meta name=\"extender.transition.") || workflowXml.contains("extender.transition.")){
                Collection<ActionDescriptor> actionDescriptors = jiraWorkflow.getAllActions();
                
                for (ActionDescriptor actionDescriptor: actionDescriptors) {
                    if(actionDescriptor != null){
                        // Holds the transition id plus whichever prefix/suffix keys that
                        // transition defines; it enters the list only when at least one such key
                        // set "id".
                        Map<String, String> transitionPrefixAndSuffix = new HashMap<String, String>();
                        Map attributes = actionDescriptor.getMetaAttributes();
                        
                        // Runs for every non-null transition, with or without extender attributes.
                        // For example, transition 11 named Start adds
                        // originalTransitionNames.set("issueView-11", escapeHtml("Start")); the
                        // name is JS-escaped before it is quoted.
                        setActionsNameCache += "originalTransitionNames.set(\"issueView-" + actionDescriptor.getId() + "\", escapeHtml(\"" + escapeJsString(actionDescriptor.getName()) + "\")); \n";
                        
                        for (Object o : attributes.entrySet()) {
                            Map.Entry entry = (Map.Entry) o;
                            
                            // Lowercasing makes the key match case-insensitive, so
                            // "Extender.Transition.Color" is handled like the lowercase form;
                            // values keep their case.
                            String key = entry.getKey().toString().toLowerCase();
                            
                            // The value must be exactly "background,text". For example, "#0052cc,
                            // white" yields background and border #0052cc with text color white. A
                            // value with one or three parts, or with a part that fails isCssValue,
                            // produces no rule at all.
                            if (key.equals("extender.transition.color")) {
                                String propertyValue = entry.getValue().toString();
                                String[] cssValues = propertyValue.split(",");
                                if(cssValues.length == 2 && isCssValue(cssValues[0]) && isCssValue(cssValues[1])){
                                    // The selector covers both an anchor that carries the action
                                    // id and an anchor nested inside an element that carries it,
                                    // so either markup form is colored.
                                    cssStyle += "a#action_id_" + actionDescriptor.getId() + ", #action_id_" + actionDescriptor.getId() + " > a {\n";
                                    cssStyle += "   background: " + cssValues[0].trim() + "; \n";
                                    cssStyle += "   color: " + cssValues[1].trim() + "; \n";
                                    cssStyle += "   border-color: " + cssValues[0].trim() + "; \n";
                                    cssStyle += "}\n";
                                }
                            }
                            
                            // Same two-part color format, applied to the submit input inside the
                            // dialog of this transition id.
                            if (key.equals("extender.transition.submit.color")) {
                                String propertyValue = entry.getValue().toString();
                                String[] cssValues = propertyValue.split(",");
                                if(cssValues.length == 2 && isCssValue(cssValues[0]) && isCssValue(cssValues[1])){
                                    cssStyle += "div#workflow-transition-" + actionDescriptor.getId() + "-dialog input#issue-workflow-transition-submit {\n";
                                    cssStyle += "   background: " + cssValues[0].trim() + "; \n";
                                    cssStyle += "   color: " + cssValues[1].trim() + "; \n";
                                    cssStyle += "   border-color: " + cssValues[0].trim() + "; \n";
                                    cssStyle += "}\n";
                                }
                            }
                            // Same color format for the cancel link; underline removal and
                            // horizontal padding make the link look like the colored button.
                            if (key.equals("extender.transition.cancel.color")) {
                                String propertyValue = entry.getValue().toString();
                                String[] cssValues = propertyValue.split(",");
                                if(cssValues.length == 2 && isCssValue(cssValues[0]) && isCssValue(cssValues[1])){
                                    cssStyle += "div#workflow-transition-" + actionDescriptor.getId() + "-dialog a#issue-workflow-transition-cancel {\n";
                                    cssStyle += "   background: " + cssValues[0].trim() + "; \n";
                                    cssStyle += "   color: " + cssValues[1].trim() + "; \n";
                                    cssStyle += "   border-color: " + cssValues[0].trim() + "; \n";
                                    cssStyle += "   text-decoration: none; \n";
                                    cssStyle += "   padding-left: 10px; \n";
                                    cssStyle += "   padding-right: 10px; \n";
                                    cssStyle += "}\n";
                                }
                            }
                            
                            // Raw values are stored here; escaping happens only when the JS calls
                            // are built. Every key below also sets "id", which is how the map is
                            // later recognized as non-empty.
                            if (key.equals("extender.transition.prefix")) {
                                String propertyValue = entry.getValue().toString();
                                
                                transitionPrefixAndSuffix.put("id", actionDescriptor.getId() + "");
                                transitionPrefixAndSuffix.put("prefix", propertyValue);
                            }
                            if (key.equals("extender.transition.suffix")) {
                                String propertyValue = entry.getValue().toString();
                                
                                transitionPrefixAndSuffix.put("id", actionDescriptor.getId() + "");
                                transitionPrefixAndSuffix.put("suffix", propertyValue);
                            }
                            
                            if (key.equals("extender.transition.submit.prefix")) {
                                String propertyValue = entry.getValue().toString();
                                
                                transitionPrefixAndSuffix.put("id", actionDescriptor.getId() + "");
                                transitionPrefixAndSuffix.put("submit.prefix", propertyValue);
                            }
                            if (key.equals("extender.transition.submit.suffix")) {
                                String propertyValue = entry.getValue().toString();
                                
                                transitionPrefixAndSuffix.put("id", actionDescriptor.getId() + "");
                                transitionPrefixAndSuffix.put("submit.suffix", propertyValue);
                            }
                            
                            // A cancel prefix adds the padding rule even without a cancel color,
                            // so the decorated link is spaced like a button. Each cancel prefix or
                            // suffix key present appends its own copy of the block.
                            if (key.equals("extender.transition.cancel.prefix")) {
                                String propertyValue = entry.getValue().toString();
                                
                                transitionPrefixAndSuffix.put("id", actionDescriptor.getId() + "");
                                transitionPrefixAndSuffix.put("cancel.prefix", propertyValue);
                                
                                cssStyle += "div#workflow-transition-" + actionDescriptor.getId() + "-dialog a#issue-workflow-transition-cancel {\n";
                                cssStyle += "   text-decoration: none; \n";
                                cssStyle += "   text-decoration: none; \n";
                                cssStyle += "   padding-left: 10px; \n";
                                cssStyle += "   padding-right: 10px; \n";
                                cssStyle += "}\n";
                            }
                            if (key.equals("extender.transition.cancel.suffix")) {
                                String propertyValue = entry.getValue().toString();
                                
                                transitionPrefixAndSuffix.put("id", actionDescriptor.getId() + "");
                                transitionPrefixAndSuffix.put("cancel.suffix", propertyValue);
                                
                                cssStyle += "div#workflow-transition-" + actionDescriptor.getId() + "-dialog a#issue-workflow-transition-cancel {\n";
                                cssStyle += "   text-decoration: none; \n";
                                cssStyle += "   text-decoration: none; \n";
                                cssStyle += "   padding-left: 10px; \n";
                                cssStyle += "   padding-right: 10px; \n";
                                cssStyle += "}\n";
                            }
                            
                            if (key.equals("extender.transition.title.prefix")) {
                                String propertyValue = entry.getValue().toString();
                                
                                transitionPrefixAndSuffix.put("id", actionDescriptor.getId() + "");
                                transitionPrefixAndSuffix.put("title.prefix", propertyValue);
                            }
                            if (key.equals("extender.transition.title.suffix")) {
                                String propertyValue = entry.getValue().toString();
                                
                                transitionPrefixAndSuffix.put("id", actionDescriptor.getId() + "");
                                transitionPrefixAndSuffix.put("title.suffix", propertyValue);
                            }
                        }
                        
                        // Add ready object.
                        if(transitionPrefixAndSuffix.get("id") != null){
                            transitionPrefixAndSuffixList.add(transitionPrefixAndSuffix);
                        }
                    }
                }
                
                // Published even when empty, which replaces the default with the same empty value.
                contextMap.put("cssStyle", cssStyle);
                
                String transitionPrefixAndSuffixJS = "";
                
                // Opening of a JS wrapper that loads Jira's event modules and reacts to
                // NEW_CONTENT_ADDED. contextId is the id of the new content's parent and routes
                // the calls in the branches built below.
                String eventsImportStart = "   require(['jira/util/events','jira/util/events/types','jira/util/events/reasons'], function(Events, EventTypes, EventReasons) {  \n";
                eventsImportStart += "      Events.bind(EventTypes.NEW_CONTENT_ADDED, function (event, context, reason) {  \n";
                eventsImportStart += "      var $context = AJS.$(context);  \n";
                eventsImportStart += "      var contextId = $context != null && $context.parent() != null ? $context.parent().attr(\"id\") : \"\";  \n";
                String eventsChangeTransitionNameFunction = "";

                // Closes the bind callback and then the require callback, so it must come after
                // every body snippet.
                String eventsImportStartEnd = "      });  \n";
                eventsImportStartEnd += "   });  \n";
                
                if (log.isDebugEnabled()){
                    log.debug("transitionPrefixAndSuffixList: " + transitionPrefixAndSuffixList);
                }
                
                // Keys that a transition did not define become "", so each pair check below sees
                // only empty or real text.
                for (Map<String, String> transitionPrefixAndSuffix : transitionPrefixAndSuffixList) {
                    String id = transitionPrefixAndSuffix.get("id") == null ? "" : transitionPrefixAndSuffix.get("id");
                    String prefix = transitionPrefixAndSuffix.get("prefix") == null ? "" : transitionPrefixAndSuffix.get("prefix");
                    String suffix = transitionPrefixAndSuffix.get("suffix") == null ? "" : transitionPrefixAndSuffix.get("suffix");
                    
                    String submitPrefix = transitionPrefixAndSuffix.get("submit.prefix") == null ? "" : transitionPrefixAndSuffix.get("submit.prefix");
                    String submitSuffix = transitionPrefixAndSuffix.get("submit.suffix") == null ? "" : transitionPrefixAndSuffix.get("submit.suffix");
                    
                    String cancelPrefix = transitionPrefixAndSuffix.get("cancel.prefix") == null ? "" : transitionPrefixAndSuffix.get("cancel.prefix");
                    String cancelSuffix = transitionPrefixAndSuffix.get("cancel.suffix") == null ? "" : transitionPrefixAndSuffix.get("cancel.suffix");
                    
                    String titlePrefix = transitionPrefixAndSuffix.get("title.prefix") == null ? "" : transitionPrefixAndSuffix.get("title.prefix");
                    String titleSuffix = transitionPrefixAndSuffix.get("title.suffix") == null ? "" : transitionPrefixAndSuffix.get("title.suffix");
                    
                    if(!issue.equals("")){
                        
                        String changeTransitionNameFunction = "";
                        // A call is emitted only when at least one of the pair is non-empty. For
                        // example, prefix "[A] " on transition 11 gives changeTransitionName("11",
                        // "[A] ", "").
                        if((!prefix.equals("")) || (!suffix.equals(""))){
                            changeTransitionNameFunction += "         changeTransitionName(\"" + id + "\", \"" + escapeJsString(prefix) + "\", \"" + escapeJsString(suffix) + "\"); \n";
                        }
                        
                        String changeTransitionSubmitNameFunction = "";
                        if((!submitPrefix.equals("")) || (!submitSuffix.equals(""))){
                            changeTransitionSubmitNameFunction += "         changeTransitionSubmitName(\"" + id + "\", \"" + escapeJsString(submitPrefix) + "\", \"" + escapeJsString(submitSuffix) + "\"); \n";
                        }
                        
                        String changeTransitionCancelNameFunction = "";
                        if((!cancelPrefix.equals("")) || (!cancelSuffix.equals(""))){
                            changeTransitionCancelNameFunction += "         changeTransitionCancelName(\"" + id + "\", \"" + escapeJsString(cancelPrefix) + "\", \"" + escapeJsString(cancelSuffix) + "\"); \n";
                        }
                        
                        String changeTransitionTitleNameFunction = "";
                        if((!titlePrefix.equals("")) || (!titleSuffix.equals(""))){
                            changeTransitionTitleNameFunction += "         changeTransitionTitleName(\"" + id + "\", \"" + escapeJsString(titlePrefix) + "\", \"" + escapeJsString(titleSuffix) + "\"); \n";
                        }
                        
                        // Only the 9-space indent at the start of each snippet is stripped; its
                        // trailing newline stays, so the collected calls are one per line.
                        transitionPrefixAndSuffixJS += changeTransitionNameFunction.replaceFirst("^\\s+", "");
                        
                        // Submit, cancel and title calls target dialog content, while the name
                        // calls above target the issue page, so they are collected separately.
                        eventsChangeTransitionNameFunction += changeTransitionSubmitNameFunction
                                            + changeTransitionCancelNameFunction
                                            + changeTransitionTitleNameFunction;
                    }
                }
                
                // Empty when neither group has calls. Otherwise the wrapper holds up to two
                // guarded branches: dialog calls run when contextId starts with
                // "workflow-transition-", and name calls run when contextId equals
                // "issue-content". A workflow with only a name prefix gets the issue-content
                // branch alone.
                contextMap.put("transitionColorProperties", (eventsChangeTransitionNameFunction.equals("") && transitionPrefixAndSuffixJS.equals("") ? "" :
                        eventsImportStart +
                        (eventsChangeTransitionNameFunction.equals("") ? "" : ("  \n"
                                    + "  if(contextId !== undefined && contextId.startsWith(\"workflow-transition-\")){  \n"
                                    + eventsChangeTransitionNameFunction
                                    + "  \n  }  \n")) +
                        ( transitionPrefixAndSuffixJS.equals("") ? "" : ("  \n"
                                    + "  if(contextId !== undefined && contextId === \"issue-content\"){  \n"
                                    + transitionPrefixAndSuffixJS
                                    + "  \n  }  \n")) +
                        eventsImportStartEnd));
                // The plain list of name-change calls is also published on its own; both arms of
                // the conditional give the same string.
                contextMap.put("transitionPrefixAndSuffixJS", transitionPrefixAndSuffixJS.equals("") ? "" :
                        transitionPrefixAndSuffixJS);
                
                contextMap.put("setActionsNameCache", setActionsNameCache);
            }
                
            // Independent of the extender stage, so a workflow without extender attributes can
            // still get the classic status fragment.
            if(toolsHelper.shouldDisplayClassicTransitionView(issue.getProjectObject())){
                JiraWorkflow workflow = workflowManager.getWorkflow(issue);
                
                I18nHelper i18nHelper = toolsHelper.getI18nHelper();
                contextMap.put("oldTransitionView", true);
                // The workflow link appears only when the logged-in user from the authentication
                // context, not the applicationUser argument, may view the read-only workflow. The
                // final replaceAll puts a backslash before every double quote, so the whole
                // fragment can sit inside a double-quoted JS string.
                contextMap.put("statusHtml", ("<li class=\"item item-right\"><div class=\"wrap\"><strong class=\"name\">" + i18nHelper.getText("issue.field.status") + ":</strong><span id=\"status-val\" class=\"value\">"
                        + textHelper.getStatusHtmlBadge(issue.getStatus())
                        + "</span><span class=\"status-view\" style=\"padding: 1px 0 2px 10px;\">"
                        + (ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.VIEW_READONLY_WORKFLOW, issue, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser()) ? "(<a href=\"" + getWorkflowUrl(workflow, issue) + "\"  class=\"issueaction-viewworkflow jira-workflow-designer-link new-workflow-designer\" data-track-click=\"issue.viewworkflow\" resolved=\"\">" + i18nHelper.getText("viewworkflow.view.title") + "</a>)" : "") +
                        "</span></div></li>")
                        .replaceAll("\"", "\\\\\""));
            }
        }
        
        return contextMap;
    }
    
    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
    
    /**
     * Accepts a color part only if it has no control character and none of the characters that
     * could close a declaration or rule, or break quoting. For example, "#fff" passes and "red;}"
     * fails. An empty string has no characters and so returns true.
     */
    private static boolean isCssValue(String value) {
        for (char c : value.toCharArray()) {
            if (c < 0x20 || "<>{};\"'\\".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns "" for a null workflow. Otherwise it builds a browse URL for the issue key, adds the
     * workflow name, and adds stepId only when the workflow has a step linked to the issue's
     * current status. For example, for issue ABC-1 in workflow Dev at step 3, the parameters are
     * workflowName=Dev and stepId=3.
     */
    private String getWorkflowUrl(final JiraWorkflow workflow, final Issue issue) {
        if (workflow != null) {
            final UrlBuilder url = new UrlBuilder(false).addPath("/").addPath("browse").addPath(issue.getKey()).addParameter("workflowName", workflow.getName());
            final StepDescriptor step = workflow.getLinkedStep(issue.getStatus());
            if (step != null) {
                url.addParameter("stepId", Integer.toString(step.getId()));
            }
            return url.asUrlString();
        }
        return "";
    }
}
