package com.telberia.jira.plugins.extender.tabs;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;

import java.util.Date;
import java.util.Map;

/**
 * The trial licence notice of the transitions tab (added while ToolsHelper.isPluginRemoved() is false).
 * The tab's view tells its rows apart by their class.
 */
public class IsPluginRemovedIssueAction extends AbstractIssueAction {

    public IsPluginRemovedIssueAction(IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor) {
        super(issueTabPanelModuleDescriptor);
    }

    @Override
    public Date getTimePerformed() {
        return null;
    }

    @Override
    protected void populateVelocityParams(Map params) {
        params.put("action", this);
    }
}
