/*
 * Runs a saved validator template as a single validator. It reads the template id from its
 * arguments, loads the validator descriptors stored for that template, and runs each one in order
 * against the same transition variables. Before any of them run, a depth-first walk over nested
 * template validators rejects templates that reach themselves again. Each nested validator is
 * found among the enabled validator modules by implementation class name and built through the
 * workflow type resolver.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.workflow.WorkflowValidatorModuleDescriptor;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.TypeResolver;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TemplateFunction implements Validator {
    private static final Logger log = Logger.getLogger(TemplateFunction.class);
    private static final String FUNCTION = "validator";
    private final ToolsHelper toolsHelper;
    private final WorkflowFunctionHelper workflowFunctionHelper;
    /**
     * Holds the InvalidInputException caught by the latest failing checkValidator call. validate
     * reads it to choose between rethrowing the collected errors and reporting a broken template.
     */
    private InvalidInputException errorsMap;

    public TemplateFunction(ToolsHelper toolsHelper, WorkflowFunctionHelper workflowFunctionHelper) {
        this.toolsHelper = toolsHelper;
        this.workflowFunctionHelper = workflowFunctionHelper;
    }

    @Override
    public void validate(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException {
        String templateId = (String) args.get("templateId");
        if (log.isDebugEnabled()) {
            log.debug("templateId: " + templateId);
        }
        if (templateId == null || templateId.equals("")) {
            return;
        }

        // The id must be numeric, since Long.parseLong throws otherwise. A disabled template is
        // skipped, while a template that is not found still falls through to its stored validator
        // list.
        final Template template = toolsHelper.getSavedTemplates().getTemplate(FUNCTION, Long.parseLong(templateId));
        if (template != null && template.isDisabled()) {
            log.debug("disabled: " + templateId);
            return;
        }

        List<Object> validators = getTemplates(templateId);
        if (validators == null || validators.isEmpty()) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("validators: " + validators);
        }

        // The starting id seeds the path, so a nested reference straight back to it, such as
        // template 5 holding a template validator for 5, counts as a loop at once.
        List<String> templateList = new ArrayList<>();
        templateList.add(templateId);
        if (detectLoopInTemplate(validators, templateList)) {
            throw new WorkflowException("Validator Template - Loop suspicion.");
        }

        for (final Object validator : validators) {
            final ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) validator;
            if (log.isDebugEnabled()) {
                log.debug("object: " + validatorDescriptor.getArgs());
                log.debug("object: " + validatorDescriptor.getName());
            }

            boolean isValid = checkValidator(validatorDescriptor, transientVars, ps);

            // Without a valid licence each validator still runs but its outcome is ignored. With
            // one, the first failure ends the loop. Collected field errors are rethrown as they
            // are, and a failure with no errors, such as a validator class that is not found, is
            // reported as a broken template.
            if (toolsHelper.isLicenseIsValid()) {
                if (!isValid && toolsHelper.validationHasAnyError(errorsMap)) {
                    throw new InvalidInputException(errorsMap);
                } else if (!isValid && !toolsHelper.validationHasAnyError(errorsMap)) {
                    throw new InvalidInputException("Template with id '" + templateId + "' is broken");
                }
            }
        }
    }

    private List<Object> getTemplates(String templateId) throws WorkflowException {
        return workflowFunctionHelper.getSavedTemplateFunction(templateId, FUNCTION);
    }

    /**
     * Depth-first search in which templateList is the current chain of ids. Only descriptors of
     * this template validator class are followed, and each id is removed again on the way back, so
     * one template used in two sibling branches is not a loop. Example: 5 holds 7 and 7 holds 5,
     * so the path [5, 7] meets 5 again and the method returns true.
     */
    private boolean detectLoopInTemplate(List<Object> validators, List<String> templateList) throws WorkflowException {
        for (final Object validator : validators) {
            try {
                final ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) validator;
                if (!validatorDescriptor.getArgs().get("class.name").equals(
                        "com.telberia.jira.plugins.extender.workflows.validators.TemplateFunction")){
                    continue;
                }

                String templateId = validatorDescriptor.getArgs().get("templateId").toString();
                if (templateList.contains(templateId)) {
                    return true;
                } else {
                    templateList.add(templateId);
                }

                if (detectLoopInTemplate(getTemplates(templateId), templateList)){
                    return true;
                }
                templateList.remove(templateId);
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Exception: " + e.getMessage());
                }
                throw new WorkflowException("Exception: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns false both when no enabled module implements the named class and when the validator
     * rejects the input. Only the second case stores errors in errorsMap.
     */
    private boolean checkValidator(ValidatorDescriptor validatorDescriptor, final Map transientVars, final PropertySet ps) throws WorkflowException {
        Validator function = null;

        try {
            function = getFunction(validatorDescriptor.getArgs().get("class.name").toString(), validatorDescriptor.getArgs());
        } catch (final WorkflowException e) {
            if (log.isDebugEnabled()) {
                log.debug("function does not exist: " + validatorDescriptor.getArgs().get("class.name").toString());
            }
            return false;
        }

        try {
            if (log.isDebugEnabled()) {
                log.debug("try validate " + transientVars);
                log.debug("try validate " + validatorDescriptor.getArgs());
                log.debug("try validate " + ps);
            }
            function.validate(transientVars, validatorDescriptor.getArgs(), ps);
            return true;
        } catch (final InvalidInputException e) {
            errorsMap = e;
            if (log.isDebugEnabled()) {
                log.debug("validate errors " + e.toString());
            }
            return false;
        }
    }

    private Validator getFunction(String className, final Map parameters) throws WorkflowException {
        WorkflowValidatorModuleDescriptor moduleDescriptor = getDescriptor(className);
        if (moduleDescriptor == null) {
            throw new WorkflowException("Validator not found: " + className);
        }
        parameters.put("class.name", moduleDescriptor.getImplementationClass().getName());
        return TypeResolver.getResolver().getValidator(moduleDescriptor.getCompleteKey(), parameters);
    }

    /**
     * Linear search over the enabled validator modules. The first module whose implementation
     * class name equals the given name is returned, and null means none is enabled.
     */
    private WorkflowValidatorModuleDescriptor getDescriptor(String className) {
        List<WorkflowValidatorModuleDescriptor> workflowValidatorModuleDescriptors = ComponentAccessor
                .getPluginAccessor().getEnabledModuleDescriptorsByClass(WorkflowValidatorModuleDescriptor.class);
        for (WorkflowValidatorModuleDescriptor workflowValidatorModuleDescriptor : workflowValidatorModuleDescriptors) {
            if (className.equals(workflowValidatorModuleDescriptor.getImplementationClass().getName())) {
                return workflowValidatorModuleDescriptor;
            }
        }
        return null;
    }
}
