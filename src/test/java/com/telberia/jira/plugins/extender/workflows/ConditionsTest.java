/*
 * Checks each workflow condition of the plugin. Its args are built from its module as the edit
 * form would save them, and it is run through the OSWorkflow TypeResolver against the variables of
 * transition 11 of P-1; some tests also render its view HTML. All tests share the project, issues,
 * users and fields that Transition.seed creates once in start. Tests change parts of that shared
 * state, such as custom field values, change history and project roles. The logged-in user is
 * admin, except inside the try blocks that switch to jdoe, whose finally restores admin.
 */
package com.telberia.jira.plugins.extender.workflows;

import static com.telberia.jira.plugins.extender.workflows.Transition.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleImpl;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.workflow.TransitionOptions;
import com.opensymphony.workflow.basic.BasicWorkflowContext;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.JiraStandIn;
import standin.TestHost;

/** The plugin's workflow conditions, each made from its module and run on a transition of P-1 by admin. */
public class ConditionsTest {
    /**
     * Kept so tests can fetch the plugin's WorkflowFunctionHelper component from the running host.
     */
    private static JiraStandIn host;

    @BeforeClass
    public static void start() throws Exception {
        host = TestHost.start(true);
        // seed has to follow start, because it registers everything through ComponentAccessor of
        // the started host.
        seed();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void addNotesAlwaysPassesAndShowsItsNotes() throws Exception {
        // The newline in the notes is expected to come back as <br> in the view HTML.
        Map<String, Object> args = args("extender-add-notes-condition", "notes", "Ask QA\nfirst", "notesStyle", "warning");
        assertTrue(passes(args, vars(issue)));
        assertTrue(view("extender-add-notes-condition", condition(args)).contains("Ask QA<br>first"));
    }

    @Test
    public void currentUserIsOneOfTheSelectedUsers() throws Exception {
        assertTrue(passes(args("extender-current-user-is-condition", "selectedUser", "jdoe,admin"), vars(issue)));
        assertFalse(passes(args("extender-current-user-is-condition", "selectedUser", "jdoe"), vars(issue)));
        // admin is logged in, so 'jdoe,admin' passes and 'jdoe' fails, while an empty user list
        // must pass.
        assertTrue(passes(args("extender-current-user-is-condition", "selectedUser", ""), vars(issue)));
    }

    @Test
    public void disabledConditionPassesAndShowsTheConditionItHolds() throws Exception {
        ConditionDescriptor held = condition(args("extender-user-is-in-group-condition", "selectedGroups", "developers", "operator", "notIn"));
        // The held condition travels as its XML string. admin is in developers, so the held notIn
        // check would fail, yet the disabled condition must pass and its view must still describe
        // the held check.
        Map<String, Object> args = args("extender-disabled-function-condition", "xml", held.asXML());
        assertTrue(passes(args, vars(issue)));
        assertTrue(view("extender-disabled-function-condition", condition(args)).contains("is in none of the groups\n<b>developers</b>"));
    }

    @Test
    public void hiddenTransitionRunsButIsNotOfferedInThePreview() throws Exception {
        Map<String, Object> args = args("extender-hide-transition-condition");
        assertTrue(passes(args, vars(issue)));
        Map<String, Object> vars = vars(issue);
        // checkConditionsPass gets a workflow context for admin, and developers (admin's group)
        // gets TRANSITION_ISSUES on P. Without transitionOptions in vars the hidden transition
        // must fail; with TransitionOptions(true) added it must pass.
        vars.put("context", new BasicWorkflowContext(admin.getKey()));
        ComponentAccessor.getPermissionManager().addPermission(ProjectPermissions.TRANSITION_ISSUES, project, developers.getName());
        WorkflowFunctionHelper helper = host.getComponent(WorkflowFunctionHelper.class);
        assertFalse(helper.checkConditionsPass(Collections.singletonList(condition(args)), vars, "AND"));
        vars.put("transitionOptions", new TransitionOptions(true));
        assertTrue(helper.checkConditionsPass(Collections.singletonList(condition(args)), vars, "AND"));
    }

    @Test
    public void issueTypeOfTheIssueOrItsParent() throws Exception {
        assertTrue(passes(args("extender-issue-is-in-issue-type-condition", "selectedIssueTypes", "1", "operator", "in",
                "issueToCheck", "issue"), vars(issue)));
        // P-2's parent P-1 is a Bug, type id 1, so 'parent' with 'in' passes for the sub-task.
        assertTrue(passes(args("extender-issue-is-in-issue-type-condition", "selectedIssueTypes", "1", "operator", "in",
                "issueToCheck", "parent"), vars(subTask)));
        // P-1 is no sub-task: it has no parent to check
        assertFalse(passes(args("extender-issue-is-in-issue-type-condition", "selectedIssueTypes", "1", "operator", "notIn",
                "issueToCheck", "parent"), vars(issue)));
    }

    @Test
    public void statusOfTheSubTasks() throws Exception {
        // P-2, P-1's only sub-task, is in status 10001 (Done) while P-1 itself is Open, so the
        // same status list passes for 'sub-tasks' and fails for 'issue'.
        assertTrue(passes(args("extender-issue-is-in-status-condition", "selectedStatuses", "10001", "operator", "in",
                "issueToCheck", "sub-tasks"), vars(issue)));
        assertFalse(passes(args("extender-issue-is-in-status-condition", "selectedStatuses", "10001", "operator", "in",
                "issueToCheck", "issue"), vars(issue)));
    }

    @Test
    public void statusCategoryOfTheIssue() throws Exception {
        // P-1 is Open, whose category key is 'new', so notIn 'new,done' fails and notIn 'done'
        // passes.
        assertFalse(passes(args("extender-issue-is-in-status-category-condition", "selectedStatusesCategory", "new,done",
                "operator", "notIn", "issueToCheck", "issue"), vars(issue)));
        assertTrue(passes(args("extender-issue-is-in-status-category-condition", "selectedStatusesCategory", "done",
                "operator", "notIn", "issueToCheck", "issue"), vars(issue)));
    }

    @Test
    public void mathExpressionOverAFieldMustGiveOne() throws Exception {
        issue.setCustomFieldValue(score, 7.0);
        // @id@ refers to the field's value by its numeric id. With score 7.0, '> 5' gives 1 and
        // passes, '> 9' gives 0 and fails, and an empty expression fails. Score keeps 7.0 after
        // this test.
        String expression = "@" + score.getIdAsLong() + "@ > 5";
        assertTrue(passes(args("extender-math-condition", "mathExpression", expression, "checkValue", "yes"), vars(issue)));
        assertFalse(passes(args("extender-math-condition", "mathExpression", "@" + score.getIdAsLong() + "@ > 9",
                "checkValue", "yes"), vars(issue)));
        assertFalse(passes(args("extender-math-condition", "mathExpression", "", "checkValue", "yes"), vars(issue)));
    }

    @Test
    public void mathSyntaxIsCorrectOnlyForAnExpressionThatGivesZeroOrOne() {
        String id = "@" + score.getIdAsLong() + "@";
        // The edit parameters report in mathSyntax whether the expression gives 0 or 1: the
        // comparison '> 5' yields TRUE and the sum '+ 5' yields FALSE. The math validator module
        // is expected to make the same check.
        assertEquals(Boolean.TRUE, module("extender-math-condition").getModule().getVelocityParams("edit-parameters",
                condition(args("extender-math-condition", "mathExpression", id + " > 5", "checkValue", ""))).get("mathSyntax"));
        assertEquals(Boolean.FALSE, module("extender-math-condition").getModule().getVelocityParams("edit-parameters",
                condition(args("extender-math-condition", "mathExpression", id + " + 5", "checkValue", ""))).get("mathSyntax"));
        assertEquals(Boolean.FALSE, module("extender-math-validator").getModule().getVelocityParams("edit-parameters",
                validator(args("extender-math-validator", "mathExpression", id + " + 5", "checkValue", ""))).get("mathSyntax"));
    }

    @Test
    public void previousStatusOfTheIssue() throws Exception {
        // One change item moves P-1 from Open (1) to In Progress (3). So status 1 is its most
        // recent previous status, 3 was never a previous status, and P-2 has no history at all.
        ComponentAccessor.getComponent(ChangeHistoryManager.class).addChangeHistory(new ChangeHistory(issue.getId(), admin,
                new Timestamp(System.currentTimeMillis()), Arrays.asList(new ChangeItemBean("jira", "status", "1", "Open", "3", "In Progress"))));
        assertTrue(passes(args("extender-previous-issue-status-condition", "selectedStatus", "1", "mostRecent", "yes"), vars(issue)));
        assertFalse(passes(args("extender-previous-issue-status-condition", "selectedStatus", "3", "mostRecent", "no"), vars(issue)));
        assertFalse(passes(args("extender-previous-issue-status-condition", "selectedStatus", "1", "mostRecent", "yes"), vars(subTask)));
    }

    @Test
    public void templateRunsTheConditionsItHolds() throws Exception {
        WorkflowFunctionHelper helper = host.getComponent(WorkflowFunctionHelper.class);
        // Before activeTemplate(true, ...) the template condition must fail, and after it the same
        // args must pass; an empty templateId fails.
        String id = template(helper, "condition",
                condition(args("extender-user-is-in-group-condition", "selectedGroups", "testers", "operator", "in")));
        Map<String, Object> args = args("extender-template-condition", "templateId", id);
        // The module's factory is expected to store the form's templateId under
        // conditionExtenderTemplateId.
        assertEquals(id, args.get("conditionExtenderTemplateId"));
        assertFalse(passes(args, vars(issue)));
        assertTrue(view("extender-template-condition", condition(args)).contains("condition template"));
        helper.activeTemplate(true, "condition", Long.valueOf(id));
        assertTrue(passes(args, vars(issue)));
        assertFalse(passes(args("extender-template-condition", "templateId", ""), vars(issue)));
    }

    @Test
    public void userIsInAUserOrGroupField() throws Exception {
        // Either field can supply the match: teams holding developers (admin's group) or approver
        // holding admin each makes the check pass. Both fields are set back to null at the end.
        Map<String, Object> args = args("extender-user-is-in-cf-condition", "selectedCFs",
                approver.getIdAsLong() + "," + teams.getIdAsLong(), "operator", "in");
        assertFalse(passes(args, vars(issue)));
        issue.setCustomFieldValue(teams, new ArrayList<>(Collections.singletonList(developers)));
        assertTrue(passes(args, vars(issue)));
        issue.setCustomFieldValue(teams, null);
        issue.setCustomFieldValue(approver, admin);
        assertTrue(passes(args, vars(issue)));
        issue.setCustomFieldValue(approver, null);
    }

    @Test
    public void userIsInAGroup() throws Exception {
        Map<String, Object> args = args("extender-user-is-in-group-condition", "selectedGroups", "testers,developers", "operator", "in");
        assertTrue(passes(args, vars(issue)));
        // Running as jdoe, whom seed puts in no group, 'in testers,developers' fails and 'notIn
        // developers' passes.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(jdoe);
        try {
            assertFalse(passes(args, vars(issue)));
            assertTrue(passes(args("extender-user-is-in-group-condition", "selectedGroups", "developers", "operator", "notIn"), vars(issue)));
        } finally {
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(admin);
        }
    }

    @Test
    public void userIsInAProjectRoleOrLeadsTheProject() throws Exception {
        ProjectRoleManager roles = ComponentAccessor.getComponent(ProjectRoleManager.class);
        // A fresh role with no members fails until admin is added to it for project P. 'Project
        // Lead' passes for jdoe, whom seed makes the lead of P.
        ProjectRole reviewers = roles.createRole(new ProjectRoleImpl("Reviewers", ""));
        Map<String, Object> args = args("extender-user-is-in-role-condition", "selectedRoles", reviewers.getId().toString(), "operator", "in");
        assertFalse(passes(args, vars(issue)));
        roles.addUserToProjectRole(admin, reviewers, project);
        assertTrue(passes(args, vars(issue)));
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(jdoe);
        try {
            assertTrue(passes(args("extender-user-is-in-role-condition", "selectedRoles", "Project Lead", "operator", "in"), vars(issue)));
        } finally {
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(admin);
        }
    }

    @Test
    public void userPropertyMatchesTheRegularExpression() throws Exception {
        ComponentAccessor.getComponent(UserPropertyManager.class).getPropertySet(jdoe).setString("team", "core");
        issue.setCustomFieldValue(approver, jdoe);
        // selectedCF goes in as the field's id, and the factory is expected to store the field's
        // name, 'Approver'. The approver, jdoe with team=core, matches 'co.*', but the current
        // user admin has no team property, so 'currentUser' fails.
        Map<String, Object> args = args("extender-user-properties-condition", "selectedCF", approver.getId(), "property", "team",
                "regexp", "co.*");
        assertEquals("Approver", args.get("selectedCF"));
        assertTrue(passes(args, vars(issue)));
        assertFalse(passes(args("extender-user-properties-condition", "selectedCF", "currentUser", "property", "team",
                "regexp", "co.*"), vars(issue)));
        issue.setCustomFieldValue(approver, null);
    }
}
