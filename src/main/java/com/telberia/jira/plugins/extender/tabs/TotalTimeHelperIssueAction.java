package com.telberia.jira.plugins.extender.tabs;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;

import java.util.Date;
import java.util.Map;

/**
 * The total time of the transitions tab: its view adds up the time in status of the transition rows.
 * The tab's view tells its rows apart by their class.
 */
public class TotalTimeHelperIssueAction extends AbstractIssueAction {

    public TotalTimeHelperIssueAction(IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor) {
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
