// Stand-in for Jira's IssueTabPanel2: a tab of the issue view, with the entries it shows.
package com.atlassian.jira.plugin.issuetabpanel;

public interface IssueTabPanel2 {
    void init(IssueTabPanelModuleDescriptor descriptor);

    ShowPanelReply showPanel(ShowPanelRequest request);

    GetActionsReply getActions(GetActionsRequest request);
}
