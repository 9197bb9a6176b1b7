// Stand-in for Jira's AbstractIssueAction: an issue tab panel entry rendered from its Velocity parameters.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractIssueAction implements IssueAction {
    private final IssueTabPanelModuleDescriptor descriptor;

    protected AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public abstract Date getTimePerformed();

    protected abstract void populateVelocityParams(Map params);

    /** The panel's "view" rendered with the params of this entry. */
    @Override
    public String getHtml() {
        Map<String, Object> params = new HashMap<>();
        populateVelocityParams(params);
        return descriptor.getHtml("view", params);
    }
}
