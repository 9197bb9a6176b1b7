/*
 * A servlet filter that rejects a customer transition request with a 400 JSON error when the
 * target workflow transition requires a comment and the submitted comment is blank. The request is
 * wrapped in RequestWrapper first, and that wrapper is what blockRequest reads and what is passed
 * down the chain. blockRequest parses the JSON body for comment, issueKey and transitionId, loads
 * the issue's workflow through WorkflowFunctionHelper, and inspects that transition's meta
 * attributes.
 */
package com.telberia.jira.plugins.extender.servicemanagement;

import com.atlassian.jira.util.IOUtil;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.telberia.jira.plugins.extender.helper.RequestWrapper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterPortalTransition implements Filter {

    private final static Logger log = LoggerFactory.getLogger(FilterPortalTransition.class);
    private final ToolsHelper toolsHelper;
    private final WorkflowFunctionHelper workflowFunctionHelper;

    /**
     * The text for this key, with its "{0}" placeholders removed, becomes the tail of the error
     * message. DEFAULT_ERROR_MESSAGE is used when that text is null or empty.
     */
    private final static String REQUIRED_I18N_KEY = "issue.field.required";
    private final static String DEFAULT_ERROR_MESSAGE = " is required.";

    public FilterPortalTransition(final ToolsHelper toolsHelper, final WorkflowFunctionHelper workflowFunctionHelper) {
        this.toolsHelper = toolsHelper;
        this.workflowFunctionHelper = workflowFunctionHelper;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException { }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        final HttpServletResponse httpServletResponse = (HttpServletResponse)servletResponse;
        // wrap the request object with RequestWrapper
        RequestWrapper requestWrapper = new RequestWrapper((HttpServletRequest) servletRequest);

        if(log.isDebugEnabled()) {
            log.debug("1 " + requestWrapper.getRequestURI());
            log.debug("2 " + requestWrapper.getMethod());
            log.debug("3 " + requestWrapper.getBody());
            log.debug("4 " + IOUtil.toString(requestWrapper.getInputStream()));
        }

        // The decision is made before the chain runs. When the request is blocked the chain is
        // never called, so nothing downstream sees it.
        boolean blockRequest = blockRequest(requestWrapper);
        // just pass the request along the filter chain -- no filtering action taken on the content stream
        if(!blockRequest) {
            filterChain.doFilter(requestWrapper, servletResponse);
        } else {
            // check if a custom i18n message for required fields exists.
            String errorMessage = toolsHelper.getI18nHelper().getUnescapedText(REQUIRED_I18N_KEY);
            if(errorMessage != null && !errorMessage.equals("")) {
                // Every literal "{0}" is removed (the braces are escaped for the regex), so "{0}
                // is required." becomes " is required.", ready to follow the comment label.
                errorMessage = errorMessage.replaceAll("\\{0\\}", "");
            } else {
                errorMessage = DEFAULT_ERROR_MESSAGE;
            }
            // The comment-label text is prefixed, so the final message reads as the label followed
            // by the required suffix.
            errorMessage = toolsHelper.getI18nHelper().getUnescapedText("viewissue.comment.label") + errorMessage;

            // reasonKey is the same meta attribute key that triggered the block, and reasonCode
            // repeats the status as the string "400".
            final String errorJson = "{\"errors\":[{\"errorMessage\":\"" + errorMessage + "\"}],\"reasonKey\":\"extender.customer.transition.comment.required\",\"reasonCode\":\"400\"}";

            httpServletResponse.setContentType("application/json; charset=UTF-8");
            httpServletResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            // The body is written as UTF-8 bytes, matching the charset declared in the content
            // type.
            httpServletResponse.getOutputStream().write(errorJson.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void destroy() { }

    /***
     * Block request if a transition has the meta attribute with the key extender.customer.transition.comment.required and value true and the comment is empty
     * @param requestWrapper The request to check if the comment is empty and required
     * @return true if so
     */
    private boolean blockRequest(final RequestWrapper requestWrapper) {
        try {
            // A body that fails to parse, or that lacks one of the three keys, raises
            // JSONException. That exception is caught below, so the request passes through
            // unblocked.
            String jsonBody = IOUtil.toString(requestWrapper.getInputStream());
            JSONObject jsonObject=new JSONObject(jsonBody);
            final String comment = jsonObject.getString("comment");
            final String issueKey = jsonObject.getString("issueKey");
            final int transitionId = jsonObject.getInt("transitionId");

            if(log.isDebugEnabled()) {
                log.debug("issueKey: {}", issueKey);
                log.debug("transitionId: " + transitionId);
                log.debug("comment: " + comment);
            }

            JiraWorkflow jiraWorkflow = workflowFunctionHelper.getWorkflowForIssue(issueKey, false);
            final ActionDescriptor actionDescriptor = jiraWorkflow.getDescriptor().getAction(transitionId);

            Map metaAttributes = actionDescriptor.getMetaAttributes();
            // The attribute key and the value "true" are both matched case-insensitively. The
            // comment counts as empty after trimming, so "   " blocks the request just as "" does.
            for (Map.Entry entry : (Set<Map.Entry>) metaAttributes.entrySet()) {
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                if(key.equalsIgnoreCase("extender.customer.transition.comment.required")) {
                    if(value.equalsIgnoreCase("true")) {
                        if (comment.trim().equals("")) {
                            return true;
                        }
                    }
                }
            }
        } catch (JSONException | IOException ignored) {
            ignored.printStackTrace();
            return false;
        }
        return false;
    }
}
