package com.telberia.jira.plugins.extender.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

//Contains backup and restore tool logic
@WebSudoRequired
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ExtenderBackupRestore extends JiraWebActionSupport {

    private static final Logger log = Logger.getLogger(ExtenderBackupRestore.class);  //Default Logger
    private final ToolsHelper toolsHelper;

    public ExtenderBackupRestore(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    //Redirects to login if no user is logged in
    public String doExecute() throws Exception {
        if (!toolsHelper.isLoggedInUser()) {
            toolsHelper.redirectToLogin(getHttpRequest(), getHttpResponse());
            return NONE;
        }
        return "success";
    }

    //Returns true if plugin license is valid
    public boolean isLicenseIsValid() {
        return toolsHelper.isLicenseIsValid();
    }

    //Returns true if plugin was removed from Jira
    public boolean isPluginRemoved() {
        return toolsHelper.isPluginRemoved();
    }

    //Returns plugin configuration keys, the key "com.telberia.jira.plugins.extender.schemesHelper." itself is excluded
    public List<String> getSettingKeys() {
        ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
        List<String> ownKeys = new ArrayList<>();
        for (String key : applicationProperties.getKeys()) {
            if (key.startsWith("com.telberia.jira.plugins.extender") && !key.equalsIgnoreCase("com.telberia.jira.plugins.extender.schemesHelper.")) {
                ownKeys.add(key);
            }
        }
        return ownKeys;
    }
}
