/*
 * Workflow condition that reads one property of a user and tests it against a regular expression.
 * The user is either the logged-in user, when the saved field id is "currentUser", or the value of
 * a user picker field on the issue, fetched through FieldService. The property's value is looked
 * up in the user's property set through UserPropertyManager and starts as an empty string, so a
 * missing user, field or property is tested as "". The result is whether the whole value matches
 * the saved regexp; an invalid license always fails.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.telberia.jira.plugins.extender.workflows.validators.RegexpChecker;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Check if a property of the selected user matches a regular expression.
 */

public class UserProperties extends AbstractJiraCondition {

  private static final Logger log = Logger.getLogger(RegexpChecker.class);
  private final ToolsHelper toolsHelper;
  private final FieldService fieldService;
  private final UserPropertyManager userPropertyManager;

  public UserProperties(@JiraImport UserPropertyManager userPropertyManager,
      ToolsHelper toolsHelper, FieldService fieldService) {
    this.toolsHelper = toolsHelper;
    this.userPropertyManager = userPropertyManager;
    this.fieldService = fieldService;
  }

  @Override
  public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
    final MutableIssue issue = (MutableIssue) transientVars.get("issue");

    // This holds either "currentUser" or a field id, as written by UserPropertiesFactory. The
    // display name in "selectedCF" is used only for logging.
    String fieldKey = (String) args.get("selectedCFid");
    String fieldName = (String) args.get("selectedCF");
    String regexp = (String) args.get("regexp");
    String propertyToCheck = (String) args.get("property");

    Field field = null;
    // The empty default is what gets matched when nothing is found. A regexp like ".*" then passes
    // and ".+" fails.
    String propertyValue = "";
    ApplicationUser applicationUser = null;

    // Without a valid license the condition always blocks, whatever the configuration.
    if (!toolsHelper.isLicenseIsValid()) {
      return false;
    }

    if (log.isDebugEnabled()) {
      log.debug("propertyToCheck: " + propertyToCheck);
      log.debug("regexp: " + regexp);
      log.debug("fieldName: " + fieldName);
    }

    // Without a saved field id there is no user.
    if (!"currentUser".equals(fieldKey)) {
      field = fieldKey == null ? null : fieldService.getFieldById(fieldKey);
      if (field != null) {
        // Take the user from the selected user picker field

        Object userValue = fieldService.getFieldValue(fieldKey, issue, transientVars);
        if (userValue != null) {
          // The value is cast directly. This relies on the factory offering only user picker
          // fields.
          applicationUser = (ApplicationUser) userValue;
        }
      }
    } else {
      // Take the currently logged in user
      applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }
    // Read the requested property of the user
    if (applicationUser != null
        && propertyToCheck != null && !propertyToCheck.equals("")) {
      // The keys are scanned for an exact name match, and the value is read as a string. An absent
      // key leaves propertyValue at "".
      PropertySet propertySet = userPropertyManager.getPropertySet(applicationUser);
      for (Object property : propertySet.getKeys()) {
        if (property.toString().equals(propertyToCheck)) {
          propertyValue = propertySet.getString(property.toString());
        }
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("field: " + field);
      log.debug("propertyValue: " + propertyValue);
      log.debug("regexp: " + regexp);
      log.debug("matches: " + propertyValue.matches(regexp));
    }
    // String.matches needs the whole value to match: regexp "abc" fails against "xabc" but "abc"
    // passes.
    return propertyValue.matches(regexp);
  }
}
