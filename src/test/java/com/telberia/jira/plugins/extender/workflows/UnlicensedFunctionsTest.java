/*
 * Checks that the plugin's workflow functions hold back when the host runs without a valid
 * licence. Conditions refuse the transition unless the group condition uses the notIn operator, a
 * validator lets an empty required field through, and a post-function leaves the user property
 * unset. Both tests share one host that is started and seeded once for the class.
 */
package com.telberia.jira.plugins.extender.workflows;

import static com.telberia.jira.plugins.extender.workflows.Transition.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.UserPropertyManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestHost;

/** Without a valid licence of the plugin, its workflow functions hold back: they block, pass or do nothing. */
public class UnlicensedFunctionsTest {
    @BeforeClass
    public static void start() throws Exception {
        // The false flag starts the host without a valid plugin licence; the licensed tests pass
        // true.
        TestHost.start(false);
        seed();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    @Test
    public void conditionsFailOrPassOnlyWithNotIn() throws Exception {
        assertFalse(passes(args("extender-user-is-in-group-condition", "selectedGroups", "developers", "operator", "in"), vars(issue)));
        // Unlicensed, the group condition answers false, so the notIn operator inverts that into a
        // pass.
        assertTrue(passes(args("extender-user-is-in-group-condition", "selectedGroups", "developers", "operator", "notIn"), vars(issue)));
        assertFalse(passes(args("extender-current-user-is-condition", "selectedUser", "admin"), vars(issue)));
        assertFalse(passes(args("extender-hide-transition-condition"), vars(issue)));
        // The condition's input-parameters page warns that the licence is not valid.
        assertTrue(module("extender-user-is-in-group-condition").getHtml("input-parameters", null).contains("licence is not valid"));
    }

    @Test
    public void validatorsAndPostFunctionsDoNothing() throws Exception {
        // This would fail with a required-field error under a licence, but here it returns without
        // throwing.
        validate(args("extender-field-required-validator", "selectedCFs", "description", "validationMessage", "",
                "bindToFields", "no", "skipCloneIssue", "no"), vars(issue));
        execute(args("extender-set-user-properties-post-function", "selectedCF", "currentUser", "property", "team",
                "selectedCFs", "", "from", "statictext", "statictext", "core"), vars(issue));
        // The post-function would have stored the static text "core" as the current user's team
        // property, so a null proves it did nothing.
        assertNull(ComponentAccessor.getComponent(UserPropertyManager.class).getPropertySet(admin).getString("team"));
    }
}
