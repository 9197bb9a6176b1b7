/*
 * Supplies the configuration pages for a workflow condition that restricts by user group. It fills
 * the Velocity parameters for the add, edit and view screens and turns the submitted form into the
 * arguments saved on the condition. The saved arguments are "selectedGroups", a comma-separated
 * list of group names, and "operator". The edit and view paths read these arguments back and
 * resolve the names into Group objects through the group picker service. The edit path runs the
 * input path first, so the full group list and the license flags are present, and then replaces
 * the default operator with the saved one.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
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

public class UserIsInGroupFactory extends AbstractWorkflowPluginFactory
    implements WorkflowPluginConditionFactory {

  private static final Logger log = Logger
      .getLogger(UserIsInGroupFactory.class);
  private final ToolsHelper toolsHelper;
  private final GroupPickerSearchService groupPickerSearchService;

  public UserIsInGroupFactory(ToolsHelper toolsHelper,
      @JiraImport GroupPickerSearchService groupPickerSearchService) {
    this.groupPickerSearchService = groupPickerSearchService;
    this.toolsHelper = toolsHelper;
  }

  /**
   * An empty query asks the search for every group, so all of them appear as choices. The result
   * is wrapped read-only so the page cannot change the service's collection. The operator starts
   * at the helper's default value.
   */
  @Override
  protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {

    // get all groups that can be selected in the workflow condition
    Collection<Group> groupList = groupPickerSearchService.findGroups("");

    // add the groups to the input parameters
    velocityParams.put("groups", Collections.unmodifiableCollection(groupList));
    velocityParams.put("operator", toolsHelper.getDefaultOperatorIn());
    velocityParams.put("license", toolsHelper.isLicenseIsValid());
    velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
  }

  @Override
  protected void getVelocityParamsForEdit(Map<String, Object> velocityParams,
      AbstractDescriptor descriptor) {
    // This call must come first because it puts a default "operator" that the statement below
    // overwrites with the saved value. Reversed, the edit screen would show the default instead of
    // the stored choice.
    getVelocityParamsForInput(velocityParams);
    // These additional parameters are added in case this an edit of an existing
    // condition, and so we need to know what was selected

    velocityParams.put("selectedGroups",
        getSelectedValues(descriptor, "selectedGroups"));
    velocityParams.put("operator",
        toolsHelper.getWorkflowSingleValue(descriptor, "operator"));

  }

  @Override
  protected void getVelocityParamsForView(Map<String, Object> velocityParams,
      AbstractDescriptor descriptor) {
    // The view page needs only the saved selection and operator, not the full group list.
    velocityParams.put("selectedGroups",
        getSelectedValues(descriptor, "selectedGroups"));
    velocityParams.put("operator",
        toolsHelper.getWorkflowSingleValue(descriptor, "operator"));
    velocityParams.put("license", toolsHelper.isLicenseIsValid());
    velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
  }

  /**
   * The two values are stored exactly as the helper extracts them. The group string must therefore
   * stay comma-separated, because getSelectedValues splits it on commas.
   */
  public Map<String, String> getDescriptorParams(Map<String, Object> params) {
    String selectedGroups = toolsHelper.extractWorkflowParams(params,
        "selectedGroups");
    String operator = toolsHelper.extractWorkflowParams(params, "operator");
    // Create a map and add our parameters for storing
    Map<String, String> mapParams = new HashMap<>();
    mapParams.put("selectedGroups", selectedGroups);
    mapParams.put("operator", operator);
    return mapParams;
  }

  /**
   * Any descriptor other than a ConditionDescriptor is rejected with IllegalArgumentException
   * before the arguments are read. The saved argument is expected to be present. StringTokenizer
   * skips empty tokens, so "devs,,ops" yields devs and ops. Names with no matching group are
   * dropped: "devs,gone" with only devs existing gives a one-element list.
   */
  private Collection getSelectedValues(AbstractDescriptor descriptor,
      String paramName) {
    Collection<Group> selectedValues = new ArrayList<>();
    if (!(descriptor instanceof ConditionDescriptor)) {
      throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
    }

    ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
    String values = (String) conditionDescriptor.getArgs().get(paramName);

    StringTokenizer st = new StringTokenizer(values, ",");
    while (st.hasMoreTokens()) {
      String groupName = st.nextToken();
      Group group = groupPickerSearchService.getGroupByName(groupName);
      if (group != null) {
        selectedValues.add(group);
      }
    }
    return selectedValues;
  }
}
