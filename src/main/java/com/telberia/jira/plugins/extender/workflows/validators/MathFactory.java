/*
 * Builds the Velocity parameters for configuring the expression validator that Math runs, and maps
 * submitted form values to descriptor arguments. Input exposes every field from FieldService plus
 * the license and removal flags. Edit adds the stored expression and check value, a form showing
 * field names, and a syntax flag computed by evaluating a rendered form of the expression with
 * mXparser. View builds on edit and swaps in the translated message. getDescriptorParams writes
 * mathExpression, checkValue and validationMessage, the keys Math reads at run time.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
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

public class MathFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginValidatorFactory {
	private final static Logger log = Logger.getLogger(MathFactory.class);

	/**
	 * Injected helpers used for descriptor values and license state, and for listing fields and
	 * rendering expressions.
	 */
	private final ToolsHelper toolsHelper;
	private final FieldService fieldService;
	private final FieldManager fieldManager;

	/*
	 * Initializes OSGi interface implementations via constructor injection.
	 */
	public MathFactory(@JiraImport FieldManager fieldManager,final FieldService fieldService, final ToolsHelper toolsHelper) {
		this.toolsHelper = toolsHelper;
		this.fieldManager = fieldManager;
		this.fieldService = fieldService;
	}

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        Collection<Field> cfs = fieldService.getAllFields();
		velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
		velocityParams.put("license", toolsHelper.isLicenseIsValid());
		velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		// Edit starts from the input parameters so the field list and flags are present on both
		// screens.
		getVelocityParamsForInput(velocityParams);

		String mathExpression = toolsHelper.getWorkflowSingleValue(descriptor, "mathExpression");
		String checkValue = toolsHelper.getWorkflowSingleValue(descriptor, "checkValue");

		velocityParams.put("mathExpression", mathExpression);
		velocityParams.put("checkValue", checkValue);

        // The stored expression is rendered twice: once into the text handed to mXparser, and once
        // into a display form with field names for the user.
        String endMathExpression = fieldService.getMathExpressionForView(mathExpression);
        String mathExpressionWithName = fieldService.getMathExpressionForViewWithFieldsName(mathExpression);

		Expression expression = new Expression(endMathExpression);
        velocityParams.put("mathExpressionWithName", mathExpressionWithName);
		// mathSyntax is true only when the lexer accepts the text and its value lies between 0 and
		// 1 inclusive, so an expression evaluating to 2 gives false even with valid syntax. NaN
		// fails both bound comparisons and so is not excluded by the range test. calculate is
		// called here twice and once more below, and each call evaluates again.
		velocityParams.put("mathSyntax", expression.checkLexSyntax() && !(expression.calculate() > 1 || expression.calculate() < 0));
		velocityParams.put("mathCalculate", expression.calculate());
		velocityParams.put("validationMessage", toolsHelper.getWorkflowSingleValue(descriptor, "validationMessage"));
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		// Input runs twice, directly and again inside edit; the later writes replace the same
		// keys.
		getVelocityParamsForEdit(velocityParams, descriptor);
        // Replaces the raw message that edit stored with its translated text for display.
        velocityParams.put("validationMessage", fieldService.getTranslatedErrorMessage(toolsHelper.getWorkflowSingleValue(descriptor, "validationMessage")));
	}

	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {

		// The three keys must match those Math.validate reads from its args map.
		String mathExpression = toolsHelper.extractWorkflowParams(params,"mathExpression");
		String checkValue = toolsHelper.extractWorkflowParams(params,"checkValue");
		String validationMessage = toolsHelper.extractWorkflowParams(params,"validationMessage");

		Map<String, String> mapParams = new HashMap<String,String>();

		mapParams.put("mathExpression", mathExpression);
		mapParams.put("checkValue", checkValue);
		mapParams.put("validationMessage",validationMessage);

		return mapParams;
	}
}
