/*
 * Supplies the configuration pages for the user-property condition evaluated by UserProperties.
 * Every page is offered the user picker fields together with the license flags. The edit and view
 * pages also get the four saved arguments: field name, field id, property and regexp.
 * getDescriptorParams translates the chosen field into both a display name and an id, with the
 * special value "currentUser" standing for the logged-in user. The condition reads that value back
 * to decide which user to examine.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class UserPropertiesFactory extends AbstractWorkflowPluginFactory
    implements WorkflowPluginConditionFactory {

  private static final Logger log = Logger
      .getLogger(UserPropertiesFactory.class);
  private final ToolsHelper toolsHelper;
  private final FieldService fieldService;

  public UserPropertiesFactory(FieldService fieldService,
      ToolsHelper toolsHelper) {
    this.fieldService = fieldService;
    this.toolsHelper = toolsHelper;
  }

  @Override
  protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
    // Only user picker fields are offered. This keeps the condition's cast of the field value to
    // ApplicationUser valid.
    Collection<Field> cfs = fieldService.getUserPickerFields();
    velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
    velocityParams.put("license", toolsHelper.isLicenseIsValid());
    velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
  }

  @Override
  protected void getVelocityParamsForEdit(Map<String, Object> velocityParams,
      AbstractDescriptor descriptor) {
    getVelocityParamsForInput(velocityParams);
    // The edit page reads back all four saved arguments after the input parameters are in place.
    velocityParams.put("selectedCF",
        toolsHelper.getWorkflowSingleValue(descriptor, "selectedCF"));
    velocityParams.put("selectedCFid",
        toolsHelper.getWorkflowSingleValue(descriptor, "selectedCFid"));
    velocityParams.put("property",
        toolsHelper.getWorkflowSingleValue(descriptor, "property"));
    velocityParams.put("regexp",
        toolsHelper.getWorkflowSingleValue(descriptor, "regexp"));

  }

  @Override
  protected void getVelocityParamsForView(Map<String, Object> velocityParams,
      AbstractDescriptor descriptor) {
    // The view page ends up with the same parameters as the edit page.
    getVelocityParamsForInput(velocityParams);
    getVelocityParamsForEdit(velocityParams, descriptor);
  }

  public Map<String, String> getDescriptorParams(Map<String, Object> params) {
    Map<String, String> mapParams = new HashMap<>();
    String selectedCF = toolsHelper.extractWorkflowParams(params, "selectedCF");

    // "currentUser" is stored as the id, with the label "Current user". For any other value the
    // field is looked up so that both its name and its id are saved. If the id matches no field,
    // neither key is stored.
    if (!selectedCF.equals("currentUser")) {
      Field field = fieldService.getFieldById(selectedCF);
      if (field != null) {
        mapParams.put("selectedCF", field.getName());
        mapParams.put("selectedCFid", field.getId());
      }
    } else {
      mapParams.put("selectedCF", "Current user");
      mapParams.put("selectedCFid", selectedCF);
    }
    // The regexp and property are stored as extracted, with no check here that the pattern
    // compiles.
    String regexp = toolsHelper.extractWorkflowParams(params, "regexp");
    String property = toolsHelper.extractWorkflowParams(params, "property");
    mapParams.put("regexp", regexp);
    mapParams.put("property", property);
    return mapParams;
  }

}
