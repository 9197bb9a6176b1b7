// Stand-in for Jira's AbstractIssueTabPanel2: an issue tab panel that knows its module descriptor once the host inits it.
package com.atlassian.jira.plugin.issuetabpanel;

public abstract class AbstractIssueTabPanel2 implements IssueTabPanel2 {
    private IssueTabPanelModuleDescriptor descriptor;

    @Override
    public void init(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    protected IssueTabPanelModuleDescriptor descriptor() {
        return descriptor;
    }
}
