/*
 * Writes an entry to Jira's audit log whenever an issue is deleted, provided the plugin setting
 * for this is the string "true" and the license is valid. After Spring sets its properties, the
 * bean subscribes itself to the event publisher, and it unsubscribes on destroy. Between those
 * calls every IssueEvent reaches onIssueEvent, which ignores everything except deletions. For a
 * deletion it builds a RecordRequest with the acting user, remote IP address, affected project and
 * a description, and stores it through AuditingManager.
 */
package com.telberia.jira.plugins.extender.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.auditing.AffectedProject;
import com.atlassian.jira.auditing.AuditingCategory;
import com.atlassian.jira.auditing.AuditingManager;
import com.atlassian.jira.auditing.ChangedValue;
import com.atlassian.jira.auditing.RecordRequest;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IssueDeletionListener implements DisposableBean, InitializingBean {
    private final static Logger log = Logger.getLogger(IssueDeletionListener.class);

    private final ToolsHelper toolsHelper;
    private final ExtenderConfiguration configuration;
    private final EventPublisher eventPublisher;
    private final AuditingManager auditingManager;

    @Autowired
    public IssueDeletionListener(ToolsHelper toolsHelper,
                                 ExtenderConfiguration configuration,
                                 @JiraImport EventPublisher eventPublisher,
                                 @JiraImport AuditingManager auditingManager) {
        this.configuration = configuration;
        this.eventPublisher = eventPublisher;
        this.auditingManager = auditingManager;
        this.toolsHelper = toolsHelper;
    }

    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) {
        // The setting is compared as an exact string, so "TRUE" or "yes" leaves auditing off. The
        // license check runs last, and only for deletion events with the setting on.
        if (configuration.getDeleteIssueConfiguration().equals("true") &&
                EventType.ISSUE_DELETED_ID.equals(issueEvent.getEventTypeId()) &&
                toolsHelper.isLicenseIsValid()) {

            Issue issue = issueEvent.getIssue();

            AffectedProject affectedProject = new AffectedProject(issue.getProjectObject());

            String ipAddress = toolsHelper.getIpAddress();

            ApplicationUser eventUser = issueEvent.getUser();

            // Produces, for example: User 'Display Name (login)' delete issue 'ABC-1 (Summary:
            // text; Issue type: Bug; Id: 10001)'.
            String description = String.format("User '%s' delete issue '%s' (Extender for Jira)",
                    eventUser == null ? "System" : eventUser.getDisplayName() + " (" + eventUser.getName() + ")",
                    issue.getKey() + " (Summary: " + issue.getSummary() + "; Issue type: " + issue.getIssueType().getName() + "; Id: " + issue.getId().toString() + ")"
            );

            // The entry is filed under the SYSTEM category, with "Delete issue" as its summary and
            // "Extender for Jira" as its source, and is attributed to the user who triggered the
            // event.
            RecordRequest recordRequest = new RecordRequest(AuditingCategory.SYSTEM,"Delete issue", "Extender for Jira", eventUser, ipAddress)
                    .withDescription(description)
                    .forObject(affectedProject)
                    .withChangedValues(new ChangedValue[]{(new ChangedValue() {
                        @Nonnull
                        public String getName() {
                            return "Deleted issue";
                        }

                        @Nullable
                        public String getFrom() {
                            return issue.getKey();
                        }

                        @Nullable
                        public String getTo() {
                            return "";
                        }
                    })});
            auditingManager.store(recordRequest);

        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    /**
     * Unregistering stops the publisher from calling this bean after its Spring context is
     * destroyed.
     */
    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
