/*
 * Tests the /issueHelper endpoints: name-to-ID pickers for many kinds of configuration object,
 * option lookups, and per-issue views of configuration, hidden fields, IDs and transition checks.
 * start builds one shared fixture: issue P-1, a Bug in project P, carrying three custom fields,
 * namely cascading select Region, select Size with a German name, and text field Legacy whose
 * context is another project. It also builds a view screen inside a screen scheme, a described
 * layout item, issue-type and priority schemes, a raw permission scheme and two link types.
 * Pickers return a "results" object mapping names to IDs, which get and results read. Some tests
 * change shared state; the field lock and the ID-sharing property are reset at the end of their
 * tests.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplateContainer;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

import standin.JiraStandIn;
import standin.TestHost;

/** The ID helper: picker lookups, field options, and an issue's configuration, hidden fields, IDs and transitions. */
public class IdHelperApiTest {
    /**
     * Common prefix of the custom field type keys passed to getCustomFieldType.
     */
    private static final String TYPES = "com.atlassian.jira.plugin.system.customfieldtypes:";
    /**
     * Kept so the template test can take ToolsHelper from the same host.
     */
    private static JiraStandIn host;
    private static CustomField region;
    private static CustomField size;
    private static CustomField legacy;
    private static Option europe;
    private static Option berlin;
    private static Option large;

    @BeforeClass
    public static void start() throws Exception {
        host = TestHost.start(true);
        // Status "1" is not created here; P-1 is given it as its current status.
        Status open = ComponentAccessor.getComponent(StatusManager.class).getStatus("1");
        IssueType bug = new IssueType("1", "Bug", "A problem", "/images/bug.png", false);
        ComponentAccessor.getComponent(IssueTypeManager.class).addIssueType(bug);
        // The last constructor argument separates the two types, and /issueTypes/subTask is
        // expected to return only this one.
        ComponentAccessor.getComponent(IssueTypeManager.class).addIssueType(new IssueType("5", "Sub-task", "", "", true));
        Priority high = new Priority("2", "High", "", "/images/high.png");
        ComponentAccessor.getComponent(PriorityManager.class).addPriority(high);
        ComponentAccessor.getComponent(ResolutionManager.class).addResolution(new Resolution("1", "Fixed", "work done"));
        Project project = new Project(10000L, "P", "Portal");
        ComponentAccessor.getProjectManager().addProject(project);
        ComponentAccessor.getGroupManager().createGroup("developers");
        // jdoe starts with no groups. Later tests first use him to be refused, then add him to a
        // browsing group.
        ComponentAccessor.getUserManager().addUser(new ApplicationUser("jdoe", "John Doe", "jdoe@example.com"), "secret");
        // Transition rights in P go to the admin group constant's group, which jdoe is not added
        // to, so the transition check for jdoe reports that he lacks the permission.
        ComponentAccessor.getComponent(PermissionManager.class).addPermission(ProjectPermissions.TRANSITION_ISSUES, project, JiraStandIn.ADMIN_GROUP);

        CustomFieldManager fields = ComponentAccessor.getCustomFieldManager();
        // Region and Size get an empty project list and a single null issue type. Legacy's only
        // project is OLD (20000), not P, so for P-1 it is reported as notInProjectContext and gets
        // no entry among the issue's IDs.
        region = fields.createCustomField("Region", "", fields.getCustomFieldType(TYPES + "cascadingselect"), null,
                Collections.<Project>emptyList(), Collections.<IssueType>singletonList(null));
        size = fields.createCustomField("Size", "", fields.getCustomFieldType(TYPES + "select"), null,
                Collections.<Project>emptyList(), Collections.<IssueType>singletonList(null));
        legacy = fields.createCustomField("Legacy", "", fields.getCustomFieldType(TYPES + "textfield"), null,
                Collections.singletonList(new Project(20000L, "OLD", "Old")), Collections.<IssueType>singletonList(null));
        OptionsManager options = ComponentAccessor.getOptionsManager();
        // Europe is a root option (null parent) of Region's configuration, and Berlin is its
        // child, linked through Europe's option ID; the options tests look up these two levels.
        europe = options.createOption(config(region), null, 0L, "Europe");
        berlin = options.createOption(config(region), europe.getOptionId(), 0L, "Berlin");
        large = options.createOption(config(size), null, 0L, "Large");
        ComponentAccessor.getComponent(LocaleManager.class).addInstalledLocale(Locale.GERMANY);
        // Only Size gets a German name, with no description; the custom field picker finds Size
        // through "größe".
        ComponentAccessor.getComponent(TranslationManager.class).setCustomFieldTranslation(size, Locale.GERMANY, "Größe", null);

        MutableIssue issue = new MutableIssue(1L, "P-1", project, bug, open);
        issue.setSummary("Login fails");
        issue.setDescription("Steps");
        issue.setPriority(high);
        Map<String, Option> cascade = new HashMap<>();
        // A cascading value is a map keyed by level: the null key holds the parent option and "1"
        // the child. The IDs view joins them as europeID@@berlinID.
        cascade.put(null, europe);
        cascade.put("1", berlin);
        issue.setCustomFieldValue(region, cascade);
        issue.setCustomFieldValue(size, large);
        issue.setCustomFieldValue(legacy, "old value");
        ComponentAccessor.getIssueManager().addIssue(issue);

        // The view screen holds only summary and Region, so the other fields P-1 has (issuetype,
        // priority, description, Size, Legacy) are the ones hiddenFields reports.
        FieldScreen view = new FieldScreen(3L, "View Screen", null);
        FieldScreenTab tab = new FieldScreenTab(30L, "Field Tab", 0);
        tab.addFieldScreenLayoutItem("summary");
        tab.addFieldScreenLayoutItem(region.getId());
        view.addTab(tab);
        ComponentAccessor.getFieldScreenManager().addFieldScreen(view);
        // "Bug Screen" is found only through its description "for bugs", which the picker test
        // searches as "BUGS".
        ComponentAccessor.getFieldScreenManager().addFieldScreen(new FieldScreen(4L, "Bug Screen", "for bugs"));
        FieldScreenScheme screenScheme = new FieldScreenScheme(10L, "Default Screen Scheme", null);
        // The scheme maps the view operation to the view screen; issueLink shows the operation as
        // "View issue" and the screen as "View Screen".
        screenScheme.addFieldScreenSchemeItem(new FieldScreenSchemeItem(new IssueOperation(2L, "admin.issue.operations.view"), view));
        ComponentAccessor.getComponent(FieldScreenSchemeManager.class).addFieldScreenScheme(screenScheme);
        IssueTypeScreenScheme issueTypeScreenScheme = new IssueTypeScreenScheme(20L, "Default Issue Type Screen Scheme", null, true);
        // An entity with a null issue type applies to every type, so Bug resolves to this screen
        // scheme.
        issueTypeScreenScheme.addEntity(new IssueTypeScreenSchemeEntity(null, screenScheme));
        ComponentAccessor.getIssueTypeScreenSchemeManager().addIssueTypeScreenScheme(issueTypeScreenScheme);
        FieldLayout layout = ComponentAccessor.getFieldLayoutManager().getEditableDefaultFieldLayout();
        // The item gives description its own text and marks it hidden in the field configuration.
        // hiddenFields reports hiddenOnFieldConfiguration true for description, and /fields/all
        // reports its description source as fieldLayout.
        layout.addFieldLayoutItem(new FieldLayoutItem((OrderableField) ComponentAccessor.getFieldManager().getField("description"),
                "Steps to reproduce", true, false, "atlassian-wiki-renderer"));

        // Both schemes get fixed IDs; the priority scheme picker is expected to return 31, and
        // issueLink names both schemes.
        ComponentAccessor.getComponent(IssueTypeSchemeManager.class).addScheme(
                new FieldConfigScheme(30L, "Default Issue Type Scheme", null, "issuetype", null, null, null), Collections.singletonList(bug));
        ComponentAccessor.getComponent(PrioritySchemeManager.class).addScheme(
                new FieldConfigScheme(31L, "Default priority scheme", null, "priority", null, null, null));
        // A raw permission scheme row "Restricted" with ID 1, plus an attribute turning its
        // extended administration off. The picker then lists only scheme 0 under
        // extendedAdministration.
        row("PermissionScheme", "id", 1L, "name", "Restricted", "description", null);
        row("PermissionSchemeAttribute", "scheme", 1L, "attributeKey", "ADMINISTER_PROJECTS.extended.enabled", "attributeValue", "false");
        ComponentAccessor.getComponent(IssueLinkTypeManager.class).addIssueLinkType(new IssueLinkType(10000L, "Blocks", "blocks", "is blocked by"));
        // The sub-task link type also contains a "b", yet the link-type search for "b" is expected
        // to return only Blocks, so sub-task links are left out of the picker.
        ComponentAccessor.getComponent(IssueLinkTypeManager.class).addIssueLinkType(new IssueLinkType(10001L, "jira_subtask_link", "jira_subtask_outward", "jira_subtask_inward"));
    }

    /**
     * The configuration that options hang off; option creation and the options endpoint both use
     * it and its ID.
     */
    private static FieldConfig config(CustomField field) {
        return field.getConfigurationSchemes().get(0).getOneAndOnlyConfig();
    }

    /**
     * fields are alternating name and value arguments, paired into the row's map by UtilMisc.toMap
     * and written through the delegator.
     */
    private static void row(String entity, Object... fields) {
        ComponentAccessor.getComponent(DelegatorInterface.class).create(new GenericValue(entity, UtilMisc.toMap(fields)));
    }

    @AfterClass
    public static void stop() throws Exception {
        TestHost.stop();
    }

    private static JSONObject get(String path) throws Exception {
        return new JSONObject(TestHost.call("GET", "/issueHelper" + path, null).body);
    }

    /**
     * Returns the results object as JSON text, so multi-key expectations spell out the keys in the
     * order that object serializes them.
     */
    private static String results(String path) throws Exception {
        return get(path).getJSONObject("results").toString();
    }

    /**
     * Each picker matches the search text against ID, name and description, ignoring case. "BUGS"
     * hits a description and "3" hits an ID.
     */
    @Test
    public void entityPickersSearchIdNameAndDescription() throws Exception {
        assertEquals("{\"Bug Screen\":\"4\"}", results("/screens/all?search=BUGS"));
        assertEquals("{\"View Screen\":\"3\"}", results("/screens/all?search=3"));
        JSONObject schemes = get("/issueTypeScreenScheme/all");
        assertEquals("{\"Default Issue Type Screen Scheme\":\"20\"}", schemes.getJSONObject("results").toString());
        // No project is archived; the i18n label key is still always present.
        assertEquals(0, schemes.getJSONArray("archivedProjects").length());
        assertTrue(schemes.has("i18nArchivedProject"));
        assertEquals("{\"Default priority scheme\":\"31\"}", results("/priorityScheme/all"));
        // The default field configuration, ID 10000, exists without being created here and is
        // matched by the search "default".
        assertEquals("{\"Default Field Configuration\":\"10000\"}", results("/fieldConfigurations/all?search=default"));
        assertEquals("{\"Default Screen Scheme\":\"10\"}", results("/screenSchemes/all?search=screen&maxResults=1"));
    }

    @Test
    public void pickersWithTheirOwnRules() throws Exception {
        // A workflow inserted as a raw row, whose descriptor meta carries the description "Help
        // desk". Searching "help" finds it, and its value is expected to be "no" instead of an ID.
        row("Workflow", "id", 10100L, "name", "Support", "descriptor", "<workflow>\n<meta name=\"jira.description\">Help desk</meta>\n</workflow>");
        assertEquals("{\"Support\":\"no\"}", results("/workflow/all?search=help"));
        // Groups have no numeric ID, so each one maps to an empty string.
        assertEquals("{\"developers\":\"\"}", results("/group/all?search=dev"));
        assertEquals("{\"Blocks\":\"10000\"}", results("/issueLinkType/all?search=b"));
        // A project maps to "ID | key". With no search text the project picker is expected to
        // return nothing.
        assertEquals("{\"Portal\":\"10000 | P\"}", results("/project/all?search=p"));
        assertEquals("{}", results("/project/all"));
        JSONObject permissionSchemes = get("/permissionScheme/all?search=e");
        // The search "e" matches both permission schemes, and scheme 0 is not created here. Only 0
        // appears under extendedAdministration because Restricted's attribute is "false".
        assertEquals("{\"Default Permission Scheme\":\"0\",\"Restricted\":\"1\"}", permissionSchemes.getJSONObject("results").toString());
        assertEquals("[\"0\"]", permissionSchemes.getJSONArray("extendedAdministration").toString());
    }

    @Test
    public void customFieldPickerFindsOptionValuesTranslationsAndLocks() throws Exception {
        // "berl" matches no field name; Region is found through its option value Berlin.
        assertEquals("{\"Region\":\"" + region.getIdAsLong() + "\"}", results("/customFields/all?search=berl"));
        // Size is locked before the search so the response's locked list can be checked, then the
        // second POST unlocks it. "größe" is sent URL-encoded as UTF-8 and matches the German
        // name.
        TestHost.call("POST", "/uLock/customField/" + size.getIdAsLong(), null);
        JSONObject found = get("/customFields/all?search=gr%C3%B6%C3%9Fe");
        assertEquals("{\"Size\":\"" + size.getIdAsLong() + "\"}", found.getJSONObject("results").toString());
        assertEquals("[\"" + size.getIdAsLong() + "\"]", found.getJSONArray("locked").toString());
        TestHost.call("POST", "/uLock/customField/" + size.getIdAsLong(), null);
        // Without search text the keys have the form "name@@type name".
        assertTrue(get("/customFields/all").getJSONObject("results").has("Region@@Select List (cascading)"));
    }

    @Test
    public void pickersOfTheHostsManagers() throws Exception {
        JSONObject issueTypes = get("/issueTypes/all?search=problem");
        assertEquals("{\"Bug\":\"1\"}", issueTypes.getJSONObject("results").toString());
        // The icon value is HTML whose path is prefixed with the /jira context.
        assertTrue(issueTypes.getJSONObject("icons").getString("1").endsWith("/jira/images/bug.png\">"));
        JSONObject statuses = get("/statuses/all?search=pen");
        // "pen" matches Open and Reopened, and neither status is created here. statusCategory maps
        // each category name to itself.
        assertEquals("{\"Reopened\":\"4\",\"Open\":\"1\"}", statuses.getJSONObject("results").toString());
        assertEquals("{\"To Do\":\"To Do\",\"Done\":\"Done\",\"In Progress\":\"In Progress\"}", statuses.getJSONObject("statusCategory").toString());
        // Fixed is found through its description "work done".
        assertEquals("{\"Fixed\":\"1\"}", results("/resolutions/all?search=done"));
        assertEquals("{\"High\":\"2\"}", results("/priority/all?search=hi"));
        assertEquals("{\"Sub-task\":\"5\"}", results("/issueTypes/subTask"));
        // The search "sum" is expected to give an empty result on the system field picker.
        assertEquals("{}", results("/systemFields/all?search=sum"));
        // For project 10000 the field picker maps names to field IDs, custom ones such as Region
        // and system ones such as summary. descriptionElement tells where description text comes
        // from.
        JSONObject fields = get("/fields/all?id=10000");
        assertEquals(region.getId(), fields.getJSONObject("results").getString("Region"));
        assertEquals("summary", fields.getJSONObject("results").getString("Summary"));
        assertEquals("{\"description\":\"fieldLayout\"}", fields.getJSONObject("descriptionElement").toString());
    }

    @Test
    public void pickersOfTemplatesAndTokens() throws Exception {
        ToolsHelper toolsHelper = host.getComponent(ToolsHelper.class);
        FunctionTemplateContainer templates = toolsHelper.getSavedTemplates();
        // Templates are loaded, extended with one condition template and saved back. Its picker
        // value is the JSON number 1, and the validator picker stays empty because only a
        // condition was added.
        templates.getConditionsTemplates().add(new Template("condition", "Only leads", "lead check", 1L, null, "admin"));
        toolsHelper.saveTemplates(templates);
        assertEquals("{\"Only leads\":1}", results("/template/condition/all?search=lead"));
        assertEquals("{}", results("/template/validator/all?search=lead"));
        // The token is created through the token endpoint and then found under its label with
        // value 0.
        TestHost.call("POST", "/tokenTools/set", "{\"label\":\"ci\",\"userName\":\"admin\"}");
        assertEquals("{\"ci\":0}", results("/token/all?search=c"));
    }

    @Test
    public void optionsOfAConfigurationAndOfAParent() throws Exception {
        // root lists the top-level options of a configuration and parent lists the children of an
        // option. An unknown configuration ID gives an empty result rather than an error.
        assertEquals("{\"Europe\":" + europe.getOptionId() + "}", results("/options/" + config(region).getId() + "/root"));
        assertEquals("{\"Berlin\":" + berlin.getOptionId() + "}", results("/options/" + europe.getOptionId() + "/parent"));
        assertEquals("{}", results("/options/999/root"));
    }

    @Test
    public void issueConfigurationIsShown() throws Exception {
        // Names of every scheme and configuration that apply to P-1. Only the issue type scheme,
        // the screen schemes, the priority scheme and the field configuration come from this
        // setup.
        JSONObject shown = get("/issueLink/1");
        assertEquals("P-1", shown.getString("issueKey"));
        assertEquals("Default Issue Type Scheme", shown.getString("issueTypeSchemeName"));
        assertEquals("Bug", shown.getString("issueTypeName"));
        assertEquals("Default Workflow Scheme", shown.getString("workflowSchemeName"));
        assertEquals("jira", shown.getString("workflowName"));
        assertEquals("Default Issue Type Screen Scheme", shown.getString("issueTypeScreenSchemeName"));
        assertEquals("Default Screen Scheme", shown.getString("screenSchemeName"));
        JSONObject screen = shown.getJSONArray("screenSchemeScreens").getJSONObject(0);
        assertEquals("View issue", screen.getString("operationName"));
        assertEquals("View Screen", screen.getString("screenName"));
        assertEquals("System Default Field Configuration", shown.getString("fieldConfigurationSchemeName"));
        assertEquals("Default Field Configuration", shown.getString("fieldConfigurationName"));
        assertEquals("Default priority scheme", shown.getString("prioritySchemeName"));
        assertEquals("Default Permission Scheme", shown.getString("permissionSchemeName"));
        assertEquals("None", shown.getString("issueSecuritySchemeName"));
        assertEquals("None", shown.getString("notificationSchemeName"));
        // An unknown issue ID gives an empty object rather than an error.
        assertEquals("{}", get("/issueLink/2").toString());
    }

    @Test
    public void fieldsHiddenFromTheIssueAreListed() throws Exception {
        // Fields are collected by ID, so the set comparison ignores their order.
        JSONObject hidden = get("/hiddenFields/1");
        assertEquals("View Screen", hidden.getString("viewScreenName"));
        Map<String, JSONObject> byId = new HashMap<>();
        JSONArray fields = hidden.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            byId.put(fields.getJSONObject(i).getString("id"), fields.getJSONObject(i));
        }
        // summary and Region are missing because the view screen shows them.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("issuetype", "priority", "description", size.getId(), legacy.getId())), byId.keySet());
        assertTrue(byId.get("description").getBoolean("hiddenOnFieldConfiguration"));
        assertEquals("Steps", byId.get("description").getString("html"));
        assertEquals("Large", byId.get(size.getId()).getString("html"));
        assertFalse(byId.get(size.getId()).getBoolean("hiddenOnFieldConfiguration"));
        assertTrue(byId.get(legacy.getId()).getBoolean("notInProjectContext"));
        assertFalse(byId.get(legacy.getId()).getBoolean("hiddenOnFieldConfiguration"));
    }

    @Test
    public void issueIdsAreShownToAdministratorsOrWhenShared() throws Exception {
        // resolutionId is an empty string because P-1 has no resolution. The cascading value joins
        // the parent and child option IDs with "@@", and Legacy is left out because it is outside
        // P's context.
        JSONObject ids = get("/issueId/1");
        assertEquals("10000", ids.getString("projectId"));
        assertEquals("2", ids.getString("priorityId"));
        assertEquals("", ids.getString("resolutionId"));
        JSONObject customFields = ids.getJSONObject("customFields");
        assertEquals(europe.getOptionId() + "@@" + berlin.getOptionId(), customFields.getString(region.getId()));
        assertEquals(large.getOptionId().toString(), customFields.getString(size.getId()));
        assertFalse(customFields.has(legacy.getId()));

        String path = "/issueHelper/issueId/1";
        // The endpoint first refuses jdoe. Turning on sharing alone is not enough, and only after
        // jdoe gets browse rights in P through the group browsers does the same call return the
        // IDs.
        assertEquals("{\"message\":\"permission violation\"}", TestHost.call("GET", path, null, "jdoe", "secret").body);
        ComponentAccessor.getApplicationProperties().setText("com.telberia.jira.plugins.extender.shareIssueIdHelperWithUsers", "true");
        assertEquals("{\"message\":\"permission violation\"}", TestHost.call("GET", path, null, "jdoe", "secret").body);
        ComponentAccessor.getGroupManager().addUserToGroup(ComponentAccessor.getUserManager().getUserByName("jdoe"), ComponentAccessor.getGroupManager().createGroup("browsers"));
        ComponentAccessor.getPermissionManager().addPermission(ProjectPermissions.BROWSE_PROJECTS, ComponentAccessor.getProjectManager().getProjectObj(10000L), "browsers");
        assertEquals("1", new JSONObject(TestHost.call("GET", path, null, "jdoe", "secret").body).getString("issueId"));
        // Turns sharing back off; jdoe keeps his browsers membership for the rest of the class.
        ComponentAccessor.getApplicationProperties().setText("com.telberia.jira.plugins.extender.shareIssueIdHelperWithUsers", "false");
    }

    @Test
    public void transitionsAreCheckedForAUser() throws Exception {
        // An empty userName is expected to check the transitions for the caller itself: status
        // done, with the approve icon and transition Start listed but not Stop.
        JSONObject admin = new JSONObject(TestHost.call("POST", "/issueHelper/conditions/1", "{\"userName\":\"\"}").body);
        assertEquals("done", admin.getString("status"));
        assertTrue(admin.getString("summary").contains("aui-iconfont-approve"));
        assertTrue(admin.getString("summary").contains("Start"));
        assertFalse(admin.getString("summary").contains("Stop"));
        // For jdoe the result names him by display name, marks the check with a cross icon and
        // explains that he lacks the transition permission.
        JSONObject jdoe = new JSONObject(TestHost.call("POST", "/issueHelper/conditions/1", "{\"userName\":\"jdoe\"}").body);
        assertEquals("John Doe", jdoe.getString("userDisplayName"));
        assertTrue(jdoe.getString("summary").contains("extender-aui-icon-cross-circle"));
        assertTrue(jdoe.getString("transitionPermission").contains("does not have"));
        // An unknown user name gives status "user" instead of a result.
        assertEquals("user", new JSONObject(TestHost.call("POST", "/issueHelper/conditions/1", "{\"userName\":\"nobody\"}").body).getString("status"));
    }
}
