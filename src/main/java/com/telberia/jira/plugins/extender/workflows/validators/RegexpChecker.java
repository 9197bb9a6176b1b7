/*
 * Workflow validator that tests one field's value, read as a string, against a configured regular
 * expression and blocks the transition on a mismatch. FieldService resolves the field id, supplies
 * the value and records the error along with the message and bindToFields settings. Errors
 * accumulate in an InvalidInputException kept in a field, created once in the constructor. The
 * exception is thrown only when the license is valid and that holder has an error.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation {@link Validator} for the workflow validator function
 * "Regular expression checker"
 */
public class RegexpChecker implements Validator{

    private final static Logger log = Logger.getLogger(RegexpChecker.class);

    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    /**
     * Error holder shared by every validate call on this instance; addErrorToField returns the
     * holder to keep using.
     */
    private InvalidInputException errorsMap;

    /**
     * Begins with a space and is passed to addErrorToField together with the field.
     */
    private final String DEFAULT_ERROR_MESSAGE =" does not match defined criteria.";

    /*
     * Initializes OSGi interface implementations via constructor injection.
     */
    public RegexpChecker(ToolsHelper toolsHelper, FieldService fieldService){
        this.toolsHelper = toolsHelper;
        errorsMap = new InvalidInputException();
        this.fieldService = fieldService;
    }

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps)
            throws InvalidInputException {

        final MutableIssue issue = (MutableIssue) transientVars.get("issue");


        final String fieldKey = (String) args.get("selectedCFid");
        final String validationMessage = (String) args.get("validationMessage");
        final String bindToFields = (String) args.get("bindToFields");
        final String regexp = (String) args.get("regexp");

        // If the id does not resolve to a field, no check runs and no error is added.
        Field field = fieldService.getFieldById(fieldKey);

        if(field!=null){

            String fieldValue = fieldService.getFieldValueAsString(fieldKey, issue, transientVars);

            checkRegexpExpression(field, fieldValue, regexp,validationMessage, bindToFields, transientVars);

        }

        // With an invalid license, errors are collected but not thrown, so the transition
        // proceeds.
        if (toolsHelper.isLicenseIsValid() && toolsHelper.validationHasAnyError(errorsMap)) {
            throw new InvalidInputException(errorsMap);
        }
    }

    /**
     * Adds an error when the value does not match; the value and regexp must both be non-null for
     * the match call.
     */
    private void checkRegexpExpression(Field field, String fieldValue, String regexp, String validationMessage, String bindToFields, Map transientVars){
        // String.matches needs the whole value to match, not just part of it: with the pattern
        // \d+, 123 passes and a123 fails. An invalid pattern raises PatternSyntaxException here.
        if(!fieldValue.matches(regexp)){
            errorsMap = fieldService.addErrorToField(errorsMap, DEFAULT_ERROR_MESSAGE, field, validationMessage, bindToFields, transientVars);
        }
    }




}
