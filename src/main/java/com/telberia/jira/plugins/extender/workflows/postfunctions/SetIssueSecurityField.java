/*
 * Workflow post-function that changes the security level of the transition's issue, based on the
 * "selectedSecurityLevel" argument saved by SetIssueSecurityFieldFactory. execute does the work
 * only when the ToolsHelper license check passes. doPostFunction then reads the issue from the
 * transient variables and looks up the project's issue security scheme. It applies one of three
 * choices: clear the level, use the project default, or set a specific level id. Nothing changes
 * when the project has no security scheme.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import org.apache.log4j.Logger;

public class SetIssueSecurityField extends AbstractJiraFunctionProvider {
    private static final Logger log = Logger.getLogger(SetIssueSecurityField.class);

    private final ToolsHelper toolsHelper;
    private final IssueSecurityLevelManager issueSecurityLevelManager;
    private final IssueSecuritySchemeManager issueSecuritySchemeManager;

    public SetIssueSecurityField(final ToolsHelper toolsHelper,
            @JiraImport final IssueSecuritySchemeManager issueSecuritySchemeManager,
            @JiraImport final IssueSecurityLevelManager issueSecurityLevelManager) {
        this.toolsHelper = toolsHelper;
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.issueSecuritySchemeManager = issueSecuritySchemeManager;
    }

    @Override
    public void execute(final Map transientVars, final Map args, final PropertySet ps) {
        // When the license check fails the transition still completes, and the post-function does
        // nothing.
        if (toolsHelper.isLicenseIsValid()) {
            this.doPostFunction(transientVars, args, ps);
        }
    }

    public void doPostFunction(final Map transientVars, final Map args, final PropertySet ps) {
        final MutableIssue issue = getIssue(transientVars);
        final String securityLevelId = (String) args.get("selectedSecurityLevel");

        // The scheme serves both as a gate for the whole function and as the reference for
        // checking that a specific level belongs to this project.
        final Scheme projectScheme = issueSecuritySchemeManager.getSchemeFor(issue.getProjectObject());

        if  (projectScheme != null) {
            // "none" and "default" are compared case-insensitively, so "NONE" also clears the
            // level.
            if(securityLevelId.equalsIgnoreCase("none")) {
                issue.setSecurityLevelId(null);
            } else if (securityLevelId.equalsIgnoreCase("default")) {
                final Long projectDefaultSecurityId = issueSecurityLevelManager.getDefaultSecurityLevel(issue.getProjectObject());
                // With no default level configured, the issue keeps whatever level it already had.
                if (projectDefaultSecurityId != null) {
                    issue.setSecurityLevelId(projectDefaultSecurityId);
                }
            } else {
                // Any other value is parsed as a numeric level id, and Long.parseLong throws
                // NumberFormatException for text that is not a number.
                final IssueSecurityLevel securityLevel = issueSecurityLevelManager.getSecurityLevel(Long.parseLong(securityLevelId));
                if (securityLevel != null) {
                    // A level from another scheme is not applied: a level in scheme 10001 is
                    // skipped for an issue whose project uses scheme 10000, and only a debug line
                    // records it.
                    if (securityLevel.getSchemeId().equals(projectScheme.getId())) {
                        issue.setSecurityLevelId(securityLevel.getId());
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Unable to set SecurityLevel:" + securityLevelId + " Issue:" + issue.getKey());
                    }
                }
            }
        }
    }
}
