/*
 * Web action for a WebSudo-protected workflow analyzer page. doExecute only sends anonymous
 * visitors to the login page. The view pulls workflow names and the vendor map through the
 * getters. Nothing is cached in fields, so each getter call asks WorkflowManager or ToolsHelper
 * again.
 */
package com.telberia.jira.plugins.extender.config;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

@WebSudoRequired
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ExtenderWorkflowAnalyzer extends JiraWebActionSupport {
    private static final Logger log = Logger.getLogger(ExtenderWorkflowAnalyzer.class);
    private final WorkflowManager workflowManager;
    private final ToolsHelper toolsHelper;

    public ExtenderWorkflowAnalyzer(@JiraImport WorkflowManager workflowManager, ToolsHelper toolsHelper) {
        this.workflowManager = workflowManager;
        this.toolsHelper = toolsHelper;
    }

    public String doExecute() throws Exception {
        // After the redirect no view is rendered.
        if (!toolsHelper.isLoggedInUser()) {
            toolsHelper.redirectToLogin(getHttpRequest(), getHttpResponse());
            return NONE;
        }
        return "success";
    }

    public boolean isLicenseIsValid() {
        return toolsHelper.isLicenseIsValid();
    }

    public boolean isPluginRemoved() {
        return toolsHelper.isPluginRemoved();
    }

    // Builds a new list of names on every call. It uses getWorkflows, which does not ask for
    // drafts, unlike the template scan that uses getWorkflowsIncludingDrafts.
    public ArrayList<String> getWorkflows() {
        ArrayList<String> workflowNames = new ArrayList<>();
        for (JiraWorkflow jiraWorkflow : workflowManager.getWorkflows()) {
            workflowNames.add(jiraWorkflow.getName());
        }
        return workflowNames;
    }

    // Returns ToolsHelper's vendor map as it comes, with no filtering here.
    public Map<String, String> getVendors() {
        return toolsHelper.getVendors();
    }
}
