/*
 * Web action for the admin page that lists saved condition, validator or post-function templates
 * and where each one is used. doExecute picks the kind from the servlet path, loads the matching
 * template list from ToolsHelper, and sets the title, REST segment and workflow-editor tab the
 * view needs. updateTemplatesAction then scans every workflow, drafts included, and attaches to
 * each template one map per transition that uses it. updateTemplatesAction depends on doExecute
 * having set templates and type first.
 */
package com.telberia.jira.plugins.extender.config;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

@WebSudoRequired
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ExtenderTemplate extends JiraWebActionSupport {
    private static final Logger log = Logger.getLogger(ExtenderTemplate.class);
    private final WorkflowManager workflowManager;
    private final ToolsHelper toolsHelper;
    private final TextHelper textHelper;
    // Null until doExecute runs; updateTemplatesAction calls isEmpty on it, so it must not run
    // before doExecute.
    private List<Template> templates;
    private String type;
    private String title;
    private String rest;
    private String descriptorTab;

    // These defaults describe the condition page, and doExecute overwrites them only for validator
    // or post-function paths.
    public ExtenderTemplate(@JiraImport WorkflowManager workflowManager, ToolsHelper toolsHelper, TextHelper textHelper) {
        type = "condition";
        title = "Condition templates";
        rest = "conditions";
        descriptorTab = "conditions";
        this.workflowManager = workflowManager;
        this.toolsHelper = toolsHelper;
        this.textHelper = textHelper;
    }

    public String doExecute() throws IOException {
        if (!toolsHelper.isLoggedInUser()) {
            toolsHelper.redirectToLogin(getHttpRequest(), getHttpResponse());
            return NONE;
        }
        String requestType = getHttpRequest().getServletPath();
        if (requestType != null) {
            // The path is matched by substring, so any path that contains neither marker stays on
            // the condition defaults.
            if (requestType.contains("ExtenderValidator")) {
                type = "validator";
            } else if (requestType.contains("ExtenderPostFunction")) {
                type = "postFunction";
            }
        }
        // rest and descriptorTab differ for post functions: rest becomes "functions" while the
        // editor tab is "postfunctions".
        if (type.equals("validator")) {
            templates = toolsHelper.getSavedTemplates().getValidatorsTemplates();
            title = "Validator templates";
            descriptorTab = "validators";
            rest = "validators";
        } else if (type.equals("postFunction")) {
            templates = toolsHelper.getSavedTemplates().getPostFunctionsTemplates();
            title = "Post Function templates";
            descriptorTab = "postfunctions";
            rest = "functions";
        } else {
            templates = toolsHelper.getSavedTemplates().getConditionsTemplates();
        }
        return "success";
    }

    public boolean isLicenseIsValid() {
        return toolsHelper.isLicenseIsValid();
    }

    public boolean isPluginRemoved() {
        return toolsHelper.isPluginRemoved();
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getRest() {
        return rest;
    }

    public String getDescriptorTab() {
        return descriptorTab;
    }

    public List<Template> getActiveTemplates() {
        return templates;
    }

    public String getTimePerformedCompleteHtml(Date date) {
        return textHelper.getTimePerformedCompleteHtml(date);
    }

    public void updateTemplatesAction() {
        // With no templates there is nothing to match, so the workflow scan is skipped.
        if (templates.isEmpty()) {
            return;
        }
        List<JiraWorkflow> workflowsIncludingDrafts = workflowManager.getWorkflowsIncludingDrafts();
        for (JiraWorkflow jiraWorkflow : workflowsIncludingDrafts) {
            Collection<ActionDescriptor> actionsDescriptor = jiraWorkflow.getAllActions();
            for (ActionDescriptor actionDescriptor : actionsDescriptor) {
                // Each transition is serialized to XML once, and that text is searched for every
                // template, so matching is a plain substring test.
                String actionDescriptorString = actionDescriptor.asXML();
                for (Template template : templates) {
                    // Both checks must hold. The class part lowercases type and adds "s", so
                    // "postFunction" gives ...workflows.postfunctions.TemplateFunction. The
                    // argument part keeps type as is, so template id 7 gives
                    // name="postFunctionExtenderTemplateId">7<, and the trailing "<" keeps id 7
                    // from matching id 70.
                    if (actionDescriptorString.contains("com.telberia.jira.plugins.extender.workflows." + type.toLowerCase() + "s.TemplateFunction") && actionDescriptorString.contains("name=\"" + type + "ExtenderTemplateId\">" + template.getId() + "<")) {
                        HashMap<String, Object> functionInWorkflow = new HashMap<>();
                        functionInWorkflow.put("workflowName", jiraWorkflow.getName());
                        StringBuilder link = new StringBuilder();
                        link.append("workflowMode=");
                        link.append(jiraWorkflow.isDraftWorkflow() ? "draft" : "live");
                        // The name is URL-encoded so it fits a query string; spaces become "+".
                        link.append("&workflowName=").append(toolsHelper.encodeURIComponent(jiraWorkflow.getName()));
                        // The labelled block lets the step search stop at the first step that owns
                        // a common action. If no step owns it, no workflowStep parameter is added.
                        stepSearch: {
                            if (actionDescriptor.isCommon()) {
                                List<StepDescriptor> steps = jiraWorkflow.getDescriptor().getSteps();
                                for (StepDescriptor stepDescriptor : steps) {
                                    if (stepDescriptor.getAction(actionDescriptor.getId()) != null) {
                                        link.append("&workflowStep=" + stepDescriptor.getId());
                                        break stepSearch;
                                    }
                                }
                            } else {
                                // For a non-common action, the parent's id goes into the link only
                                // when it is positive; otherwise the link carries no step.
                                link.append(actionDescriptor.getParent().getId() > 0 ? "&workflowStep=" + actionDescriptor.getParent().getId() : "");
                            }
                        }
                        // A finished link looks like
                        // workflowMode=live&workflowName=My+Flow&workflowStep=1&descriptorTab=validators&workflowTransition=11.
                        link.append("&descriptorTab=").append(descriptorTab);
                        link.append("&workflowTransition=").append(actionDescriptor.getId());
                        functionInWorkflow.put("link", link.toString());
                        functionInWorkflow.put("isDraft", jiraWorkflow.isDraftWorkflow());
                        functionInWorkflow.put("actionName", actionDescriptor.getName());
                        functionInWorkflow.put("transitionId", actionDescriptor.getId());
                        // A template used by several transitions or workflows receives one map per
                        // match.
                        template.addWorkflows(functionInWorkflow);
                    }
                }
            }
        }
    }
}
