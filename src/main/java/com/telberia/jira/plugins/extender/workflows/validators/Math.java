/*
 * Workflow validator that evaluates a stored arithmetic expression against the issue and blocks
 * the transition unless the result equals exactly 1. FieldService computes the result and records
 * the error. Errors accumulate in an InvalidInputException kept in a field, created once in the
 * constructor and not recreated per call. The exception is thrown only when the license check
 * passes and that holder has an error.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.issue.MutableIssue;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation {@link Validator} for the workflow validator function
 * "Math"
 */
public class Math implements Validator{

    private final static Logger log = Logger.getLogger(Math.class);

    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    /**
     * Error holder shared by every validate call on this instance; addErrorToField returns the
     * holder to keep using.
     */
    private InvalidInputException errorsMap;

    private final String DEFAULT_ERROR_MESSAGE ="Mathematical expression does not meet the defined criteria";

    /*
     * Initializes OSGi interface implementations via constructor injection.
     */
    public Math(ToolsHelper toolsHelper, FieldService fieldService){
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
        errorsMap = new InvalidInputException();
    }

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps)
            throws InvalidInputException {

        final MutableIssue issue = (MutableIssue) transientVars.get("issue");

        final String mathExpression = (String) args.get("mathExpression");
        final String checkValue =  (String) args.get("checkValue");
        final String validationMessage = (String) args.get("validationMessage");


        if (log.isDebugEnabled()) {
            log.debug(issue.getKey() + " validate mathExpression:"
                    + mathExpression + ", checkValue:" + checkValue);
            log.debug(issue.getKey() + " passesCondition args:" + args);
            log.debug(issue.getKey() + " passesCondition transientVars:" + transientVars);
            log.debug(issue.getKey() + " passesCondition ps:" + ps);
        }

        // An absent or empty expression skips evaluation, so this call adds no error of its own.
        if (mathExpression != null && !mathExpression.equals(""))
        {
            double result = fieldService.getMathResult(mathExpression, checkValue, issue, transientVars);
            // Only a result of exactly 1.0 passes, since Double.compare gives 0 only then: 0.999
            // and 2 both fail, and NaN fails because compare places it above every number.
            double passesDouble = 1;

            if (log.isDebugEnabled()) {
                log.debug(issue.getKey() + " validate compareResult:" + Double.compare(result,passesDouble));
            }

            if(Double.compare(result,passesDouble)!=0){
                // Passes a null field and the literal no in the positions where RegexpChecker
                // passes its field and bindToFields setting.
                errorsMap=fieldService.addErrorToField(errorsMap, DEFAULT_ERROR_MESSAGE, null, validationMessage,"no", transientVars);
            }
        }

        // With an invalid license, errors are collected but not thrown, so the transition
        // proceeds.
        if (toolsHelper.isLicenseIsValid() && toolsHelper.validationHasAnyError(errorsMap)) {
            throw new InvalidInputException(errorsMap);
        }
    }

}
