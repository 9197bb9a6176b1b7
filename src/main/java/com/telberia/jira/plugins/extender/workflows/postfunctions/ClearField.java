/*
 * Workflow post-function that empties the fields whose ids are listed in the comma-separated
 * selectedCFs argument, when the license check passes. Custom fields are set to null on the issue
 * object and system fields are cleared through FieldService.clearField. On the create transition
 * the issue is then saved through IssueManager.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class ClearField extends AbstractJiraFunctionProvider {

    private static final Logger log = Logger.getLogger(ClearField.class);
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    private final FieldLayoutManager fieldLayoutManager;

    public ClearField(
            @JiraImport FieldLayoutManager fieldLayoutManager,
            ToolsHelper toolsHelper,
            FieldService fieldService) {
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
        this.fieldLayoutManager = fieldLayoutManager;
    }

    public void execute(Map transientVars, Map args, PropertySet ps) {


        // Without a valid license the post-function does nothing and the transition proceeds.
        if (toolsHelper.isLicenseIsValid()) {
            doPostFunction(transientVars, args, ps);
        }

    }

    private void doPostFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps) {
        MutableIssue issue = getIssue(transientVars);

        // Field ids such as "customfield_10000,description" are split on commas; ids with no
        // matching field are skipped.
        String values = (String) args.get("selectedCFs");
        StringTokenizer st = new StringTokenizer(values, ",");

        if (log.isDebugEnabled()) {
            log.debug("doPostFunction - transientVars: " + transientVars);
            log.debug("doPostFunction - args: " + args);
            log.debug("doPostFunction - ps: " + ps);
            log.debug("doPostFunction - issue: " + issue);
        }
        while (st.hasMoreTokens()) {
            String fieldKey = st.nextToken();
            Field field = fieldService.getFieldById(fieldKey);
            if (field != null) {
                if (fieldService.isCustomField(fieldKey)) {
                    // Custom field values are nulled only when the issue's class has one of the
                    // four listed simple names; for any other issue implementation custom fields
                    // stay unchanged while system fields are still cleared.
                    if (isIssueClass(issue)) {
                        CustomField customField = (CustomField) field;
                        Object cfValue = issue.getCustomFieldValue(customField);

                        // Fields that are already empty are left untouched.
                        if (cfValue != null) {
                            if (log.isDebugEnabled()) {
                                log.debug("doPostFunction - clear cf setCustomFieldValue: "
                                        + customField.getFieldName());
                            }
                            issue.setCustomFieldValue(customField, null);
                        }
                    }
                } else {
                    fieldService.clearField(fieldKey, issue);
                }
            }
        }
        // The issue is saved here only on the create transition and only once it has an id; on
        // other transitions the changes stay on the issue object this method received.
        if (isCreateTransition(transientVars)) {
            if (issue != null && issue.getId() != null) {
                updateIssue(issue);
            }
        }
    }

    private boolean isIssueClass(MutableIssue issue) {
        if (issue == null) {
            return false;
        }
        String issueClass = issue.getClass().getSimpleName();

        // Matching is by simple class name, ignoring case, so a subclass with any other name
        // returns false.
        return issueClass.equalsIgnoreCase("IssueImpl")
                || issueClass.equalsIgnoreCase("Issue")
                || issueClass.equalsIgnoreCase("MutableIssue")
                || issueClass.equalsIgnoreCase("AbstractIssue");
    }

    private boolean isCreateTransition(Map<String, Object> transientVars) {
        if (log.isDebugEnabled()) {
            log.debug("transientVars: " + transientVars);
            log.debug("transientVars.get(\"actionId\"): " + transientVars.get("actionId"));
            log.debug("transientVars.get(\"actionId\").String: " + transientVars.get("actionId").toString());
        }
        // Action id 1 is treated as the create transition; the value is compared through toString,
        // so both an Integer 1 and a String "1" match.
        return transientVars.get("actionId").toString().equals("1");
    }

    private void updateIssue(MutableIssue issue) {
        // Saves as the logged-in user and dispatches an issue-updated event; the final false means
        // no notification mail is sent.
        ComponentAccessor.getIssueManager()
                .updateIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
                        issue,
                        EventDispatchOption.ISSUE_UPDATED,
                        false);
    }


}
