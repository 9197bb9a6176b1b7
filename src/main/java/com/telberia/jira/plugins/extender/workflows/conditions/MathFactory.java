/*
 * Prepares the Velocity parameters for configuring the expression condition and stores the
 * submitted expression and check value as workflow arguments for Math. The input screen lists
 * every field offered by FieldService, which the expression can refer to. Edit and view also turn
 * the stored expression into a view form and a form with field names, then parse the view form
 * with mXparser to report a syntax flag and a computed value.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mariuszgromada.math.mxparser.Expression;

@SuppressWarnings("deprecation")
public class MathFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginConditionFactory {
	private static final Logger log = Logger.getLogger(MathFactory.class);

	private final FieldManager fieldManager;
	private final ToolsHelper toolsHelper;
	private final FieldService fieldService;

	public MathFactory(@JiraImport FieldManager fieldManager, FieldService fieldService, ToolsHelper toolsHelper) {
		this.toolsHelper = toolsHelper;
		this.fieldManager = fieldManager;
		this.fieldService = fieldService;
	}

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		Collection<Field> cfs = fieldService.getAllFields();
		velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
		velocityParams.put("license", this.toolsHelper.isLicenseIsValid());
		velocityParams.put("pluginRemoved", this.toolsHelper.isPluginRemoved());
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);

		String mathExpression = this.toolsHelper.getWorkflowSingleValue(descriptor, "mathExpression");
		String checkValue = this.toolsHelper.getWorkflowSingleValue(descriptor, "checkValue");

		velocityParams.put("mathExpression", mathExpression);
		velocityParams.put("checkValue", checkValue);

		// Two renderings of the same stored expression: the first is parsed below, and the second,
		// carrying field names, is only shown to the user.
		String endMathExpression = this.fieldService.getMathExpressionForView(mathExpression);
		String mathExpressionWithName = this.fieldService.getMathExpressionForViewWithFieldsName(mathExpression);

		// The preview is computed from the view text alone, without an issue or the transient
		// variables that Math passes to the field service at run time.
		Expression expression = new Expression(endMathExpression);
		velocityParams.put("mathExpressionWithName", mathExpressionWithName);
		velocityParams.put("mathSyntax",
				expression.checkLexSyntax() && !(expression.calculate() > 1 || expression.calculate() < 0));
		velocityParams.put("mathCalculate", expression.calculate());
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForEdit(velocityParams, descriptor);
	}

	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		String mathExpression = this.toolsHelper.extractWorkflowParams(params, "mathExpression");
		String checkValue = this.toolsHelper.extractWorkflowParams(params, "checkValue");

		Map<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("mathExpression", mathExpression);
		mapParams.put("checkValue", checkValue);

		return mapParams;
	}
}
