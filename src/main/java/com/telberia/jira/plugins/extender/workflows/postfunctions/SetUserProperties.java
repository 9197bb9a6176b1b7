/*
 * Workflow post-function that writes a string property on a Jira user's property set. The user is
 * the logged-in user when the "selectedCFid" argument is "currentUser"; otherwise it is the value
 * of the field with that id on the transition's issue. The value written is either the
 * "statictext" argument or the string form of the field named by "selectedCFs". A null field value
 * removes the property instead. All arguments are the ones SetUserPropertiesFactory stores.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import org.apache.log4j.Logger;

public class SetUserProperties extends AbstractJiraFunctionProvider {
    private static final Logger log = Logger.getLogger(SetUserProperties.class);
    private final UserPropertyManager userPropertyManager;
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;

    public SetUserProperties(final @JiraImport UserPropertyManager userPropertyManager,
            final ToolsHelper toolsHelper,
            final FieldService fieldService) {
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
        this.userPropertyManager = userPropertyManager;
    }

    @Override
    public void execute(final Map transientVars, final Map args, final PropertySet ps) {
        // Without a valid license the function does nothing and the transition goes on.
        if (toolsHelper.isLicenseIsValid()) {
            this.doPostFunction(transientVars, args, ps);
        }
    }

    private void doPostFunction(final Map transientVars, final Map args, final PropertySet ps) {
        // The issue comes straight from the "issue" transient variable and is only read here.
        final MutableIssue issue = (MutableIssue) transientVars.get("issue");

        final String fieldKey = (String) args.get("selectedCFid");
        // The field display name is used only for the debug log.
        final String fieldName = (String) args.get("selectedCF");
        final String fieldGetValue = (String) args.get("selectedCFs");
        final String property = (String) args.get("property");
        final String statictext = (String) args.get("statictext");
        final String from = (String) args.get("from");

        if (log.isDebugEnabled()) {
            log.debug("fieldKey: " + fieldKey);
            log.debug("fieldGetValue: " + fieldGetValue);
            log.debug("property: " + property);
            log.debug("statictext: " + statictext);
            log.debug("from: " + from);
            log.debug("fieldName: " + fieldName);
        }

        Field field = null;
        ApplicationUser applicationUser = null;
        if (!"currentUser".equals(fieldKey)){
            // The field lookup only guards against a missing field; FieldService fetches the value
            // itself by id.
            field = fieldKey != null ? this.fieldService.getFieldById(fieldKey) : null;
            if (field != null) {
                final Object userValue = this.fieldService.getFieldValue(fieldKey, issue, transientVars);
                if (userValue != null) {
                    // The value is cast to ApplicationUser, so the chosen field must hold a user.
                    // An empty field leaves no user, and the function then does nothing.
                    applicationUser  = (ApplicationUser) userValue;
                }
            }
        } else {
            applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        }

        // With no user to act on, no property is touched.
        if (applicationUser != null) {
            // Any "from" value other than "statictext" means the value is copied from a field.
            if (from.equals("statictext")) {
                this.userPropertyManager.getPropertySet(applicationUser).setString(property, statictext);
            } else {
                final Object fieldValue = this.fieldService.getFieldValueAsString(fieldGetValue, issue, transientVars);
                // A null string value removes the property rather than storing an empty one.
                if (fieldValue == null) {
                    this.userPropertyManager.getPropertySet(applicationUser).remove(property);
                } else {
                    this.userPropertyManager.getPropertySet(applicationUser).setString(property, fieldValue.toString());
                }
            }
        }
    }
}
