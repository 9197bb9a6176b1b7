/*
 * Rewrites group-picker custom fields of an issue using the groups of the user performing the
 * transition. The operator argument picks the mode: "copy" gathers the user's groups found in the
 * source fields and merges them into the destination fields, and "add" merges all the user's
 * groups into each source field. Any other non-empty value removes the user's groups from each
 * source field. Every write goes through updateCustomField, which trims the list to one group for
 * single group pickers. Field ids come as comma-separated strings saved by
 * RewriteUserGroupsInCFFactory.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class RewriteUserGroupsInCF extends AbstractJiraFunctionProvider {
    private static final Logger log = Logger.getLogger(RewriteUserGroupsInCF.class);
    private final ToolsHelper toolsHelper;
    private final FieldService fieldService;
    /**
     * Used both to test membership in single groups and to list every group of the current user.
     */
    private final GroupManager groupManager;

    public RewriteUserGroupsInCF(ToolsHelper toolsHelper, FieldService fieldService, @JiraImport GroupManager groupManager) {
        this.toolsHelper = toolsHelper;
        this.fieldService = fieldService;
        this.groupManager = groupManager;
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) {
        if (toolsHelper.isLicenseIsValid()) {
            doPostFunction(transientVars, args, ps);
        }
    }

    private void doPostFunction(Map transientVars, Map args, PropertySet ps) {
        // Membership is always judged for the logged-in user, never for the issue's assignee or
        // reporter.
        ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        MutableIssue issue = getIssue(transientVars);
        String operator = (String) args.get("operator");
        String sourceFields = (String) args.get("selectedCFsSource");
        String destinationFields = (String) args.get("selectedCFsDestination");

        if (log.isDebugEnabled()) {
            log.debug("operator: " + (operator != null ? operator: "null"));
            log.debug("sourceFields: " + (sourceFields != null ? sourceFields: "null"));
            log.debug("destinationFields: " + (destinationFields != null ? destinationFields: "null"));
        }

        // A null or empty operator ends the function without touching any field, so an
        // unconfigured post-function changes nothing.
        if (operator == null || operator.equals("")) {
            if (log.isDebugEnabled()) {
                log.debug("end");
            }
            return;
        }

        String fieldKey;
        StringTokenizer st;

        Collection<Group> userGroups;

        List<Group> sourceGroups;
        Collection<Group> currentGroups;
        Field field;
        CustomField customField;

        if(operator.equals("copy")) {
            // Copy needs destination fields; with an empty destination string nothing is read or
            // written.
            if(!destinationFields.equals("")) {
                sourceGroups = new ArrayList<>();

                // get all distinct groups from source
                st = new StringTokenizer(sourceFields, ",");
                while (st.hasMoreTokens()) {
                    fieldKey = st.nextToken();
                    field = fieldService.getFieldById(fieldKey);
                    if (field != null) {
                        // Every resolved id is cast to CustomField and its value to a List of
                        // Group, so the selected ids must name group picker custom fields.
                        customField = (CustomField) field;

                        if (issue.getCustomFieldValue(customField) != null) {
                            if (log.isDebugEnabled()) {
                                log.debug("get groups fieldKey: " + fieldKey);
                            }

                            // Only groups the user belongs to are gathered, each at most once.
                            // Example: source A holds [dev, qa], source B holds [qa, ops], and the
                            // user is in dev and qa only; sourceGroups becomes [dev, qa].
                            for (Group group : (List<Group>) issue.getCustomFieldValue(customField)) {
                                // add to list only group where user is member
                                if (groupManager.isUserInGroup(applicationUser, group)) {
                                    if(!sourceGroups.contains(group)) {
                                        sourceGroups.add(group);
                                    }
                                }
                            }
                        }
                    }
                }

                // When the user belongs to none of the source groups, the destination fields are
                // left as they are.
                if (!sourceGroups.isEmpty()) {
                    st = new StringTokenizer(destinationFields, ",");
                    while (st.hasMoreTokens()) {
                        fieldKey = st.nextToken();
                        field = fieldService.getFieldById(fieldKey);
                        if(field!=null) {
                            customField = (CustomField) field;

                            // An empty destination receives the gathered list itself. A filled one
                            // keeps its groups and gains the missing ones; for example, [ops] plus
                            // [dev, qa] gives [ops, dev, qa].
                            if (issue.getCustomFieldValue(customField) == null) {
                                updateCustomField(issue, customField, sourceGroups, "copy");
                            } else {
                                // A copy of the collection read from the issue is extended and then
                                // written back through updateCustomField.
                                currentGroups = new ArrayList<>((List<Group>) issue.getCustomFieldValue(customField));

                                // Add Group To Issues Group List
                                for (Group group : sourceGroups) {
                                    if (!currentGroups.contains(group)) {
                                        if (log.isDebugEnabled()) {
                                            log.debug("add group: " + group.getName());
                                        }

                                        currentGroups.add(group);
                                    }
                                }

                                if (!currentGroups.isEmpty()) {
                                    updateCustomField(issue, customField, currentGroups, "copy");
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // add or remove the current user's groups
            userGroups = groupManager.getGroupsForUser(applicationUser);

            // In add and remove mode the user's whole membership list, fetched just above, is
            // applied. Only the source fields are processed, and the destination argument is
            // ignored.
            st = new StringTokenizer(sourceFields, ",");
            while (st.hasMoreTokens()) {
                fieldKey = st.nextToken();
                field = fieldService.getFieldById(fieldKey);
                if(field!=null) {
                    customField = (CustomField) field;

                    if (log.isDebugEnabled()) {
                        log.debug("in progress customField: " + customField.getId());
                    }

                    if(operator.equals("add")) {
                        // An empty field is set to all of the user's groups. A filled one gains
                        // the groups it lacks, keeping its existing groups in their order.
                        if (issue.getCustomFieldValue(customField) == null) {
                            // set the field to the current user's groups
                            if (log.isDebugEnabled()) {
                                log.debug("add group null");
                            }

                            updateCustomField(issue, customField, userGroups, "add");
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("add group != null: " + issue.getCustomFieldValue(customField).getClass());
                            }
                            // Add Group To Issues Group List
                            currentGroups = new ArrayList<>((Collection<Group>) issue.getCustomFieldValue(customField));

                            for (Group group : userGroups) {
                                if (!currentGroups.contains(group)) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("add group: " + group.getName());
                                    }

                                    currentGroups.add(group);
                                }
                            }
                            updateCustomField(issue, customField, currentGroups, "add");
                        }
                    } else {
                        // Any operator other than copy or add removes: each group of the user is
                        // taken out of the field's collection, and an empty field is skipped.
                        // Example: field [dev, ops] with the user in dev gives [ops].
                        if (issue.getCustomFieldValue(customField) != null) {
                            currentGroups = new ArrayList<>((Collection<Group>) issue.getCustomFieldValue(customField));
                            for (Group group : userGroups) {
                                if (currentGroups.contains(group)) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("remove group: " + group.getName());
                                    }
                                    currentGroups.remove(group);
                                }
                            }
                            // update issue
                            updateCustomField(issue, customField, currentGroups, "remove");
                        }
                    }
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("end");
        }
    }

    /**
     * Writes the groups to the field according to action and field type. "remove" writes the
     * collection as is, even when it is empty, for either picker type. For the single group picker
     * type, only the first element is written, wrapped in a new list, and a null or empty
     * collection leaves the field untouched; for example, [dev, qa] writes [dev]. Every other type
     * gets the whole collection. The type key is lower-cased before the comparison.
     */
    void updateCustomField(final MutableIssue issue, final CustomField customField, final Collection<Group> groupLists, final String action)
    {
        final String cfTypeKey = customField.getCustomFieldType().getKey().toLowerCase();

        if(action.equals("remove")) {
            if (log.isDebugEnabled()) {
                log.debug("remove from group picker setCustomFieldValue: " + customField.getId() + " groupLists.size(): " + groupLists.size());
            }

            // update issue
            issue.setCustomFieldValue(customField, groupLists);
        } else if(cfTypeKey.equals("com.atlassian.jira.plugin.system.customfieldtypes:grouppicker")) {
            if(groupLists != null && !groupLists.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug("single group picker setCustomFieldValue: " + customField.getId() + " groupLists.size(): " + groupLists.size());
                }

                List<Group> oneGroupList = new ArrayList<Group>();
                oneGroupList.add((Group) CollectionUtils.get(groupLists, 0));
                issue.setCustomFieldValue(customField, oneGroupList);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("multi group picker setCustomFieldValue: " + customField.getId() + " groupLists.size(): " + groupLists.size());
            }

            issue.setCustomFieldValue(customField, groupLists);
        }
    }
}
