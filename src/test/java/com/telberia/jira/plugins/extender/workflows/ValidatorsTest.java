/*
 * Runs each of the plugin's validators with a valid licence against the seeded issue and checks
 * the exact error text, or null when the transition may pass. Every test goes through errors(),
 * which turns the InvalidInputException into one string. All tests share the static issue and
 * host, so a test that changes a field puts it back before it ends.
 */
package com.telberia.jira.plugins.extender.workflows;

import static com.telberia.jira.plugins.extender.workflows.Transition.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.opensymphony.workflow.InvalidInputException;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.JiraStandIn;
import standin.TestHost;

/** The plugin's workflow validators, each made from its module and run on a transition of P-1 by admin. */
public class ValidatorsTest {
    /**
     * Kept so tests can fetch plugin components, such as WorkflowFunctionHelper, from the running
     * host.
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

    /** The errors of the validation (generic errors, then field errors), or null when it passes. */
    private static String errors(Map<String, Object> args) throws Exception {
        // A validator that returns normally means the transition passes; anything other than
        // InvalidInputException still fails the test.
        try {
            validate(args, vars(issue));
            return null;
        } catch (InvalidInputException e) {
            // Prints the generic error list, a space, then the field error map, so "[Description
            // is required.] {}" means one generic error and no errors bound to fields.
            return e.getGenericErrors() + " " + e.getErrors();
        }
    }

    @Test
    public void addNotesAndFormatValidationMessageLetTheTransitionPass() throws Exception {
        assertEquals(null, errors(args("extender-add-notes-validator", "notes", "Check the logs", "notesStyle", "info")));
        Map<String, Object> args = args("extender-format-validation-message-validator", "toHtml", "yes", "messageType", "warning");
        assertEquals(null, errors(args));
        // The validator leaves its arguments as given, so the message type chosen in the
        // configuration survives the run.
        assertEquals("warning", args.get("messageType"));
    }

    @Test
    public void compareDateOfTwoFieldsOrWithAnExpression() throws Exception {
        issue.setDueDate(Timestamp.valueOf("2030-01-10 12:00:00"));
        issue.setCustomFieldValue(start, Timestamp.valueOf("2030-01-20 08:00:00"));
        // The due date of 10 January is not after the Start date of 20 January, so the >
        // comparison fails with the default message naming both fields.
        assertEquals("[Due Date must be greater than Start] {}", errors(args("extender-compare-date-validator", "dateOne", "duedate",
                "condition", ">", "compareWith", "date", "dateTwo", start.getId(), "includeTime", "no", "expression", "",
                "validationMessage", "", "bindToFields", "no")));
        // Comparing the same due date with the expression instead of a second field passes.
        assertEquals(null, errors(args("extender-compare-date-validator", "dateOne", "duedate", "condition", ">",
                "compareWith", "expression", "dateTwo", "", "includeTime", "no", "expression", "+1d", "validationMessage", "",
                "bindToFields", "no")));
        issue.setDueDate(null);
        // With no due date there is nothing to compare, and the validator reports the field as
        // required instead.
        assertEquals("[Due Date is required.] {}", errors(args("extender-compare-date-validator", "dateOne", "duedate",
                "condition", ">", "compareWith", "expression", "dateTwo", "", "includeTime", "yes", "expression", "now",
                "validationMessage", "", "bindToFields", "no")));
    }

    @Test
    public void disabledValidatorLetsTheTransitionPass() throws Exception {
        // The serialised descriptor of a required-field validator is stored in the disabled
        // validator's xml argument, and the held check must not run.
        String held = validator(args("extender-field-required-validator", "selectedCFs", "description")).asXML();
        assertEquals(null, errors(args("extender-disabled-function-validator", "xml", held)));
    }

    @Test
    public void requiredFieldsMustHoldAValueEveryTime() throws Exception {
        Map<String, Object> args = args("extender-field-required-validator", "selectedCFs", "summary,description",
                "validationMessage", "", "bindToFields", "no", "skipCloneIssue", "no");
        assertEquals("[Description is required.] {}", errors(args));
        // a validator keeps its errors, so the host makes a new one for each transition
        assertEquals("[Description is required.] {}", errors(args));
        issue.setDescription("Steps to reproduce");
        assertEquals(null, errors(args));
        // Resets the shared issue so later tests again see an empty description.
        issue.setDescription(null);
    }

    @Test
    public void mathExpressionMustGiveOne() throws Exception {
        issue.setCustomFieldValue(score, 7.0);
        // Score is 7, so "7 > 10" is false; the @id@ token in the message is replaced by the field
        // name, giving "Score must be above 10".
        assertEquals("[Score must be above 10] {}", errors(args("extender-math-validator", "mathExpression",
                "@" + score.getIdAsLong() + "@ > 10", "checkValue", "yes", "validationMessage", "@" + score.getIdAsLong() + "@ must be above 10")));
        // 7 > 5 holds, so the same field passes with a lower bound.
        assertEquals(null, errors(args("extender-math-validator", "mathExpression", "@" + score.getIdAsLong() + "@ > 5",
                "checkValue", "yes", "validationMessage", "")));
    }

    @Test
    public void previousStatusMustBeTheSelectedOne() throws Exception {
        Map<String, Object> args = args("extender-previous-issue-status-validator", "selectedStatus", "1", "mostRecent", "yes",
                "validationMessage", "");
        // The issue has no status change yet, so there is no previous status of Open to match.
        assertEquals("[The previous status does not meet the validation.] {}", errors(args));
        // Records a move from status 1 (Open) to 3, which makes Open the most recent previous
        // status.
        ComponentAccessor.getComponent(ChangeHistoryManager.class).addChangeHistory(new ChangeHistory(issue.getId(), admin,
                new Timestamp(System.currentTimeMillis()), Arrays.asList(new ChangeItemBean("jira", "status", "1", "Open", "3", "In Progress"))));
        assertEquals(null, errors(args));
    }

    @Test
    public void fieldMustMatchTheRegularExpression() throws Exception {
        Map<String, Object> args = args("extender-regexp-checker-validator", "selectedCF", "summary", "regexp", "[A-Z]+-\\d+ .*",
                "validationMessage", "", "bindToFields", "no");
        // Building the arguments also copies the selected field into selectedCFid.
        assertEquals("summary", args.get("selectedCFid"));
        // The seeded summary has no key such as "P-7" in front, so the pattern fails.
        assertEquals("[Summary does not match defined criteria.] {}", errors(args));
        issue.setSummary("P-7 Login fails");
        assertEquals(null, errors(args));
        // Restores the summary that does not match, for the other tests.
        issue.setSummary("Login fails");
    }

    @Test
    public void templateRunsTheValidatorsItHolds() throws Exception {
        WorkflowFunctionHelper helper = host.getComponent(WorkflowFunctionHelper.class);
        String id = template(helper, "validator", validator(args("extender-field-required-validator", "selectedCFs", "description",
                "validationMessage", "Describe the bug", "bindToFields", "no", "skipCloneIssue", "no")));
        Map<String, Object> args = args("extender-template-validator", "templateId", id);
        // The template carries its validator's own message, so that text is reported instead of
        // the default.
        assertEquals("[Describe the bug] {}", errors(args));
        // After this call on the template's id, the template validator stops reporting the held
        // validator's error.
        helper.activeTemplate(true, "validator", Long.valueOf(id));
        assertEquals(null, errors(args));
    }

    @Test
    public void usersInFieldsMustBeActive() throws Exception {
        // The last constructor flag is false, and the validator treats this user as not active.
        ApplicationUser gone = new ApplicationUser(99L, "gone", "gone", "Gone", "gone@example.com", false);
        ComponentAccessor.getUserManager().addUser(gone, "x");
        Map<String, Object> args = args("extender-user-in-field-must-be-active-validator", "selectedCFs",
                approver.getId() + ",assignee", "validationMessage", "", "bindToFields", "no");
        issue.setAssignee(jdoe);
        issue.setCustomFieldValue(approver, gone);
        // Only Approver is named, because the assignee jdoe passes the check.
        assertEquals("[Approver must be active.] {}", errors(args));
        issue.setCustomFieldValue(approver, admin);
        assertEquals(null, errors(args));
        issue.setCustomFieldValue(approver, null);
        // Clears both user fields so the shared issue is left as it was.
        issue.setAssignee(null);
    }

    @Test
    public void userPropertyMustMatchTheRegularExpression() throws Exception {
        Map<String, Object> args = args("extender-user-properties-validator", "selectedCF", "currentUser", "property", "team",
                "regexp", "core|web", "validationMessage", "", "bindToFields", "no");
        // admin has no team property yet; the double space comes from an empty part of the default
        // message.
        assertEquals("[Current user  property does not match defined criteria.] {}", errors(args));
        // "web" matches the alternation core|web, so the next run passes.
        ComponentAccessor.getComponent(UserPropertyManager.class).getPropertySet(admin).setString("team", "web");
        assertEquals(null, errors(args));
    }

    @Test
    public void errorsBoundToTheFieldsOnTheTransitionScreen() throws Exception {
        try {
            validate(args("extender-field-required-validator", "selectedCFs", "description," + notes.getId(), "validationMessage", "",
                    "bindToFields", "yes", "skipCloneIssue", "no"), vars(issue));
            // Reaching this line means the validator did not reject the empty fields.
            fail();
        } catch (InvalidInputException e) {
            // With bindToFields set, Description is reported against its field id while Notes goes
            // to the generic errors.
            assertEquals(Collections.singletonMap("description", "Description is required."), e.getErrors());
            assertEquals(Collections.singletonList("Notes is required."), e.getGenericErrors());
        }
    }
}
