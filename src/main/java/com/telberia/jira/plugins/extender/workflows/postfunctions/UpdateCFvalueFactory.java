/*
 * Workflow plugin factory for the custom-field update post-function: it fills the Velocity
 * parameters for the input, edit and view screens and turns submitted form values into descriptor
 * arguments. The input screen lists custom fields of the supported types, plus every field from
 * FieldService for use in math expressions. The edit screen adds the stored slots to that. The
 * view screen lists only the fields that stored slots refer to. getDescriptorParams writes ten
 * numbered slots, and getSelectedMapParams reads them back from the FunctionDescriptor into
 * UpdateCFvalueModel objects, stopping at the first empty slot.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mariuszgromada.math.mxparser.Expression;

public class UpdateCFvalueFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

    private static final Logger log = Logger.getLogger(UpdateCFvalueFactory.class);

    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    private final CustomFieldManager customFieldManager;

    public UpdateCFvalueFactory(
            final FieldService fieldService,
            final ToolsHelper toolsHelper,
            @JiraImport final CustomFieldManager customFieldManager
    ) {
        this.toolsHelper = toolsHelper;
        this.customFieldManager = customFieldManager;
        this.fieldService = fieldService;
    }

    @Override
    protected void getVelocityParamsForInput(final Map<String, Object> velocityParams) {
        // mathCfs comes from FieldService unfiltered, while cfs is filtered below by custom field
        // type.
        Collection<Field> mathCfs = fieldService.getAllFields();
        Collection<CustomField> cfs = new ArrayList<>();

        for (final CustomField customField : customFieldManager.getCustomFieldObjects()) {
            if (log.isDebugEnabled()) log.debug("customField " + customField.getCustomFieldType().getClass() + " - " + customField.getFieldName());

            final CustomFieldType customFieldType = customField.getCustomFieldType();

            // Only fields whose type is one of these classes are offered; instanceof also matches
            // subclasses, so types derived from them are included too.
            if (customFieldType instanceof ReadOnlyCFType
                    || customFieldType instanceof RenderableTextCFType
                    || customFieldType instanceof TextAreaCFType
                    || customFieldType instanceof URLCFType
                    || customFieldType instanceof NumberCFType
                    || customFieldType instanceof DateCFType
                    || customFieldType instanceof DateTimeCFType
                    || customFieldType instanceof MultiSelectCFType
                    || customFieldType instanceof LabelsCFType
                    || customFieldType instanceof CascadingSelectCFType
                    || customFieldType instanceof SelectCFType
                    || customFieldType instanceof UserCFType
                    || customFieldType instanceof MultiUserCFType
                    || customFieldType instanceof MultiGroupCFType
                    || customFieldType instanceof ProjectCFType
                    || customFieldType instanceof VersionCFType
            ) {
                if (log.isDebugEnabled()) log.debug("add customField " + customField.getCustomFieldType().getClass() + " - " + customField.getFieldName());
                cfs.add(customField);
            }
        }

        // The license and pluginRemoved flags go to every screen. The string "true" under input is
        // also inherited by the edit screen, because it calls this method.
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
        velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
        velocityParams.put("mathCfs", Collections.unmodifiableCollection(mathCfs));
        velocityParams.put("input", "true");
    }

    @Override
    protected void getVelocityParamsForEdit(final Map<String, Object> velocityParams, final AbstractDescriptor descriptor) {
        // Edit reuses the whole input parameter set and adds the stored slots on top.
        getVelocityParamsForInput(velocityParams);
        velocityParams.put("selectedValues", getSelectedMapParams(descriptor));
    }

    @Override
    protected void getVelocityParamsForView(final Map<String, Object> velocityParams, final AbstractDescriptor descriptor) {
        // getSelectedMapParams returns Object, so its result is cast here; it always builds an
        // ArrayList of UpdateCFvalueModel.
        final Collection<UpdateCFvalueModel> selectedValues = (Collection) getSelectedMapParams(descriptor);
        final Collection<CustomField> cfs = new ArrayList<>();

        for (UpdateCFvalueModel updateCFvalueModel: selectedValues) {
            final CustomField customField = customFieldManager.getCustomFieldObject("customfield_" + updateCFvalueModel.getId());
            // Several slots may target the same field, so each resolved field is listed once. Ids
            // whose field no longer resolves are dropped from cfs but still appear in
            // selectedValues.
            if (customField != null && !cfs.contains(customField)) {
                cfs.add(customField);
            }
        }

        velocityParams.put("cfs", Collections.unmodifiableCollection(cfs));
        velocityParams.put("license", toolsHelper.isLicenseIsValid());
        velocityParams.put("pluginRemoved", toolsHelper.isPluginRemoved());
        // The slots are read a second time rather than reusing the collection above, so the
        // template gets its own list.
        velocityParams.put("selectedValues", getSelectedMapParams(descriptor));
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        Map<String, String> mapParams = new HashMap<>();
        // All ten slots are written on every save, so every slot key is present in the result. A
        // slot keeps its value and math flag only when selectedCF is non-empty: a value typed into
        // slot 3 without a chosen field is stored as null.
        for (int i = 1; i <= 10; i++) {
            String selectedCF = toolsHelper.extractWorkflowParams(params, "selectedCF" + i);
            String selectedValue = toolsHelper.extractWorkflowParams(params, "selectedValue" + i);
            String mathExpression = toolsHelper.extractWorkflowParams(params, "mathExpression" + i);
            if (selectedCF != null && !selectedCF.equals("")) {
                mapParams.put("selectedCF" + i, selectedCF);
                mapParams.put("selectedValue" + i, selectedValue);
                mapParams.put("mathExpression" + i, mathExpression);
            } else {
                mapParams.put("selectedCF" + i, null);
                mapParams.put("selectedValue" + i, null);
                mapParams.put("mathExpression" + i, null);
            }
        }
        return mapParams;
    }

    private String getSelectedValues(final AbstractDescriptor descriptor, final String paramName) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            // Only function descriptors carry the args map read here, so any other descriptor type
            // is rejected.
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        String values = (String) functionDescriptor.getArgs().get(paramName);
        return values;
    }

    private Object getSelectedMapParams(final AbstractDescriptor descriptor) {
        Collection<UpdateCFvalueModel> mapParams = new ArrayList<UpdateCFvalueModel>();

        for (int i = 1; i <= 10; i++) {
            String selectedCF = getSelectedValues(descriptor, "selectedCF" + i);
            String selectedValue = getSelectedValues(descriptor, "selectedValue" + i);
            String mathExpression = getSelectedValues(descriptor, "mathExpression" + i);
            // Reading stops at the first slot without a field, so a gap at slot 3 hides slots 4 to
            // 10 from the screens even though they are stored.
            if (selectedCF == null || selectedCF.equals("")) break;
            UpdateCFvalueModel updateCFvalueModel = new UpdateCFvalueModel(selectedCF, selectedValue, mathExpression);
            // Math details are computed only when the stored flag equals "yes"; other slots keep
            // mathExpressionWithName null and mathSyntax false.
            if (mathExpression != null && mathExpression.equals("yes")) {
                String endMathExpression = fieldService.getMathExpressionForView(selectedValue);
                String mathExpressionWithName = fieldService.getMathExpressionForViewWithFieldsName(selectedValue);
                // The view form of the expression is parsed with mXparser. mathSyntax combines its
                // lexical syntax check with the calculated value, and the readable form that uses
                // field names is stored for display.
                Expression expression = new Expression(endMathExpression);
                boolean mathSyntax = expression.checkLexSyntax() && !Double.isNaN(expression.calculate());
                updateCFvalueModel.setMathExpressionWithName(mathExpressionWithName);
                updateCFvalueModel.setMathSyntax(mathSyntax);
            }
            mapParams.add(updateCFvalueModel);
        }
        return mapParams;
    }

}
