/*
 * Checks the plugin's web conditions the way the host evaluates a web item: `shows` builds each
 * condition through the autowiring bean factory, calls `init` with its parameters and then
 * `shouldDisplay` with a context map. The class is parameterized, so every test runs twice, once
 * on an unlicensed host and once on a licensed one. Most expectations are therefore the
 * condition's own rule ANDed with `licensed`. `start` boots TestHost with that flag, takes its
 * ExtenderConfiguration and logs in admin before each test, and `stop` clears the login before
 * stopping the host.
 */
package com.telberia.jira.plugins.extender.condition;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.ConfigurableJiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugin.web.Condition;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import standin.TestHost;

/** Each web condition as the host calls it (init, then shouldDisplay), on a host without and with a licence. */
@RunWith(Parameterized.class)
public class WebConditionsTest {
    /**
     * The two values give two runs, and the name pattern puts the flag into each test's reported
     * name, as in "licensed=true".
     */
    @Parameterized.Parameters(name = "licensed={0}")
    public static Object[] licences() {
        return new Object[] {false, true};
    }

    @Parameterized.Parameter
    public boolean licensed;

    /**
     * Comes from the host started for this run, and its setters change the settings the conditions
     * read on their next `shouldDisplay`.
     */
    private ExtenderConfiguration configuration;
    private ApplicationUser admin;

    @Before
    public void start() throws Exception {
        // The host must be running before any `ComponentAccessor` lookup, so this comes first.
        configuration = TestHost.start(licensed).getComponent(ExtenderConfiguration.class);
        admin = ComponentAccessor.getUserManager().getUserByName("admin");
        // Tests begin as admin, so user-based conditions start from an administrator unless a test
        // logs in someone else.
        login(admin);
    }

    @After
    public void stop() throws Exception {
        // Clearing the logged-in user before stopping keeps a test's last login out of the host's
        // shutdown.
        login(null);
        TestHost.stop();
    }

    @Test
    public void settingConditionsShowWhenTheirSettingIsTrue() {
        // Maps each setting-driven condition to the setter of its own setting, and insertion order
        // fixes which condition is checked first when a run fails.
        Map<Class<? extends Condition>, Consumer<String>> settings = new LinkedHashMap<>();
        settings.put(BulkMailConfigurationEnable.class, configuration::setBulkMailConfiguration);
        settings.put(HelperConfigurationEnable.class, configuration::setConfigurationHelperConfiguration);
        settings.put(LinkTargetConfigurationEnable.class, configuration::setLinkTargetConfiguration);
        settings.put(PacConfigurationEnable.class, configuration::setPacConfiguration);
        settings.put(ProjectAdministratorsCanViewProjectDocumentation.class, configuration::setProjectAdministratorsCanViewProjectDocumentation);
        settings.put(ProjectAdministratorsCanViewWorkflowDocumentation.class, configuration::setProjectAdministratorsCanViewWorkflowDocumentation);
        settings.put(SwitchSchemePreviewConfigurationEnable.class, configuration::setSwitchSchemePreviewConfiguration);
        settings.put(IssueIdHelperConfigurationEnable.class, configuration::setConfigurationIssueIdHelperConfiguration);
        for (Map.Entry<Class<? extends Condition>, Consumer<String>> setting : settings.entrySet()) {
            // Each condition sees "true" and then "false", so it ends the loop with its setting
            // off.
            for (String value : new String[] {"true", "false"}) {
                setting.getValue().accept(value);
                // The expected value is the setting AND the licence: with licensed=false and value
                // "true" the condition must hide, and only licensed=true with "true" shows.
                // "bindForUser" is "no" throughout, so the sharing path of the issue ID helper is
                // not taken here.
                assertEquals(setting.getKey().getSimpleName() + " " + value, value.equals("true") && licensed,
                        shows(setting.getKey(), Collections.singletonMap("bindForUser", "no"), context()));
            }
        }
        // HelperConfigurationDisabled inverts the helper setting: with it off it shows in both
        // runs, and with it on it shows only on the unlicensed host.
        configuration.setConfigurationHelperConfiguration("false");
        assertEquals(true, shows(HelperConfigurationDisabled.class, null, context()));
        configuration.setConfigurationHelperConfiguration("true");
        assertEquals(!licensed, shows(HelperConfigurationDisabled.class, null, context()));
        // NewSchemeAssociationEnable hides in both runs whatever the settings are.
        assertEquals(false, shows(NewSchemeAssociationEnable.class, null, context()));
        assertEquals(licensed, shows(LicenseIsValid.class, null, context()));
    }

    @Test
    public void userConditionsShowForAdministratorsOnly() {
        // jiraadmin's group gets ADMINISTER only, which makes him a Jira administrator but not a
        // system administrator. Admin passes both checks on the licensed host.
        ApplicationUser jiraAdmin = user("jiraadmin", "jira-admins-only");
        ComponentAccessor.getGlobalPermissionManager().addPermission(GlobalPermissionKey.ADMINISTER, "jira-admins-only");
        ApplicationUser jdoe = user("jdoe", "users");
        configuration.setSwitchSchemePreviewConfiguration("true");
        assertEquals(licensed, shows(UserIsAdministratorCondition.class, null, context()));
        assertEquals(licensed, shows(UserIsSystemAdministratorCondition.class, null, context()));
        login(jiraAdmin);
        assertEquals(licensed, shows(UserIsAdministratorCondition.class, null, context()));
        // This is where the two administrator conditions part: the Jira-only administrator fails
        // the system-administrator check even with a licence.
        assertEquals(false, shows(UserIsSystemAdministratorCondition.class, null, context()));
        assertEquals(licensed, shows(SwitchSchemePreviewConfigurationEnable.class, null, context()));
        // jdoe is in "users" without any global permission, so both administrator-gated conditions
        // hide for him in both runs.
        login(jdoe);
        assertEquals(false, shows(UserIsAdministratorCondition.class, null, context()));
        assertEquals(false, shows(SwitchSchemePreviewConfigurationEnable.class, null, context()));

        // the issue ID helper reaches other users where it is bound for them and the setting shares it
        configuration.setConfigurationIssueIdHelperConfiguration("true");
        // With the helper on and this property "true", jdoe sees the helper only where the item
        // passes bindForUser "yes". Setting the property to "false" then hides it even for "yes".
        ComponentAccessor.getApplicationProperties().setText("com.telberia.jira.plugins.extender.shareIssueIdHelperWithUsers", "true");
        assertEquals(licensed, shows(IssueIdHelperConfigurationEnable.class, Collections.singletonMap("bindForUser", "yes"), context()));
        assertEquals(false, shows(IssueIdHelperConfigurationEnable.class, Collections.singletonMap("bindForUser", "no"), context()));
        ComponentAccessor.getApplicationProperties().setText("com.telberia.jira.plugins.extender.shareIssueIdHelperWithUsers", "false");
        assertEquals(false, shows(IssueIdHelperConfigurationEnable.class, Collections.singletonMap("bindForUser", "yes"), context()));
    }

    @Test
    public void pageConditionsMatchTheRequestedPage() {
        // Sets the current request's path. The second argument is the session's original user,
        // left null here.
        TestHost.request("/secure/admin/ViewWorkflowSchemes!default.jspa", null);
        // PageCondition takes a comma list and matches whole page names: "ViewWorkflowSchemes"
        // matches this path, while "ViewWorkflowScheme" alone does not.
        assertEquals(licensed, shows(PageCondition.class, param("ViewScreens,ViewWorkflowSchemes"), context()));
        assertEquals(false, shows(PageCondition.class, param("ViewWorkflowScheme"), context()));
        // The StartsWith variant matches on a prefix, so "ViewWorkflow" is enough, but "Edit" is
        // not.
        assertEquals(licensed, shows(PageConditionStartsWith.class, param("ViewScreens,ViewWorkflow"), context()));
        assertEquals(false, shows(PageConditionStartsWith.class, param("Edit"), context()));
        // UrlCondition's list "secure,admin" fits this path and "secure,projects" does not. With
        // no parameters at all it still shows when licensed.
        assertEquals(licensed, shows(UrlCondition.class, param("secure,admin"), context()));
        assertEquals(false, shows(UrlCondition.class, param("secure,projects"), context()));
        assertEquals(licensed, shows(UrlCondition.class, Collections.emptyMap(), context()));

        // the plugin's own pages match without a licence too
        TestHost.request("/secure/ExtenderAdminAction.jspa", null);
        // The plugin's own action page matches without a licence, so this expects true in both
        // runs.
        assertEquals(true, shows(PageCondition.class, param("ExtenderBackupRestore,ExtenderAdminAction"), context()));
    }

    @Test
    public void changeContextBackShowsWhileTheSessionHoldsTheOriginalUser() {
        // The back-link needs an original user in the session that resolves to a real user: no
        // user and the unknown "ghost" both hide it, and "admin" shows it.
        TestHost.request("/secure/Dashboard.jspa", null);
        assertEquals(false, shows(ChangeContextBackCondition.class, null, context()));
        TestHost.request("/secure/Dashboard.jspa", "ghost");
        assertEquals(false, shows(ChangeContextBackCondition.class, null, context()));
        TestHost.request("/secure/Dashboard.jspa", "admin");
        assertEquals(true, shows(ChangeContextBackCondition.class, null, context()));
    }

    @Test
    public void issueConditionsAnswerForTheIssuesWorkflowAndProject() throws Exception {
        // Registers project PRJ and its issue PRJ-1 so the issue conditions can reach the issue's
        // project, workflow scheme and workflow.
        Project project = new Project(10000L, "PRJ", "Project");
        ComponentAccessor.getProjectManager().addProject(project);
        MutableIssue issue = new MutableIssue(10001L, "PRJ-1", project, new IssueType("1", "Bug", "", "", false), null);
        ComponentAccessor.getIssueManager().addIssue(issue);
        WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
        // The Start transition (id 11) carries the extender colour meta, which is what
        // IssueWorkflowHasTransitionPropertiesCondition looks for.
        workflowManager.createWorkflow(admin, new ConfigurableJiraWorkflow("Bug flow", WorkflowLoader.load(new ByteArrayInputStream(
                workflow("<meta name=\"extender.transition.color\">#ff0000,#ffffff</meta>").getBytes(StandardCharsets.UTF_8)), false),
                workflowManager));
        WorkflowSchemeManager schemes = ComponentAccessor.getWorkflowSchemeManager();
        // The null key maps the workflow as the scheme's default, so it covers PRJ-1's issue type.
        schemes.addSchemeToProject(project, schemes.createScheme("Bug scheme", "", Collections.singletonMap(null, "Bug flow")));
        // A fresh mutable map, because the issue and the project have to be put into it.
        Map<String, Object> context = context();
        context.put("issue", issue);
        context.put("project", project);
        assertEquals(licensed, shows(IssueWorkflowHasTransitionPropertiesCondition.class, null, context));

        // With the old-transitions setting on, the condition follows the licence. A project list
        // naming only "OTHER" then excludes PRJ, so it hides in both runs.
        configuration.setConfigurationIssueViewOldTransitionsConfiguration("true");
        assertEquals(licensed, shows(IssueViewOldTransitionsConfigurationEnable.class, null, context));
        configuration.setIssueViewOldTransitionProject(Collections.singletonList("OTHER"));
        assertEquals(false, shows(IssueViewOldTransitionsConfigurationEnable.class, null, context));

        // Recreating "Bug flow" with an empty `transitionMeta` removes the colour meta, and the
        // properties condition must then hide.
        workflowManager.deleteWorkflow(workflowManager.getWorkflow("Bug flow"));
        workflowManager.createWorkflow(admin, new ConfigurableJiraWorkflow("Bug flow", WorkflowLoader.load(new ByteArrayInputStream(
                workflow("").getBytes(StandardCharsets.UTF_8)), false), workflowManager));
        assertEquals(false, shows(IssueWorkflowHasTransitionPropertiesCondition.class, null, context));
    }

    /** A condition made by the start's wiring, as the host makes the condition of a web item. */
    private static boolean shows(Class<? extends Condition> type, Map<String, String> params, Map<String, Object> context) {
        // `createBean` autowires the condition's dependencies from the host's wiring, as the host
        // does for a web item.
        Condition condition = ComponentAccessor.getComponent(AutowireCapableBeanFactory.class).createBean(type);
        // `init` runs before `shouldDisplay`, and several callers pass null parameters.
        condition.init(params);
        return condition.shouldDisplay(context);
    }

    /**
     * Returns a new HashMap on each call, because the issue test adds entries to its context.
     */
    private static Map<String, Object> context() {
        return new HashMap<>();
    }

    /**
     * Wraps a comma-separated list under the "context" key used by the page and URL conditions.
     */
    private static Map<String, String> param(String context) {
        return Collections.singletonMap("context", context);
    }

    private static void login(ApplicationUser user) {
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(user);
    }

    private static ApplicationUser user(String name, String group) {
        ApplicationUser user = new ApplicationUser(name, name, name + "@example.com");
        ComponentAccessor.getUserManager().addUser(user, "secret");
        // A new group is created on each call, so every call here passes a different group name.
        ComponentAccessor.getGroupManager().addUserToGroup(user, ComponentAccessor.getGroupManager().createGroup(group));
        return user;
    }

    /**
     * Builds a one-step workflow: Create enters step 1 "Open", and action 11 "Start" leads back to
     * step 1. `transitionMeta` is inserted inside Start, ahead of its results.
     */
    private static String workflow(String transitionMeta) {
        return "<workflow><initial-actions><action id=\"1\" name=\"Create\"><results>"
                + "<unconditional-result old-status=\"null\" status=\"open\" step=\"1\"/></results></action></initial-actions>"
                + "<steps><step id=\"1\" name=\"Open\"><meta name=\"jira.status.id\">1</meta><actions>"
                + "<action id=\"11\" name=\"Start\">" + transitionMeta + "<results>"
                + "<unconditional-result old-status=\"null\" status=\"open\" step=\"1\"/></results></action>"
                + "</actions></step></steps></workflow>";
    }
}
