/*
 * Web action behind a WebSudo-protected admin page that lists groups. doExecute only sends
 * anonymous visitors to the login page. The view then reads license state, removal state and all
 * groups through the getters.
 */
package com.telberia.jira.plugins.extender.config;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.List;

import org.apache.log4j.Logger;

@WebSudoRequired
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ExtenderGroupUsage extends JiraWebActionSupport {
    private static final Logger log = Logger.getLogger(ExtenderGroupUsage.class);
    private final ToolsHelper toolsHelper;

    public ExtenderGroupUsage(ToolsHelper toolsHelper) {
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

    public List<Group> getAllGroups() {
        GroupPickerSearchService groupSearch = ComponentAccessor.getComponent(GroupPickerSearchService.class);
        // An empty query is passed so that no name filter narrows the groups returned.
        return groupSearch.findGroups("");
    }
}
