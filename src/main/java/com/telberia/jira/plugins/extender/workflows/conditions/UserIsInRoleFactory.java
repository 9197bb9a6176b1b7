/*
 * Supplies the configuration pages for the project-role workflow condition evaluated by
 * UserIsInRole. The input screen offers every project role plus the default operator and license
 * flags. The edit and view screens turn the saved "selectedRoles" string back into ProjectRole
 * objects. getDescriptorParams stores the submitted role list and operator unchanged, and the
 * condition later splits that list on commas. Besides numeric role ids, the list may contain the
 * literal "Project Lead" token, which has no stored role and is turned into a made-up role object,
 * so the pages can show it like any other role.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleImpl;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class UserIsInRoleFactory extends AbstractWorkflowPluginFactory
    implements WorkflowPluginConditionFactory {

  private static final Logger log = Logger
      .getLogger(UserIsInRoleFactory.class);
  /**
   * This value is saved literally in the role list in place of an id. UserIsInRole compares its
   * tokens against the same text.
   */
  private static final String PROJECT_LEAD = "Project Lead";
  private final ToolsHelper toolsHelper;
  private final ProjectRoleManager projectRoleManager;

  public UserIsInRoleFactory(ToolsHelper toolsHelper, @JiraImport ProjectRoleManager projectRoleManager) {
    this.projectRoleManager = projectRoleManager;
    this.toolsHelper = toolsHelper;
  }

  @Override
  protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {

    // get all project roles that can be selected in the workflow condition
    Collection<ProjectRole> roles = projectRoleManager.getProjectRoles();

    // add the roles to the input parameters
    velocityParams.put("roles", Collections.unmodifiableCollection(roles));
    velocityParams.put("operator", toolsHelper.getDefaultOperatorIn());
    velocityParams.put("license", toolsHelper.isLicenseIsValid());
    velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
  }

  @Override
  protected void getVelocityParamsForEdit(Map<String, Object> velocityParams,
      AbstractDescriptor descriptor) {
    // This call must run before the puts below: it sets a default "operator" that is then
    // overwritten with the saved one.
    getVelocityParamsForInput(velocityParams);
    // These additional parameters are added in case this an edit of an existing
    // condition, and so we need to know what was selected

    velocityParams.put("selectedRoles",
        getSelectedValues(descriptor, "selectedRoles"));
    velocityParams.put("operator",
        toolsHelper.getWorkflowSingleValue(descriptor, "operator"));

  }

  @Override
  protected void getVelocityParamsForView(Map<String, Object> velocityParams,
      AbstractDescriptor descriptor) {
    // The view screen shows only the saved selection, so the full role list is not loaded here.
    velocityParams.put("selectedRoles",
        getSelectedValues(descriptor, "selectedRoles"));
    velocityParams.put("operator",
        toolsHelper.getWorkflowSingleValue(descriptor, "operator"));
    velocityParams.put("license", toolsHelper.isLicenseIsValid());
    velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
  }

  /**
   * Both values are stored as the helper extracts them. The role string must keep the
   * comma-separated form of ids and "Project Lead" that getSelectedValues and UserIsInRole parse.
   */
  public Map<String, String> getDescriptorParams(Map<String, Object> params) {
    String selectedRoles = toolsHelper.extractWorkflowParams(params, "selectedRoles");
    String operator = toolsHelper.extractWorkflowParams(params, "operator");
    // Create a map and add our parameters for storing
    Map<String, String> mapParams = new HashMap<>();
    mapParams.put("selectedRoles", selectedRoles);
    mapParams.put("operator", operator);
    return mapParams;
  }

  /**
   * Anything other than a ConditionDescriptor is rejected with IllegalArgumentException, and the
   * saved argument is expected to be present. For example, "10002,Project Lead" yields role 10002,
   * if the manager finds it, followed by a new ProjectRoleImpl built with PROJECT_LEAD as both
   * constructor arguments. A non-numeric token other than the lead text makes Long.parseLong
   * throw. An id with no role is dropped.
   */
  private Collection getSelectedValues(AbstractDescriptor descriptor,
      String paramName) {
    Collection<ProjectRole> selectedValues = new ArrayList<>();
    if (!(descriptor instanceof ConditionDescriptor)) {
      throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
    }

    ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
    String values = (String) conditionDescriptor.getArgs().get(paramName);

    StringTokenizer st = new StringTokenizer(values, ",");
    while (st.hasMoreTokens()) {
      String roleId = st.nextToken();
      Object o;
      if (roleId.equalsIgnoreCase(PROJECT_LEAD)) {
        o = new ProjectRoleImpl(PROJECT_LEAD, PROJECT_LEAD);
      } else {
        o = projectRoleManager.getProjectRole(Long.parseLong(roleId));
      }
      if (o != null) {
        selectedValues.add((ProjectRole) o);
      }
    }
    return selectedValues;
  }
}
