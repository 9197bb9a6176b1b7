/*
 * Blocks a transition when a configured user field holds no user or holds an inactive one. The
 * selectedCFs argument is a comma-separated list of field ids. Each id that resolves to a field is
 * read from the issue and checked. Errors for every failing field are gathered into errorsMap,
 * then thrown as one exception, but only when the licence check passes.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.user.ApplicationUser;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class UserInFieldMustBeActive implements Validator {
    private static final Logger log = Logger.getLogger(UserInFieldMustBeActive.class);
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    /**
     * Starts empty and is replaced by the result of each addErrorToField call, so errors from all
     * listed fields build up in one exception.
     */
    private InvalidInputException errorsMap;
    private final String DEFAULT_ERROR_MESSAGE_SINGLE = " must be active.";
    private final String DEFAULT_ERROR_MESSAGE_MULTIPLE = " - all users must be active.";

    public UserInFieldMustBeActive(ToolsHelper toolsHelper, FieldService fieldService) {
        this.toolsHelper = toolsHelper;
        this.errorsMap = new InvalidInputException();
        this.fieldService = fieldService;
    }

    @Override
    public void validate(final Map transientVars, final Map args, final PropertySet ps) throws InvalidInputException {
        final MutableIssue issue = (MutableIssue) transientVars.get("issue");
        String validationMessage = (String) args.get("validationMessage");
        String bindToFields = (String) args.get("bindToFields");
        String values = (String) args.get("selectedCFs");
        // For example, "customfield_10000,assignee" yields two ids. Ids that match no field are
        // skipped without an error.
        StringTokenizer st = new StringTokenizer(values, ",");
        while (st.hasMoreTokens()) {
            String fieldKey = st.nextToken();
            Field field = fieldService.getFieldById(fieldKey);
            if (field != null) {
                // Custom fields are split into single user pickers, whose value is one user, and
                // all other custom fields, whose value is read as a list of users.
                if (fieldService.isCustomField(fieldKey)) {
                    CustomField customField = (CustomField) field;
                    // single user picker
                    if (fieldService.isSingleUserPicker(customField)) {
                        ApplicationUser applicationUser = (ApplicationUser) issue.getCustomFieldValue(customField);
                        if (applicationUser == null || !applicationUser.isActive()) {
                            errorsMap = fieldService.addErrorToField(this.errorsMap, DEFAULT_ERROR_MESSAGE_SINGLE, field, validationMessage, bindToFields, transientVars);
                        }
                    } else {
                        // multi user picker
                        ArrayList<ApplicationUser> applicationUserArrayList = (ArrayList<ApplicationUser>) issue.getCustomFieldValue(customField);
                        // An empty field and a list holding any inactive user each add one error
                        // for the field. The break keeps a field with several inactive users from
                        // being reported more than once.
                        if (applicationUserArrayList == null) {
                            errorsMap = fieldService.addErrorToField(this.errorsMap, DEFAULT_ERROR_MESSAGE_MULTIPLE, field, validationMessage, bindToFields, transientVars);
                        } else {
                            for (ApplicationUser applicationUser: applicationUserArrayList) {
                                if (applicationUser == null || !applicationUser.isActive()) {
                                    errorsMap = fieldService.addErrorToField(this.errorsMap, DEFAULT_ERROR_MESSAGE_MULTIPLE, field, validationMessage, bindToFields, transientVars);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Fields that are not custom are read through the field service and treated as
                    // holding a single user.
                    ApplicationUser applicationUser = (ApplicationUser) fieldService.getFieldValue(fieldKey, issue, transientVars);
                    if (applicationUser == null || !applicationUser.isActive()) {
                        errorsMap = fieldService.addErrorToField(this.errorsMap, DEFAULT_ERROR_MESSAGE_SINGLE, field, validationMessage, bindToFields, transientVars);
                    }
                }
            }
        }

        // With no valid licence the checks still run but never block the transition.
        if (toolsHelper.isLicenseIsValid()) {
            if (toolsHelper.validationHasAnyError(errorsMap)) {
                throw new InvalidInputException(errorsMap);
            }
        }
    }
}
