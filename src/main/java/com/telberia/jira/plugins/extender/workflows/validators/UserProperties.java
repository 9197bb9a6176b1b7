/*
 * Checks one user property against a regular expression during a transition. The user comes from a
 * configured issue field, or from the logged-in user when the field id is the literal currentUser.
 * The named property is read from that user's property set and tested with a whole-string match. A
 * mismatch adds an error to errorsMap, and the collected errors become an exception only when the
 * licence check passes.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

public class UserProperties implements Validator {
    private static final Logger log = Logger.getLogger(UserProperties.class);
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    private final UserPropertyManager userPropertyManager;
    private InvalidInputException errorsMap;
    private final String DEFAULT_ERROR_MESSAGE = " property does not match defined criteria.";

    public UserProperties(@JiraImport UserPropertyManager userPropertyManager, ToolsHelper toolsHelper, FieldService fieldService) {
        this.toolsHelper = toolsHelper;
        this.errorsMap = new InvalidInputException();
        this.fieldService = fieldService;
        this.userPropertyManager = userPropertyManager;
    }

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException {
        final MutableIssue issue = (MutableIssue) transientVars.get("issue");
        String fieldKey = (String) args.get("selectedCFid");
        String fieldName = (String) args.get("selectedCF");
        String validationMessage = (String) args.get("validationMessage");
        String bindToFields = (String) args.get("bindToFields");
        String regexp = (String) args.get("regexp");
        String propertyToCheck = (String) args.get("property");
        Field field = null;
        // Starts empty, so a missing user, a blank property name or an absent property is tested
        // as an empty string. With a pattern such as .+ that test fails and records an error.
        String propertyValue = "";
        ApplicationUser applicationUser = null;
        if (log.isDebugEnabled()) {
            log.debug("propertyToCheck: " + propertyToCheck);
            log.debug("regexp: " + regexp);
            log.debug("bindToFields: " + bindToFields);
            log.debug("validationMessage: " + validationMessage);
            log.debug("fieldName: " + fieldName);
        }


        // The literal currentUser selects the logged-in user instead of an issue field. In that
        // case field stays null and the message is prefixed with "Current user ".
        if (!"currentUser".equals(fieldKey)) {
            field = fieldKey == null ? null : fieldService.getFieldById(fieldKey);
            if (field != null) {
                Object userValue = fieldService.getFieldValue(fieldKey, issue, transientVars);
                if (userValue != null) {
                    applicationUser = (ApplicationUser) userValue;
                }
            }
        } else {
            applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        }

        // check property
        if (applicationUser != null && propertyToCheck != null && !propertyToCheck.equals("")) {
            PropertySet propertySet = this.userPropertyManager.getPropertySet(applicationUser);
            Collection<?> propertyKeys = propertySet.getKeys();
            // Keys are scanned for an exact match with the configured name, and the string value
            // of the matching key becomes the value to test.
            for (Object property : propertyKeys) {
                if (property.toString().equals(propertyToCheck)) {
                    propertyValue = propertySet.getString(property.toString());
                }
            }
        }

        // check regexp
        checkRegexpExpression(field, propertyValue, regexp, validationMessage, bindToFields, "currentUser".equals(fieldKey) ? "Current user " : "", transientVars);

        if (toolsHelper.isLicenseIsValid()) {
            if (toolsHelper.validationHasAnyError(this.errorsMap)) {
                throw new InvalidInputException(this.errorsMap);
            }
        }
    }

    /**
     * String.matches needs the whole value to match, so "abc" passes a.c but fails b. On a
     * mismatch the error text is the given prefix plus the default message. It is attached through
     * the field service to field, which is null for the current user.
     */
    private void checkRegexpExpression(Field field, String fieldValue, String regexp, String validationMessage, String bindToFields, String fieldName, Map transientVars) {
        if (log.isDebugEnabled()) {
            log.debug("field: " + field);
            log.debug("fieldValue: " + fieldValue);
            log.debug("regexp: " + regexp);
            log.debug("matches: " + fieldValue.matches(regexp));
        }
        if (!fieldValue.matches(regexp)) {
            this.errorsMap = fieldService.addErrorToField(this.errorsMap, fieldName + DEFAULT_ERROR_MESSAGE, field, validationMessage, bindToFields, transientVars);
        }

    }
}
