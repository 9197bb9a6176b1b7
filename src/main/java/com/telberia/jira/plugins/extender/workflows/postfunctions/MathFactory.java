/*
 * Supplies the Velocity parameters for the create, edit and view screens of the math
 * post-function, and turns the submitted form into the stored descriptor arguments.
 * getDescriptorParams saves selectedCFs, mathExpression and checkValue as plain strings. The edit
 * path reads them back and adds a readable form of the expression, plus a syntax check and a trial
 * calculation from mxparser. The view path builds on the edit path.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mariuszgromada.math.mxparser.Expression;

public class MathFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {
    private static final Logger log = Logger.getLogger(MathFactory.class);
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;

    public MathFactory(FieldService fieldService, ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
    }


    /**
     * Offers every field FieldService returns as a possible target, wrapped read-only, together
     * with the license and plugin-removed flags the templates use.
     */
    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        Collection<Field> cfs = fieldService.getAllFields();

        velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));

        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);

        String mathExpression = toolsHelper.getWorkflowSingleValue(descriptor, "mathExpression");
        String selectedCFs = toolsHelper.getWorkflowSingleValue(descriptor, "selectedCFs");
        String checkValue = toolsHelper.getWorkflowSingleValue(descriptor, "checkValue");

        velocityParams.put("mathExpression", mathExpression);
        velocityParams.put("selectedCFs", selectedCFs);
        velocityParams.put("checkValue", checkValue);

        // The stored expression is converted twice: once into a form mxparser can evaluate and
        // once with field names shown in place of ids for the user. The preview result in
        // mathCalculate comes from the first form alone, with no issue values involved.
        String endMathExpression = fieldService.getMathExpressionForView(mathExpression);
        String mathExpressionWithName = fieldService.getMathExpressionForViewWithFieldsName(mathExpression);
        Expression expression = new Expression(endMathExpression);

        velocityParams.put("mathExpressionWithName", mathExpressionWithName);
        velocityParams.put("mathSyntax", expression.checkSyntax());
        velocityParams.put("mathCalculate", expression.calculate());
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        // The edit parameters are reused for the view. Only selectedCFs is replaced below, turning
        // the stored id into the field's display name, or into a quoted notice when the id no
        // longer resolves to a field.
        getVelocityParamsForEdit(velocityParams, descriptor);

        // get object by key
        Field field = fieldService.getFieldById(toolsHelper.getWorkflowSingleValue(descriptor, "selectedCFs"));
        if (field == null) {
            velocityParams.put("selectedCFs", "'Selected field does not exist'");
        } else {
            velocityParams.put("selectedCFs", field.getName());
        }
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        String selectedCFs = toolsHelper.extractWorkflowParams(params, "selectedCFs");
        String mathExpression = toolsHelper.extractWorkflowParams(params,"mathExpression");
        String checkValue = toolsHelper.extractWorkflowParams(params,"checkValue");

        Map<String, String> mapParams = new HashMap<>();

        mapParams.put("selectedCFs", selectedCFs);
        mapParams.put("mathExpression", mathExpression);
        mapParams.put("checkValue", checkValue);
        return mapParams;
    }
}
