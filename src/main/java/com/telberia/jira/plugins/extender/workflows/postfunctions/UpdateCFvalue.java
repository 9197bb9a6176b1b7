/*
 * Workflow post-function that writes values into numbered custom-field slots of the transitioning
 * issue. execute runs doPostFunction only when ToolsHelper's license check passes. doPostFunction
 * reads the selectedCF, selectedValue and mathExpression arguments for each slot, resolves the
 * field through CustomFieldManager, and passes the write to FieldService either as a computed
 * double or as the raw string.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import org.apache.log4j.Logger;

public class UpdateCFvalue extends AbstractJiraFunctionProvider {

    private static final Logger log = Logger.getLogger(UpdateCFvalue.class);

    private final ToolsHelper toolsHelper;
    private final CustomFieldManager customFieldManager;
    private final FieldService fieldService;

    public UpdateCFvalue(
            final FieldService fieldService,
            final ToolsHelper toolsHelper,
            @JiraImport final CustomFieldManager customFieldManager
    ) {
        this.toolsHelper = toolsHelper;
        this.customFieldManager = customFieldManager;
        this.fieldService = fieldService;
    }

    public void execute(
            final Map transientVars,
            final Map args,
            final PropertySet ps
    ) {
        // If the license check fails the method returns quietly, so no field changes and no error
        // reaches the workflow.
        if (toolsHelper.isLicenseIsValid())
            this.doPostFunction(transientVars, args, ps);
    }

    public void doPostFunction(
            final Map transientVars,
            final Map args,
            final PropertySet ps
    ) {
        MutableIssue issue = getIssue(transientVars);

        // Slots are read from 1 upward, and the loop ends at the first slot whose selectedCF is
        // missing or empty, so slots must be contiguous: if slots 1 and 2 are set and slot 3 is
        // empty, slot 4 is never read.
        for (int i = 1; i <= 100; i++) {
            String selectedCF = (String) args.get("selectedCF" + i);
            String selectedValue = (String) args.get("selectedValue" + i);
            // a missing argument becomes "null", which is treated as no math expression
            String mathExpression = String.valueOf(args.get("mathExpression" + i));

            if (selectedCF != null && !selectedCF.equals("")) {
                // Ids are stored without the prefix, so slot value 10100 resolves to
                // customfield_10100; an unknown id gives null, and that slot is skipped while
                // later slots still run.
                CustomField customField = customFieldManager.getCustomFieldObject("customfield_" + selectedCF);

                if (customField != null) {
                    if (mathExpression != null && !mathExpression.equals("null") && !mathExpression.equals("")) {
                        if(log.isDebugEnabled()) log.debug(issue.getKey() + " MATH UPDATE selectedCF:" + selectedCF + ", selectedValue:" + selectedValue + ", mathExpression:" + mathExpression);

                        // In math mode selectedValue itself is passed as the expression to
                        // evaluate; the mathExpression argument only chooses this branch.
                        double result = fieldService.getMathResult(selectedValue, "yes", issue, transientVars);

                        if (customField.getCustomFieldType() instanceof NumberCFType) {
                            if(log.isDebugEnabled()) log.debug(issue.getKey() + " MATH UPDATE NumberCFType result:" + result);
                            fieldService.updateCustomField(issue, customField, result);
                        } else {
                            if(log.isDebugEnabled()) log.debug(issue.getKey() + " MATH UPDATE " + customField.getCustomFieldType().toString() + " result:" + result);

                            // For non-number fields any exception from the update is caught and
                            // logged only at debug level, so one failing slot does not stop the
                            // remaining ones; the number branch above has no such guard.
                            try {
                                fieldService.updateCustomField(issue, customField, result);

                                if(log.isDebugEnabled()) log.debug(issue.getKey() + " MATH UPDATE " + customField.getCustomFieldType().toString() + " done");
                            } catch (Exception e) {
                                if (log.isDebugEnabled()) log.debug(issue.getKey() + " MATH UPDATE " + customField.getCustomFieldType().toString() + " error");
                            }
                        }
                    } else {
                        if(log.isDebugEnabled()) log.debug(issue.getKey() + " STANDARD UPDATE selectedCF:" + selectedCF + ", selectedValue:" + selectedValue + ", mathExpression:" + mathExpression);
                        // Without a math expression the configured string is passed unchanged.
                        fieldService.updateCustomField(issue, customField, selectedValue);
                    }
                }
            } else {
                break;
            }
        }
    }
}
