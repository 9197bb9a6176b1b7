/*
 * Workflow post-function that runs a saved post-function template. The "templateId" argument names
 * a template, and each function descriptor stored in it is resolved to its plugin module and
 * executed with the same transient variables and property set. A template may itself contain this
 * function pointing at other templates. So before anything runs, the nested templates are walked,
 * and the whole run fails with a WorkflowException if a template id recurs inside itself. Disabled
 * or empty templates are skipped without error.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.workflow.WorkflowFunctionModuleDescriptor;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.TypeResolver;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class TemplateFunction extends AbstractJiraFunctionProvider {
	private static final Logger log = Logger.getLogger(TemplateFunction.class);
	/**
	 * Template category key, used both to look up the template and to fetch its stored functions.
	 */
	private final static String FUNCTION = "postFunction";

	private final ToolsHelper toolsHelper;
	private final WorkflowFunctionHelper workflowFunctionHelper;

	public TemplateFunction(final ToolsHelper toolsHelper,
                            final WorkflowFunctionHelper workflowFunctionHelper) {
		this.toolsHelper = toolsHelper;
		this.workflowFunctionHelper = workflowFunctionHelper;
	}

	@Override
	public void execute(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException {
		if (toolsHelper.isLicenseIsValid()) {
			doPostFunction(transientVars, args, ps);
		}
	}

	private void doPostFunction(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException {
		final String templateId = (String) args.get("templateId");
		if (log.isDebugEnabled()) {
			log.debug("templateId: " + templateId);
		}

		// A missing or empty id means nothing was configured, so the function returns quietly.
		if ((templateId == null) || templateId.equals("")) {
			return;
		}
		
		final Template template = this.toolsHelper.getSavedTemplates().getTemplate(FUNCTION, Long.parseLong(templateId));
		if ((template != null) && template.isDisabled()) {
			log.debug("disabled: " + templateId);
			return;
		}

		final List<Object> postFunctions = getTemplates(templateId);

		if ((postFunctions == null) || postFunctions.isEmpty()) {
			return;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("postFunctions: " + postFunctions);
		}
		
		final List<String> templateList = new ArrayList<>();
		// The starting template is listed first, so a nested reference back to it counts as a
		// loop.
		templateList.add(templateId);
		
		// Example: template 5 holds this function with templateId 7, and template 7 holds it with
		// templateId 5. The walk lists 5, adds 7, then meets 5 again, so the transition fails
		// before any function runs.
		if (detectLoopInTemplate(postFunctions, templateList)) {
			throw new WorkflowException("Post Function Template - Loop suspicion.");
		}
		
		for (final Object postFunction: postFunctions) {
			try {
				final FunctionDescriptor functionDescriptor = (FunctionDescriptor) postFunction;
				if (log.isDebugEnabled()) {
					log.debug("object: " + functionDescriptor.getArgs());
					log.debug("object: " + functionDescriptor.getName());
				}

				// The "class.name" argument picks the module whose implementation class has that
				// name. The descriptor's own arguments are used both to build the provider and in
				// its execute call.
				final FunctionProvider function = getFunction(functionDescriptor.getArgs().get("class.name").toString(), functionDescriptor.getArgs());

				function.execute(transientVars, functionDescriptor.getArgs(), ps);
			} catch (final Exception ex) {
				if (log.isDebugEnabled()) {
					log.debug(ExceptionUtils.getStackTrace(ex));
				}

				// Any failure, including a WorkflowException from a nested function, is rethrown
				// as a new WorkflowException carrying only the message. The stack trace appears
				// only in the debug log.
				throw new WorkflowException("Exception: " + ex.getMessage());
			}
		}
	}

	private List<Object> getTemplates(final String templateId) throws WorkflowException {
		return this.workflowFunctionHelper.getSavedTemplateFunction(templateId, FUNCTION);
	}
	
	private boolean detectLoopInTemplate(final List<Object> postFunctions,
			final List<String> templateList) throws WorkflowException
	{
		for (final Object postFunction: postFunctions) {
			try {
				final FunctionDescriptor functionDescriptor = (FunctionDescriptor) postFunction;
				
				// Only nested calls to this same class can form a loop, so every other function is
				// skipped.
				if (!functionDescriptor.getArgs().get("class.name").equals("com.telberia.jira.plugins.extender.workflows.postfunctions.TemplateFunction")) {
					continue;
				}
				
				final String templateId = functionDescriptor.getArgs().get("templateId").toString();
				// The list holds the ids on the current path, so an id counts only when it appears
				// again below itself, not when a later branch uses it too.
				if (templateList.contains(templateId)) {
					return true;
				}
				
				templateList.add(templateId);

				// The walk goes depth first into the nested template's functions, and a loop found
				// anywhere below ends the search at once.
				if (!detectLoopInTemplate(getTemplates(templateId), templateList)) {
					templateList.remove(templateId);
					continue;
				}
				
				return true;
			} catch (final Exception ex) {
				if (log.isDebugEnabled()) {
					log.debug(ExceptionUtils.getStackTrace(ex));
				}

				throw new WorkflowException("Exception: " + ex.getMessage());
			}
		}
		
		return false;
	}

	private FunctionProvider getFunction(final String key, final Map parameters) throws WorkflowException {
		final WorkflowFunctionModuleDescriptor moduleDescriptor = getDescriptor(key);

		// TypeResolver builds the provider from the module's complete key, passing the descriptor
		// arguments along.
		return TypeResolver.getResolver().getFunction(moduleDescriptor.getCompleteKey(), parameters);
	}

	/**
	 * Finds the enabled workflow function module whose implementation class has the given name.
	 *
	 * @param modifiedCompleteKey fully qualified implementation class name
	 * @return the matching module descriptor, or null if none is enabled
	 */
	private WorkflowFunctionModuleDescriptor getDescriptor(final String modifiedCompleteKey) {
		final List<WorkflowFunctionModuleDescriptor> workflowFunctionModuleDescriptors = ComponentAccessor.getPluginAccessor().getEnabledModuleDescriptorsByClass(WorkflowFunctionModuleDescriptor.class);

		for (final WorkflowFunctionModuleDescriptor workflowFunctionModuleDescriptor: workflowFunctionModuleDescriptors) {
			// When several enabled modules share an implementation class, the first match by class
			// name wins.
			if (modifiedCompleteKey.equals(workflowFunctionModuleDescriptor.getImplementationClass().getName())) {
				return workflowFunctionModuleDescriptor;
			}
		}

		return null;
	}


}
