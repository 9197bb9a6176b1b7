/*
 * Servlet filter that wraps workflow-editor requests for template workflows. Before passing the
 * request on, it asks WorkflowFunctionHelper to create the template workflow named by the
 * "workflowName" request parameter. After the rest of the chain has run, it acts only for add,
 * edit or delete transition requests on a template workflow: it reloads the matching
 * FunctionTemplate and hands the stored workflow to overrideAndReturnTemplate. That after-step
 * sits in a finally block, so it runs even when the chain throws.
 */
package com.telberia.jira.plugins.extender.template;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplate;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class WorkflowTemplateFilter implements Filter {

    private static final Logger log = Logger.getLogger(WorkflowTemplateFilter.class);
    private final WorkflowManager workflowManager;
    private final ToolsHelper toolsHelper;
    private final WorkflowFunctionHelper workflowFunctionHelper;

    public WorkflowTemplateFilter(@JiraImport WorkflowManager workflowManager, ToolsHelper toolsHelper, WorkflowFunctionHelper workflowFunctionHelper) {
        this.workflowManager = workflowManager;
        this.toolsHelper = toolsHelper;
        this.workflowFunctionHelper = workflowFunctionHelper;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The cast assumes an HTTP request; any other ServletRequest makes it throw
        // ClassCastException.
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        String workflowName = httpServletRequest.getParameter("workflowName");
        if (log.isDebugEnabled()) {
            log.debug("workflowName :" + workflowName);
            log.debug("httpRequest :" + httpServletRequest.getRequestURI());
        }
        FunctionTemplate functionTemplate;
        JiraWorkflow editableWorkflow;

        // This runs before the chain so the workflow exists when the downstream action reads it. A
        // missing parameter gives a null name, which is passed on as it is.
        workflowFunctionHelper.createTemplateWorkflow(workflowName);
        try {
            chain.doFilter(httpServletRequest, response);
        } finally {
            // The URI is matched by substring, so any path containing one of the three action
            // names qualifies.
            if (workflowFunctionHelper.isTemplateWorkflow(workflowName) && (httpServletRequest.getRequestURI().contains("AddWorkflowTransition") ||
                    httpServletRequest.getRequestURI().contains("EditWorkflowTransition") ||
                    httpServletRequest.getRequestURI().contains("DeleteWorkflowTransition"))) {

                // The lookup key is built as type.id from the two parts parsed out of the workflow
                // name, the same key shape used for getSingleTemplate in WorkflowTemplateUtil.
                functionTemplate = toolsHelper.getSingleTemplate(workflowFunctionHelper.getTemplateTypeFromWorkflowName(workflowName)
                        + "." + workflowFunctionHelper.getTemplateIdFromWorkflowName(workflowName));
                if (functionTemplate != null) {

                    // The name is rebuilt from the template's own type and id behind the
                    // extender-template- prefix, the same prefix the delete endpoints in
                    // WorkflowTemplateUtil match on.
                    editableWorkflow = workflowManager.getWorkflow("extender-template-"
                            + functionTemplate.getType() + "-" + functionTemplate.getId());
                    workflowFunctionHelper.overrideAndReturnTemplate(true, editableWorkflow,
                            functionTemplate.getType(), 11, functionTemplate.getId());
                }
            }
        }
    }


    @Override
    public void destroy() {

    }


}
