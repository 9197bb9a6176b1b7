package com.telberia.jira.plugins.extender.tabs;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;

import java.util.Date;
import java.util.Map;

/**
 * The "powered by" line of the transitions tab (added unless the watermark setting is "false").
 * The tab's view tells its rows apart by their class.
 */
public class PoweredByHelperIssueAction extends AbstractIssueAction {

    public PoweredByHelperIssueAction(IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor) {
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
