/*
 * Runs each post-function of the plugin through the OSWorkflow TypeResolver on transition 11 of
 * P-1, with args built from its module as the edit form would save them. Each test checks the
 * effect on the issue, its change history, users, groups, user properties or the plugin's message
 * store. Transition.seed creates the project, issues, users and fields once per class, and all
 * tests share them. saved() clears the issue's modified-field map before every test. Several tests
 * set the fields they used back to null at the end.
 */
package com.telberia.jira.plugins.extender.workflows;

import static com.telberia.jira.plugins.extender.workflows.Transition.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelScheme;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.JiraStandIn;
import standin.TestHost;

/** The plugin's post-functions, each made from its module and run on a transition of P-1 by admin. */
public class PostFunctionsTest {
    /**
     * Kept so tests can fetch plugin components, such as WorkflowFunctionHelper and ToolsHelper,
     * from the running host.
     */
    private static JiraStandIn host;

    @BeforeClass
    public static void start() throws Exception {
        host = TestHost.start(true);
        seed();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    /** Each transition starts on the saved issue. */
    @Before
    public void saved() {
        // Tests assert on this map, so entries left by an earlier test would change what they see.
        issue.getModifiedFields().clear();
    }

    /**
     * Reads a user's property set through UserPropertyManager, to check what the property
     * functions wrote.
     */
    private static PropertySet properties(com.atlassian.jira.user.ApplicationUser user) {
        return ComponentAccessor.getComponent(UserPropertyManager.class).getPropertySet(user);
    }

    @Test
    public void addNotesChangesNothing() throws Exception {
        execute(args("extender-add-notes-post-function", "notes", "Mails the team", "notesStyle", "info"), vars(issue));
        // An empty modified-field map shows that the notes function changed no field.
        assertTrue(issue.getModifiedFields().isEmpty());
    }

    @Test
    public void functionDisabledByTheWorkflowToolsDoesNothingAndShowsWhatItHolds() throws Exception {
        WorkflowFunctionHelper helper = host.getComponent(WorkflowFunctionHelper.class);
        // The set-property function becomes post-function 0 of transition 11 in a workflow built
        // from its XML. After disableFunction, entry 0 of that list is expected to be the disabled
        // function. Running its args must leave admin's 'paused' property unset.
        JiraWorkflow workflow = helper.getConfigurableJiraWorkflow(workflow("postFunction", function(args(
                "extender-set-user-properties-post-function", "selectedCF", "currentUser", "property", "paused", "selectedCFs", "",
                "from", "statictext", "statictext", "yes")).asXML()));
        List<Object> postFunctions = helper.getActionDescriptor(workflow, 11).getUnconditionalResult().getPostFunctions();
        helper.disableFunction(postFunctions, helper.getWorkflowFunctionForDisableFunction(workflow, 11, "postFunction", 0, ""), 0, "postFunction");
        FunctionDescriptor disabled = (FunctionDescriptor) postFunctions.get(0);
        execute(disabled.getArgs(), vars(issue));
        assertNull(properties(admin).getString("paused"));
        assertTrue(view("extender-disabled-function-post-function", disabled).contains("Sets the property <b>paused</b>"));
    }

    @Test
    public void usersOfFieldsAreAddedToAndRemovedFromGroups() throws Exception {
        GroupManager groups = ComponentAccessor.getGroupManager();
        // testers is created here. The first run adds the users of assignee (jdoe) and approver
        // (admin) to it from the static group list. The second run removes only the assignee,
        // taking the group from the teams field, so admin stays in testers.
        groups.createGroup("testers");
        issue.setAssignee(jdoe);
        issue.setCustomFieldValue(approver, admin);
        execute(args("extender-add-remove-user-from-to-group-post-function", "selectedCFs", "assignee," + approver.getId(),
                "to", "group", "selectedGroups", "testers", "selectedCfGroups", "", "action", "added"), vars(issue));
        assertTrue(groups.isUserInGroup(jdoe, "testers"));
        assertTrue(groups.isUserInGroup(admin, "testers"));
        issue.setCustomFieldValue(teams, new ArrayList<>(Arrays.asList(groups.getGroup("testers"))));
        execute(args("extender-add-remove-user-from-to-group-post-function", "selectedCFs", "assignee", "to", "field",
                "selectedGroups", "", "selectedCfGroups", teams.getId(), "action", "removed"), vars(issue));
        assertFalse(groups.isUserInGroup(jdoe, "testers"));
        assertTrue(groups.isUserInGroup(admin, "testers"));
        issue.setAssignee(null);
        issue.setCustomFieldValue(approver, null);
        issue.setCustomFieldValue(teams, null);
    }

    @Test
    public void clearedFieldsAreSavedOnTheCreateTransition() throws Exception {
        // actionId 1 is the Create action of the workflow that vars holds. On it, the cleared
        // description must also reach the change history, whose last item keeps the old value
        // 'Steps'.
        issue.setDescription("Steps");
        issue.setCustomFieldValue(notes, "Seen on prod");
        // Calling saved() here makes the description and notes count as stored values, not screen
        // edits.
        saved();
        Map<String, Object> vars = vars(issue);
        vars.put("actionId", 1);
        execute(args("extender-clear-field-post-function", "selectedCFs", "description," + notes.getId()), vars);
        assertNull(issue.getDescription());
        assertNull(issue.getCustomFieldValue(notes));
        List<ChangeItemBean> saved = ComponentAccessor.getComponent(ChangeHistoryManager.class).getChangeItemsForField(issue, "description");
        assertEquals("Steps", saved.get(saved.size() - 1).getFromString());
    }

    @Test
    public void messageForTheUserWithTheTransitionComment() throws Exception {
        Map<String, Object> vars = vars(issue);
        // The transition comment goes into vars under 'comment'. #summary# and #comment# in the
        // body are expected to become P-1's summary and that comment.
        vars.put("comment", "Deployed");
        execute(args("extender-display-message-post-function", "body", "Fixed #summary#: #comment#", "title", "Done",
                "type", "success", "autoClose", "yes", "width", "", "renderer", "html"), vars);
        // Messages are stored under user name @@ issue key. The first five entries of a stored
        // message are issue key, type, rendered body, title and autoClose.
        List<Object> messages = host.getComponent(ToolsHelper.class).getMessage("admin@@P-1");
        assertEquals(1, messages.size());
        List<?> message = (List<?>) messages.get(0);
        assertEquals(Arrays.asList("P-1", "success", "Fixed Login fails: Deployed", "Done", "yes"), message.subList(0, 5));
    }

    @Test
    public void userPropertyIsCopiedToAField() throws Exception {
        properties(jdoe).setString("team", "core");
        issue.setCustomFieldValue(approver, jdoe);
        // approver holds jdoe, whose team property 'core' must be written to notes after the
        // prefix.
        execute(args("extender-get-user-properties-post-function", "selectedCF", approver.getId(), "property", "team",
                "selectedCFs", notes.getId(), "prefix", "Team: "), vars(issue));
        assertEquals("Team: core", issue.getCustomFieldValue(notes));
        issue.setCustomFieldValue(approver, null);
    }

    @Test
    public void mathResultIsWrittenToAField() throws Exception {
        issue.setCustomFieldValue(score, 7.0);
        // With score 7.0, the expression gives 7 * 2 + 1 = 15, which is written back to the same
        // field.
        execute(args("extender-math-post-function", "mathExpression", "@" + score.getIdAsLong() + "@ * 2 + 1",
                "checkValue", "yes", "selectedCFs", score.getId()), vars(issue));
        assertEquals(15.0, issue.getCustomFieldValue(score));
    }

    @Test
    public void issueIsReindexed() throws Exception {
        execute(args("extender-reindex-issue-post-function"), vars(issue));
        // The indexing service records the ids it reindexed, and only P-1 is expected.
        assertEquals(Arrays.asList(issue.getId()), ComponentAccessor.getComponent(IssueIndexingService.class).getReindexedIssueIds());
    }

    @Test
    public void changedFieldsAreResetToTheirOldValues() throws Exception {
        // summary and notes are listed, score is not. The listed two must return to their saved
        // values, 'Login fails' and the notes held before. Score keeps 3.0 and remains the only
        // modified field.
        Object savedNotes = issue.getCustomFieldValue(notes);
        issue.setSummary("Changed on the screen");
        issue.setCustomFieldValue(notes, "typed on the screen");
        issue.setCustomFieldValue(score, 3.0);
        Map<String, Object> args = args("extender-reset-field-post-function", "selectedCFs", "summary," + notes.getId());
        execute(args, vars(issue));
        assertEquals("Login fails", issue.getSummary());
        assertEquals(savedNotes, issue.getCustomFieldValue(notes));
        assertEquals(3.0, issue.getCustomFieldValue(score));
        assertEquals(Arrays.asList(score.getId()), new ArrayList<>(issue.getModifiedFields().keySet()));
        // The view is expected to join the field names with a comma inside bold tags.
        assertTrue(view("extender-reset-field-post-function", function(args)).contains("<b>Summary, Notes</b>"));
    }

    @Test
    public void groupsOfTheUserAreAddedToAGroupField() throws Exception {
        // The destination is empty. With 'add', teams must hold exactly admin's groups; with
        // 'remove', it must end empty.
        execute(args("extender-rewrite-user-groups-in-cf-post-function", "operator", "add", "selectedCFsSource", teams.getId(),
                "selectedCFsDestination", ""), vars(issue));
        assertEquals(new HashSet<>(ComponentAccessor.getGroupManager().getGroupsForUser(admin)),
                new HashSet<>((Collection<?>) issue.getCustomFieldValue(teams)));
        execute(args("extender-rewrite-user-groups-in-cf-post-function", "operator", "remove", "selectedCFsSource", teams.getId(),
                "selectedCFsDestination", ""), vars(issue));
        assertTrue(((Collection<?>) issue.getCustomFieldValue(teams)).isEmpty());
    }

    @Test
    public void securityLevelOfTheProjectSchemeIsSet() throws Exception {
        // Scheme 100, whose default level is 201, is attached to P, and level 300 belongs to
        // scheme 101. Setting 200 works, 300 is ignored and leaves 200, 'default' gives 201 and
        // 'none' clears the level.
        ComponentAccessor.getComponent(IssueSecuritySchemeManager.class).addIssueSecurityLevelScheme(
                new IssueSecurityLevelScheme(100L, "Internal", "", 201L));
        ComponentAccessor.getComponent(IssueSecuritySchemeManager.class).addSchemeToProject(project, 100L);
        IssueSecurityLevelManager levels = ComponentAccessor.getComponent(IssueSecurityLevelManager.class);
        levels.addSecurityLevel(new IssueSecurityLevel(200L, "Staff", "", 100L));
        levels.addSecurityLevel(new IssueSecurityLevel(201L, "Team", "", 100L));
        levels.addSecurityLevel(new IssueSecurityLevel(300L, "Other scheme", "", 101L));
        execute(args("extender-set-issue-security-field-post-function", "selectedSecurityLevel", "200"), vars(issue));
        assertEquals(Long.valueOf(200L), issue.getSecurityLevelId());
        execute(args("extender-set-issue-security-field-post-function", "selectedSecurityLevel", "300"), vars(issue));
        assertEquals(Long.valueOf(200L), issue.getSecurityLevelId());
        execute(args("extender-set-issue-security-field-post-function", "selectedSecurityLevel", "default"), vars(issue));
        assertEquals(Long.valueOf(201L), issue.getSecurityLevelId());
        execute(args("extender-set-issue-security-field-post-function", "selectedSecurityLevel", "none"), vars(issue));
        assertNull(issue.getSecurityLevelId());
    }

    @Test
    public void userPropertyIsSetFromAFieldOrAText() throws Exception {
        // With from 'field' the property takes the summary, and with 'statictext' it takes the
        // given text. Both runs write to the current user, admin.
        execute(args("extender-set-user-properties-post-function", "selectedCF", "currentUser", "property", "lastIssue",
                "selectedCFs", "summary", "from", "field", "statictext", ""), vars(issue));
        assertEquals("Login fails", properties(admin).getString("lastIssue"));
        execute(args("extender-set-user-properties-post-function", "selectedCF", "currentUser", "property", "lastIssue",
                "selectedCFs", "", "from", "statictext", "statictext", "none"), vars(issue));
        assertEquals("none", properties(admin).getString("lastIssue"));
    }

    @Test
    public void templateRunsThePostFunctionsItHolds() throws Exception {
        WorkflowFunctionHelper helper = host.getComponent(WorkflowFunctionHelper.class);
        // No activeTemplate call precedes execution here, yet the template's post-function must
        // still set admin's 'reviewed' property.
        String id = template(helper, "postFunction", function(args("extender-set-user-properties-post-function", "selectedCF",
                "currentUser", "property", "reviewed", "selectedCFs", "", "from", "statictext", "statictext", "yes")));
        Map<String, Object> args = args("extender-template-post-function", "templateId", id);
        // The factory is expected to store the form's templateId under
        // postFunctionExtenderTemplateId.
        assertEquals(id, args.get("postFunctionExtenderTemplateId"));
        execute(args, vars(issue));
        assertEquals("yes", properties(admin).getString("reviewed"));
    }

    @Test
    public void customFieldsAreUpdatedWithValuesAndExpressions() throws Exception {
        issue.setCustomFieldValue(score, 7.0);
        // Field and value pairs are numbered. Pair 1 sets notes to plain text. mathExpression2
        // 'yes' makes selectedValue2 an expression, so score 7.0 becomes 8.0.
        execute(args("extender-update-cf-value-post-function", "selectedCF1", notes.getIdAsLong().toString(), "selectedValue1",
                "Reviewed", "selectedCF2", score.getIdAsLong().toString(), "selectedValue2", "@" + score.getIdAsLong() + "@ + 1",
                "mathExpression2", "yes"), vars(issue));
        assertEquals("Reviewed", issue.getCustomFieldValue(notes));
        assertEquals(8.0, issue.getCustomFieldValue(score));
    }
}
