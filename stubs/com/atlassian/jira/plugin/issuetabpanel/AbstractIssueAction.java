// Stand-in for Jira's AbstractIssueAction: an issue tab panel entry rendered from its Velocity parameters.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;
import java.util.Map;

public abstract class AbstractIssueAction implements IssueAction {
    protected AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
    }

    public abstract Date getTimePerformed();

    protected abstract void populateVelocityParams(Map params);
}
