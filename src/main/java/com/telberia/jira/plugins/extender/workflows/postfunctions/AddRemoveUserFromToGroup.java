/*
 * Workflow post-function that adds users taken from an issue to groups, or removes them, when a
 * transition runs and the license check passes. Users come from the issue's single- and multi-user
 * custom fields, assignee or reporter named in the selectedCFs argument. Groups come either from
 * the fixed names in selectedGroups or, when the to argument is not "group", from the issue's
 * group-picker fields, other custom fields, description or environment named in selectedCfGroups.
 * Both lists are built without duplicates, then every user is paired with every group and each
 * pair is changed through the Crowd service.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.AssigneeSystemField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DescriptionSystemField;
import com.atlassian.jira.issue.fields.EnvironmentSystemField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.ReporterSystemField;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class AddRemoveUserFromToGroup extends AbstractJiraFunctionProvider {

	private static final Logger log = Logger.getLogger(AddRemoveUserFromToGroup.class);
	private final ToolsHelper toolsHelper;
	/**
	 * Resolves the field ids stored in the arguments to fields and tells custom fields from system
	 * ones.
	 */
	private final FieldService fieldService;
	private final GroupManager groupManager;
	/**
	 * Performs the actual membership changes; GroupManager is used only for lookups and membership
	 * checks.
	 */
	private final CrowdService crowdService;

	public AddRemoveUserFromToGroup(@JiraImport GroupManager groupManager,
			@JiraImport CrowdService crowdService,
			ToolsHelper toolsHelper,
			FieldService fieldService) {
		this.toolsHelper = toolsHelper;
		this.fieldService = fieldService;
		this.groupManager = groupManager;
		this.crowdService = crowdService;
	}

	/**
	 * With an invalid license the transition still completes, but no membership is changed.
	 */
	public void execute(Map transientVars, Map args, PropertySet ps) {

		if (toolsHelper.isLicenseIsValid()) {
			doPostFunction(transientVars, args, ps);
		}

	}

	/**
	 * The five arguments are comma-separated field ids or group names, or single keywords, as
	 * saved by the factory's getDescriptorParams.
	 */
	private void doPostFunction(Map transientVars, Map args, PropertySet ps) {

		MutableIssue issue = getIssue(transientVars);
		String selectedCFs = (String) args.get("selectedCFs");
		String selectedCfGroups = (String) args.get("selectedCfGroups");
		String selectedGroups = (String) args.get("selectedGroups");
		String action = (String) args.get("action");
		String to = (String) args.get("to");  

		List<ApplicationUser> users = new ArrayList<ApplicationUser>();
		List<Group> groups = new ArrayList<Group>();
		if (log.isDebugEnabled()) {
			log.debug("IN selectedCFs: " + selectedCFs);
			log.debug("IN selectedCfGroups: " + selectedCfGroups);
			log.debug("IN selectedGroups: " + selectedGroups);
			log.debug("IN action: " + action);
			log.debug("IN to: " + to);
		}

		// For example selectedCFs "assignee,customfield_10200" yields two tokens, each resolved to
		// a field; ids that resolve to null are skipped.
		StringTokenizer st = new StringTokenizer(selectedCFs, ",");
		while (st.hasMoreTokens()) {

			String fieldKey = st.nextToken();

			Field field = fieldService.getFieldById(fieldKey);
			if (log.isDebugEnabled()) {
				log.debug("selectedCFs fieldKey: " + fieldKey + ", name: " + (field == null ? "null" : field.getName())
						+ ", class: " + (field == null ? "null" : field.getClass().getName()));
			}
			if (field != null) {
				if (fieldService.isCustomField(fieldKey)) {
					CustomField customField = (CustomField) field;
					CustomFieldType customFieldType = customField.getCustomFieldType();
					// A single-user field contributes its one user, a multi-user field all of its
					// users; other custom field types in this list contribute nothing.
					if (customFieldType instanceof UserCFType) {
						if (issue.getCustomFieldValue(customField) != null) {
							ApplicationUser applicationUser = (ApplicationUser) issue.getCustomFieldValue(customField);
							if (applicationUser != null && !users.contains(applicationUser)) {
								users.add(applicationUser);
							}
						}
						continue;
					} else if (customFieldType instanceof MultiUserCFType) {
						if (issue.getCustomFieldValue(customField) != null) {
							List<ApplicationUser> usersInCf = (List<ApplicationUser>) issue
									.getCustomFieldValue(customField);
							for (ApplicationUser applicationUser : usersInCf) {
								if (!users.contains(applicationUser)) {
									users.add(applicationUser);
								}
							}
						}
						continue;
					}

				} else if (field instanceof AssigneeSystemField) {
					// An unassigned issue adds nobody; the contains check keeps a user who is both
					// assignee and reporter from appearing twice.
					if (issue.getAssignee() != null) {
						if (!users.contains(issue.getAssignee())) {
							users.add(issue.getAssignee());
						}
						continue;
					}
				} else if (field instanceof ReporterSystemField) {
					if (issue.getReporter() != null) {
						if (!users.contains(issue.getReporter())) {
							users.add(issue.getReporter());
						}
					}
				}
			}
		}

		// get Group
		if (to.equalsIgnoreCase("group")) {
			// With to equal to "group" (any case) only the configured group names count, and names
			// that do not exist are skipped; any other value of to switches to reading groups from
			// the issue.
			st = new StringTokenizer(selectedGroups, ",");
			while (st.hasMoreTokens()) {
				String group = st.nextToken();
				if (groupManager.groupExists(group)) {
					Group jiraGroup = groupManager.getGroup(group);
					if (!groups.contains(jiraGroup)) {
						groups.add(jiraGroup);
					}
				}
			}
		} else {
			st = new StringTokenizer(selectedCfGroups, ",");
			while (st.hasMoreTokens()) {
				String fieldKey = st.nextToken();
				Field field = fieldService.getFieldById(fieldKey);
				if (log.isDebugEnabled()) {
					log.debug("selectedCfGroups fieldKey: " + fieldKey + ", name: "
							+ (field == null ? "null" : field.getName()) + ", class: "
							+ (field == null ? "null" : field.getClass().getName()));
				}
				if (field != null) {
					if (fieldService.isCustomField(fieldKey)) {
						CustomField customField = (CustomField) field;
						CustomFieldType customFieldType = customField.getCustomFieldType();
						if (customFieldType instanceof MultiGroupCFType) {
							if (issue.getCustomFieldValue(customField) != null) {
								List<Group> groupFromField = (List<Group>) issue.getCustomFieldValue(customField);
								for (Group group : groupFromField) {
									if (!groups.contains(group)) {
										groups.add(group);
									}
								}
							}
						} else {
							if (issue.getCustomFieldValue(customField) != null) {
								// Any non-multi-group custom field has its value turned into text
								// and used as a group name, so a text field holding "dev" selects
								// the group named dev.
								Group jiraGroup = groupManager.getGroup(issue.getCustomFieldValue(customField) + "");
								if (jiraGroup != null && !groups.contains(jiraGroup)) {
									groups.add(jiraGroup);
								}
							}
						}
						continue;

					} else if (field instanceof DescriptionSystemField) {
						if (issue.getDescription() != null) {
							if (log.isDebugEnabled()) {
								log.debug("getDescription: " + issue.getDescription());
							}
							// The whole description text must equal an existing group name; it is
							// not split into several names.
							if (groupManager.groupExists(issue.getDescription())) {
								Group jiraGroup = groupManager.getGroup(issue.getDescription());
								if (!groups.contains(jiraGroup)) {
									groups.add(jiraGroup);
								}
							}
						}
					} else if (field instanceof EnvironmentSystemField) {
						if (issue.getEnvironment() != null) {
							if (groupManager.groupExists(issue.getEnvironment())) {
								Group jiraGroup = groupManager.getGroup(issue.getEnvironment());
								if (!groups.contains(jiraGroup)) {
									groups.add(jiraGroup);
								}
							}
						}
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("OUT users: " + users.size());
			log.debug("OUT groups: " + groups.size());
			log.debug("OUT action: " + action);
			log.debug("OUT to: " + to);
		}

		// add or remove user to/from group
		if (!users.isEmpty() && !groups.isEmpty()) {
			// Nothing changes unless both lists are non-empty. An action of "added" (any case)
			// adds users; every other value removes them.
			if (action.equalsIgnoreCase("added")) {
				for (ApplicationUser applicationUser : users) {
					for (Group group : groups) {
						try {

							if (log.isDebugEnabled()) {
								log.debug("ADD userName: " + applicationUser.getUsername() + " - group: "
										+ group.getName());
							}

							// Membership is checked first, so only missing memberships are
							// created; two users and three groups give six checks.
							if (!groupManager.isUserInGroup(applicationUser, group)) {
								// The Crowd user is fetched again by username because
								// addUserToGroup takes a Crowd user, not an ApplicationUser.
								crowdService.addUserToGroup(crowdService.getUser(applicationUser.getUsername()),
										group);
							}
						} catch (Exception ex) {
							// A failure for one pair is logged only at debug level and the loop
							// moves on to the next pair, so the transition itself does not fail.
							if (log.isDebugEnabled()) {
								log.debug(ExceptionUtils.getStackTrace(ex));
							}
						}

					}
				}
			} else {
				for (ApplicationUser applicationUser : users) {
					for (Group group : groups) {
						try {
							if (log.isDebugEnabled()) {
								log.debug("REMOVE userName: " + applicationUser.getUsername() + " - group: "
										+ group.getName());
							}

							// Removal is attempted only for current members, mirroring the add
							// branch.
							if (groupManager.isUserInGroup(applicationUser, group)) {
								crowdService.removeUserFromGroup(crowdService.getUser(applicationUser.getUsername()),
										group);
							}

						} catch (Exception ex) {
							if (log.isDebugEnabled()) {
								log.debug(ExceptionUtils.getStackTrace(ex));
							}
						}
					}
				}
			}
		}

	}

}
