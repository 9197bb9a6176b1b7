// Stand-in for Jira's JiraWebActionSupport: the base of the plugin's page actions, a webwork 1 action (alias!command runs do<Command>) that reaches the request it serves.
package com.atlassian.jira.web.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webwork.action.ActionContext;
import webwork.action.ActionSupport;
import webwork.action.CommandDriven;

public class JiraWebActionSupport extends ActionSupport implements CommandDriven {
    public HttpServletRequest getHttpRequest() {
        return ActionContext.getRequest();
    }

    public HttpServletResponse getHttpResponse() {
        return ActionContext.getResponse();
    }
}
