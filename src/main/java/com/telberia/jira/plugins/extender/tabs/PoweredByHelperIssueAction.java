/*
 * Summary row of the transitions tab with the "powered by" line. The tab adds it unless the
 * application property com.telberia.jira.plugins.extender.export.watermark is "false".
 * It carries no data of its own: populateVelocityParams hands the object itself to the tab's
 * template as "action", and the template tells the rows apart by their class. The time performed
 * is the moment the row was built, since the row stands for no event of the issue.
 */
package com.telberia.jira.plugins.extender.tabs;

import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;

import java.util.Date;
import java.util.Map;

public class PoweredByHelperIssueAction extends AbstractIssueAction {

    protected final IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor;
    private final Date timePerformed = new Date();

    public PoweredByHelperIssueAction(IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor) {
        super(issueTabPanelModuleDescriptor);
        this.issueTabPanelModuleDescriptor = issueTabPanelModuleDescriptor;
    }

    @Override
    public Date getTimePerformed() {
        return timePerformed;
    }

    @Override
    protected void populateVelocityParams(Map params) {
        params.put("action", this);
    }
}
