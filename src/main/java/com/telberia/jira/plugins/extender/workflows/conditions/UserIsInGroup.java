/*
 * Workflow condition that checks whether the logged-in user belongs to any of the groups named in
 * its selectedGroups argument, a comma-separated list of group names. With operator in, it passes
 * on the first group that contains the user. With any other operator, it fails on that first such
 * group and passes otherwise.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class UserIsInGroup extends AbstractJiraCondition {

    private final static Logger log = Logger.getLogger(UserIsInGroup.class);
    private final ToolsHelper toolsHelper;
    private final GroupPickerSearchService groupPickerSearchService;
    private final GroupManager groupManager;

    public UserIsInGroup(ToolsHelper toolsHelper,
            @JiraImport GroupManager groupManager,
            @JiraImport GroupPickerSearchService groupPickerSearchService) {
        this.groupManager = groupManager;
        this.groupPickerSearchService = groupPickerSearchService;
        this.toolsHelper = toolsHelper;
    }

    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {

        // The user comes from the authentication context. With no logged-in user no group is
        // tested, so in fails and any other operator passes.
        ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        String values = (String)args.get("selectedGroups");
        String operator = (String)args.get("operator");
        Group group = null;

        // Without a valid license the in operator fails and any other operator passes.
        if(!toolsHelper.isLicenseIsValid())
            return !(operator.equals("in"));

        // Names are split on every comma, and each token is looked up as a whole group name.
        StringTokenizer st = new StringTokenizer(values, ",");

        if(operator.equals("in")) {
            while (st.hasMoreTokens()) {
                String groupName = st.nextToken();
                // Groups are looked up one at a time by name; names that resolve to null are
                // skipped.
                group = groupPickerSearchService.getGroupByName(groupName);

                if(group != null && applicationUser != null) {
                    log.debug("in test group - '" + group.getName() + "' vs '" + applicationUser.getName() + "'");
                    if(groupManager.isUserInGroup(applicationUser, group))
                        return true;
                }
            }
            log.debug("in test group - end false");
            return false;
        }
        else {
            while (st.hasMoreTokens()) {
                String groupName = st.nextToken();
                group = groupPickerSearchService.getGroupByName(groupName);

                if(group != null && applicationUser != null) {
                    log.debug("notIn test group - '" + group.getName() + "' vs '" + applicationUser.getName() + "'");
                    if(groupManager.isUserInGroup(applicationUser, group))
                        return false;
                }
            }
        }
        // Reached only when the operator is not in and no listed group contains the user.
        log.debug("notIn test true - end false");
        return true;
    }
}
