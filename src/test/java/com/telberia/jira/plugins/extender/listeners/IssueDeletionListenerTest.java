/*
 * Checks that deleting an issue writes an audit record only when the delete-issue setting of
 * ExtenderConfiguration is on and the deletion dispatches ISSUE_DELETED. Issues are built by
 * issue() and registered with the issue manager. They are then deleted through the same manager
 * while the auditing manager's record list is watched.
 */
package com.telberia.jira.plugins.extender.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.jira.auditing.AuditingManager;
import com.atlassian.jira.auditing.RecordRequest;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import standin.TestHost;

public class IssueDeletionListenerTest {
    @After
    public void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void aDeletedIssueIsAuditedWhenTheSettingIsOn() throws Exception {
        ExtenderConfiguration configuration = TestHost.start(true).getComponent(ExtenderConfiguration.class);
        ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
        IssueManager issueManager = ComponentAccessor.getIssueManager();
        // records is fetched once and checked after each delete, so the assertions rely on
        // getRecords returning the live list.
        List<RecordRequest> records = ComponentAccessor.getComponent(AuditingManager.class).getRecords();

        // The setting is off on a fresh host, so nothing is recorded.
        issueManager.deleteIssue(admin, issue(10001L, "PRJ-1"), EventDispatchOption.ISSUE_DELETED, false);
        assertEquals(0, records.size());

        configuration.setDeleteIssueConfiguration("true");
        // With the setting on, a deletion dispatched as ISSUE_UPDATED is still not audited.
        issueManager.deleteIssue(admin, issue(10002L, "PRJ-2"), EventDispatchOption.ISSUE_UPDATED, false);
        assertEquals(0, records.size());
        issueManager.deleteIssue(admin, issue(10003L, "PRJ-3"), EventDispatchOption.ISSUE_DELETED, false);
        assertNull(issueManager.getIssueObject("PRJ-3"));
        assertEquals(1, records.size());
        assertEquals("Delete issue", records.get(0).getSummary());
        // The description names the user by display name and user name, then the issue key,
        // summary, type name and id.
        assertEquals("User 'Administrator (admin)' delete issue 'PRJ-3 (Summary: Broken; Issue type: Bug; Id: 10003)' (Extender for Jira)",
                records.get(0).getDescription());
    }

    private static MutableIssue issue(Long id, String key) {
        // Every issue is in project PRJ (10000), with type Bug and summary Broken, as the audit
        // text expects.
        MutableIssue issue = new MutableIssue(id, key, new Project(10000L, "PRJ", "Project"), new IssueType("1", "Bug", "", "", false), null);
        issue.setSummary("Broken");
        ComponentAccessor.getIssueManager().addIssue(issue);
        return issue;
    }
}
