/*
 * Evaluates a saved condition template as a workflow condition. It reads the template id from the
 * condition's arguments, loads that template's tree of conditions and evaluates the tree against
 * the current transition. Each leaf is run by resolving its stored class name to an enabled
 * condition module and asking the workflow type resolver for an instance, so a template can
 * combine conditions from any enabled plugin. Nested groups are evaluated recursively with their
 * own AND or OR type. An invalid license or a missing id blocks the transition, while a disabled
 * template lets it through.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.workflow.WorkflowConditionModuleDescriptor;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.TypeResolver;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class TemplateFunction extends AbstractJiraCondition {

    private final static Logger log = Logger.getLogger(TemplateFunction.class);
    private final ToolsHelper toolsHelper;
    private final WorkflowFunctionHelper workflowFunctionHelper;

    /**
     * Template category used for both the disabled check and the template lookup, so both read the
     * same set of saved templates.
     */
    private static final String FUNCTION = "condition";


    public TemplateFunction(ToolsHelper toolsHelper, WorkflowFunctionHelper workflowFunctionHelper) {
        this.toolsHelper = toolsHelper;
        this.workflowFunctionHelper = workflowFunctionHelper;
    }

    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // Without a valid license the condition always fails, which blocks the guarded transition.
        if (!toolsHelper.isLicenseIsValid())
            return false;

        String templateId = (String)args.get("templateId");
        if(log.isDebugEnabled())
            log.debug("templateId: " + templateId);
        if (templateId == null || templateId.equals(""))
            return false;

        // A disabled template is treated as having no conditions, so the transition passes without
        // anything being evaluated.
        final Template template = toolsHelper.getSavedTemplates().getTemplate(FUNCTION, Long.parseLong(templateId));
        if(template != null && template.isDisabled()) {
            log.debug("disabled: " + templateId);
            return true;
        }

        ConditionsDescriptor conditionsDescriptor = workflowFunctionHelper.getSavedTemplateConditionsFunction(templateId, FUNCTION);
        return conditionsIterator(conditionsDescriptor.getConditions(), this, transientVars, ps, conditionsDescriptor.getType());
    }

    private boolean conditionsIterator(List<Object> conditions, TemplateFunction tf, Map transientVars, PropertySet ps, String type) {
        // Starts false, so an empty group fails in either mode, and an or group with no passing
        // member also ends false.
        boolean passCondition = false;
        // Normalises the group type: null or empty means and, and any other value except and (in
        // any case) means or. For example "OR" and "any" both become or, while "AND" stays and.
        type = type != null && !type.equalsIgnoreCase("") && !type.equalsIgnoreCase("and") ? "or" : "and";
        try {
            for (Object objectDescriptor : conditions) {
                if (objectDescriptor instanceof ConditionDescriptor) {
                    ConditionDescriptor conditionDescriptor = (ConditionDescriptor) objectDescriptor;
                    boolean conditionPasses = tf.checkCondition(conditionDescriptor, transientVars, ps);

                    // An or group stops at the first passing member. An and group keeps going
                    // while members pass and stops at the first failure, so it yields true only
                    // when at least one member existed and every member passed. Example: and over
                    // [true, false, true] becomes true, then false, and breaks.
                    if(type.equals("or") && conditionPasses) {
                        passCondition = true;
                        break;
                    }
                    else if(type.equals("and") && conditionPasses)
                        passCondition = true;
                    else if(type.equals("and") && !conditionPasses) {
                        passCondition = false;
                        break;
                    }
                } else {
                    // Anything that is not a single condition is taken to be a nested group and is
                    // evaluated by a recursive call using that group's own type.
                    ConditionsDescriptor conditionsDescriptor = (ConditionsDescriptor) objectDescriptor;
                    String groupsType = conditionsDescriptor.getType();
                    boolean conditionPasses =  conditionsIterator(conditionsDescriptor.getConditions(), tf, transientVars, ps, groupsType);

                    if(type.equals("or") && conditionPasses) {
                        passCondition = true;
                        break;
                    }
                    else if(type.equals("and") && conditionPasses)
                        passCondition = true;
                    else if(type.equals("and") && !conditionPasses) {
                        passCondition = false;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            if(log.isDebugEnabled())
                log.debug(ExceptionUtils.getStackTrace(ex));
            ex.printStackTrace();
        }
        return passCondition;
    }

    private boolean checkCondition(ConditionDescriptor conditionDescriptor, Map transientVars, PropertySet ps) {

        if(log.isDebugEnabled()) {
            log.debug("conditionDescriptor " + conditionDescriptor.getArgs());
            log.debug("conditionDescriptor " + conditionDescriptor.toString());
            log.debug("conditionDescriptor " + transientVars);
            log.debug("conditionDescriptor " + ps);
        }

        // The class.name argument stored with each leaf selects the implementation, and the same
        // argument map is used both to build the condition and to evaluate it. Any failure while
        // resolving or running the condition counts as not passing.
        try {
            Condition condition = getFunction(
                    conditionDescriptor.getArgs().get("class.name").toString(),
                    conditionDescriptor.getArgs());
            return condition.passesCondition(transientVars, conditionDescriptor.getArgs(), ps);
        } catch (Exception ex) {
            if(log.isDebugEnabled())
                log.debug(ExceptionUtils.getStackTrace(ex));
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Maps an implementation class name to its plugin module, then lets the workflow type resolver
     * create the condition from that module's complete key.
     */
    private Condition getFunction(String key, Map parameters) throws WorkflowException {
        WorkflowConditionModuleDescriptor moduleDescriptor = getDescriptor(key);
        Condition condition = TypeResolver.getResolver().getCondition(moduleDescriptor.getCompleteKey(), parameters);
        return condition;
    }

    /**
     * Scans only enabled condition modules and returns the first whose implementation class name
     * equals the given name. Returns null when none matches, for instance when the owning plugin
     * is disabled.
     */
    private  WorkflowConditionModuleDescriptor getDescriptor(String modifiedCompleteKey) {
        List<WorkflowConditionModuleDescriptor> workflowConditionModuleDescriptors = ComponentAccessor.getPluginAccessor().getEnabledModuleDescriptorsByClass(WorkflowConditionModuleDescriptor.class);
        for (WorkflowConditionModuleDescriptor workflowConditionModuleDescriptor : workflowConditionModuleDescriptors) {
            if(modifiedCompleteKey.equals(workflowConditionModuleDescriptor.getImplementationClass().getName()))
                return workflowConditionModuleDescriptor;
        }
        return null;
    }

}
