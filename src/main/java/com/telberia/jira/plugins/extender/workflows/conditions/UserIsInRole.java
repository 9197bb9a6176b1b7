/*
 * Decides whether the logged-in user passes a workflow transition, based on their membership in
 * configured project roles of the issue's project. It reads the comma-separated "selectedRoles"
 * and the "operator" argument saved by the factory. Each token is either the literal "Project
 * Lead", compared with the project's lead user key, or a numeric project role id checked through
 * ProjectRoleManager. With "in" the condition passes on the first matching entry. With any other
 * operator it fails on the first match and passes only when nothing matches.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Check if current user is in special selected project roles.
 */

public class UserIsInRole extends AbstractJiraCondition {

  private static final Logger log = Logger.getLogger(UserIsInRole.class);
  private final ToolsHelper toolsHelper;
  private final ProjectRoleManager projectRoleManager;
  /**
   * This is the pseudo-role token, compared case-insensitively. It must equal the value
   * UserIsInRoleFactory stores for the project lead.
   */
  private static final String PROJECT_LEAD = "Project Lead";

  public UserIsInRole(ToolsHelper toolsHelper, @JiraImport ProjectRoleManager projectRoleManager) {
    this.projectRoleManager = projectRoleManager;
    this.toolsHelper = toolsHelper;
  }

  @Override
  public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
    // The issue is expected under the "issue" key of transientVars. Its project may be null, in
    // which case no entry can match.
    final MutableIssue issue = (MutableIssue) transientVars.get("issue");

    Project project = issue.getProjectObject();
    // This is null for an anonymous user. Then nothing matches, so "in" fails and any other
    // operator passes.
    final ApplicationUser applicationUser = ComponentAccessor
        .getJiraAuthenticationContext().getLoggedInUser();
    String values = (String) args.get("selectedRoles");
    String operator = (String) args.get("operator");
    // Without a valid license the roles are ignored: operator "in" gives false, and anything else,
    // such as "notIn", gives true.
    if (!toolsHelper.isLicenseIsValid()) {
      return !operator.equals("in");
    }
    StringTokenizer st = new StringTokenizer(values, ",");
    if (operator.equals("in")) {
      while (st.hasMoreTokens()) {
        String roleId = st.nextToken();
        // The lead is matched by user key, not by name.
        if (roleId.equalsIgnoreCase(PROJECT_LEAD)) {
          if (project != null && applicationUser != null
              && project.getLeadUserKey() != null
              && project.getLeadUserKey().equals(applicationUser.getKey())) {
            if (log.isDebugEnabled()) {
              log.debug("in test project lead - '" + project.getLeadUserKey()
              + "' vs '" + project.getKey() + "' vs '" + applicationUser.getKey() + "'");
            }
            return true;
          }
        } else {
          // A token that is neither "Project Lead" nor numeric makes Long.parseLong throw
          // NumberFormatException. An unknown id returns null and the entry is skipped.
          ProjectRole projectRole = projectRoleManager.getProjectRole(Long.parseLong(roleId));
          if (projectRole != null && project != null && applicationUser != null) {
            if (log.isDebugEnabled()) {
              log.debug("in test roles - '" + projectRole.getName() + "' vs '" + project.getKey()
              + "' vs '" + applicationUser.getName() + "'");
            }
            if (projectRoleManager.isUserInProjectRole(applicationUser, projectRole, project)) {
              return true;
            }
          }
        }
      }
      // Every entry was checked and none matched, so membership fails.
      log.debug("in test roles - end false");
      return false;
    } else {
      // notIn
      while (st.hasMoreTokens()) {
        String roleId = st.nextToken();
        // This mirrors the "in" branch with inverted results: matching the lead or any role blocks
        // the transition.
        if (roleId.equalsIgnoreCase(PROJECT_LEAD)) {
          if (project != null && applicationUser != null
              && project.getLeadUserKey() != null
              && project.getLeadUserKey()
                  .equals(applicationUser.getKey())) {
            if (log.isDebugEnabled()) {
              log.debug("in test project lead - '" + project.getLeadUserKey()
              + "' vs '" + project.getKey() + "' vs '" + applicationUser
                  .getKey() + "'");
            }
            return false;
          }
        } else {
          ProjectRole projectRole = projectRoleManager.getProjectRole(Long.parseLong(roleId));

          if (projectRole != null && project != null && applicationUser != null) {
            if (log.isDebugEnabled()) {
              log.debug("notIn test roles - '" + projectRole.getName() + "' vs '" + project
                  .getKey()
                  + "' vs '" + applicationUser.getName() + "'");
            }
            if (projectRoleManager.isUserInProjectRole(applicationUser, projectRole, project)) {
              return false;
            }
          }
        }
      }
    }
    // Reached only from the non-"in" branch, after no entry matched.
    log.debug("notIn test roles - end true");
    return true;
  }
}
