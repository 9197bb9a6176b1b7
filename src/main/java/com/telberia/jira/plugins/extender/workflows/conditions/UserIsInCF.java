/*
 * Workflow condition that checks whether the logged-in user appears in chosen user or group custom
 * fields of the issue. The selectedCFs argument is a comma-separated list of custom field ids, and
 * operator sets the sense of the test. With in, the condition passes when any field names the user
 * or a group the user belongs to; with any other operator value, it passes only when none does.
 * Field values are read from the issue in the transient variables, and group membership is checked
 * with the group manager.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class UserIsInCF extends AbstractJiraCondition {

    private final static Logger log = Logger.getLogger(UserIsInCF.class);
    private final ToolsHelper toolsHelper;
    private final CustomFieldManager customFieldManager;
    private final GroupManager groupManager;

    public UserIsInCF(ToolsHelper toolsHelper, @JiraImport GroupManager groupManager, @JiraImport CustomFieldManager customFieldManager) {
        this.groupManager = groupManager;
        this.customFieldManager = customFieldManager;
        this.toolsHelper = toolsHelper;
    }

    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {

        MutableIssue issue = (MutableIssue)transientVars.get("issue");
        // The user comes from the authentication context, not from the transient variables. With
        // no logged-in user every field is skipped, so in fails and any other operator passes.
        ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        String values = (String)args.get("selectedCFs");
        String operator = (String)args.get("operator");
        ApplicationUser userInCf = null;
        Group groupInCf = null;

        // Without a valid license the in operator fails and any other operator passes.
        if(!toolsHelper.isLicenseIsValid())
            return !(operator.equals("in"));

        // Ids are split on commas: for example "10100,10200" checks field 10100 first and then
        // 10200, stopping at the first match. Each token must parse as a long.
        StringTokenizer st = new StringTokenizer(values, ",");

        if(operator.equals("in")) {
            while (st.hasMoreTokens()) {
                String cfId = st.nextToken();
                CustomField customField = customFieldManager.getCustomFieldObject(Long.valueOf(Long.parseLong(cfId)));

                // Ids of fields that no longer exist are skipped rather than failing the
                // condition.
                if(customField != null) {
                    Object cfValue = issue.getCustomFieldValue(customField);

                    if(cfValue != null && applicationUser != null) {
                        // A single-user value is recognised by its runtime class name ending in
                        // applicationuser, ignoring case. Any other non-null value is treated as a
                        // list, as held by a multi-user picker or a group picker.
                        if(cfValue.getClass().toString().toLowerCase().endsWith("applicationuser")) {
                            userInCf = (ApplicationUser)cfValue;
                            log.debug("in test cf - '" + userInCf.getName() + "' vs '" + applicationUser.getName() + "'");
                            // Users are matched by user name, not by object identity, so two
                            // objects for the same user count as a match.
                            if(userInCf != null && userInCf.getName().equals(applicationUser.getName()))
                                return true;
                        }
                        else {
                            ArrayList<Object> cfValues = (ArrayList)cfValue;
                            for (Object object : cfValues) {
                                if(object.getClass().toString().toLowerCase().endsWith("applicationuser")) {
                                    userInCf = (ApplicationUser)object;
                                    log.debug("in test cf - '" + userInCf.getName() + "' vs '" + applicationUser.getName() + "'");
                                    if(userInCf != null && userInCf.getName().equals(applicationUser.getName()))
                                        return true;
                                }
                                else {
                                    // List elements that are not users are taken as groups and
                                    // tested by membership, so a group field matches any of its
                                    // members.
                                    groupInCf = (Group)object;
                                    log.debug("in test group - '" + applicationUser.getName() + "' vs '" + object.toString() + "'");
                                    if(groupInCf != null && groupManager.isUserInGroup(applicationUser, groupInCf))
                                        return true;
                                }
                            }
                        }
                    }
                }
            }
            log.debug("in test cf/group - end false");
            return false;
        }
        else {
            // The not-in branch walks the fields exactly like the in branch but inverts the
            // result: the first match fails the condition, and reaching the end passes it.
            while (st.hasMoreTokens()) {
                String cfId = st.nextToken();
                CustomField customField = customFieldManager.getCustomFieldObject(Long.valueOf(Long.parseLong(cfId)));

                if(customField != null) {
                    Object cfValue = issue.getCustomFieldValue(customField);

                    if(cfValue != null && applicationUser != null) {
                        if(cfValue.getClass().toString().toLowerCase().endsWith("applicationuser")) {
                            userInCf = (ApplicationUser)cfValue;
                            log.debug("notIn test cf - '" + userInCf.getName() + "' vs '" + applicationUser.getName() + "'");
                            if(userInCf != null && userInCf.getName().equals(applicationUser.getName()))
                                return false;
                        }
                        else {
                            ArrayList<Object> cfValues = (ArrayList)cfValue;
                            for (Object object : cfValues) {
                                if(object.getClass().toString().toLowerCase().endsWith("applicationuser")) {
                                    userInCf = (ApplicationUser)object;
                                    log.debug("notIn test cf - '" + userInCf.getName() + "' vs '" + applicationUser.getName() + "'");
                                    if(userInCf != null && userInCf.getName().equals(applicationUser.getName()))
                                        return false;
                                }
                                else {
                                    groupInCf = (Group)object;
                                    log.debug("notIn test group - '" + applicationUser.getName() + "' vs '" + object.toString() + "'");
                                    if(groupInCf != null && groupManager.isUserInGroup(applicationUser, groupInCf))
                                        return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only by the not-in branch, because the in branch always returns before this
        // point.
        log.debug("notIn test cf/group - end true");
        return true;
    }
}
