/*
 * Shared fixture for the workflow function tests. seed fills the started host with statuses, issue
 * types, users, a project, fields, a screen and two issues, and keeps them in static fields that
 * the tests import statically. args turns form input into stored args through each module's
 * factory, and condition, validator and function wrap those args in OSWorkflow descriptors.
 * passes, validate and execute run the implementation class through TypeResolver with the given
 * vars. workflow builds a minimal workflow XML around one function, which vars and template both
 * use.
 */
package com.telberia.jira.plugins.extender.workflows;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusCategoryManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.AssigneeSystemField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DescriptionSystemField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.ReporterSystemField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.SystemField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.TypeResolver;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.DescriptorFactory;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import standin.JiraStandIn;

/**
 * The host's side of a transition for the workflow function tests: a project with issues, fields and users in the
 * stand-in, and a condition, validator or function made from its module of atlassian-plugin.xml as Jira makes it.
 */
public final class Transition {
    /**
     * Key of the plugin under test; module looks up module descriptors by key within it.
     */
    static final String PLUGIN_KEY = "com.telberia.jira.plugins.extender";

    /**
     * These fields stay null until seed runs. Tests change issue field values in place, so a value
     * set in one test is seen by later tests of the same class.
     */
    public static Project project;
    static Status open;
    static Status inProgress;
    static Status done;
    public static IssueType bug;
    public static MutableIssue issue;
    public static MutableIssue subTask;
    public static ApplicationUser admin;
    public static ApplicationUser jdoe;
    public static Group developers;
    static CustomField approver;
    static CustomField teams;
    static CustomField score;
    static CustomField notes;
    static CustomField start;

    private Transition() {
    }

    /** A project P with a bug P-1 (open, summary "Login fails") and its sub-task P-2 (done), screen 1 with the description; admin is logged in. */
    public static void seed() throws Exception {
        StatusCategoryManager categories = ComponentAccessor.getComponent(StatusCategoryManager.class);
        // The category keys 'new', 'indeterminate' and 'done' are the values the status-category
        // condition tests pass, such as 'new,done'.
        StatusCategory toDo = new StatusCategory("new", "To Do", "blue-gray");
        StatusCategory inProgressCategory = new StatusCategory("indeterminate", "In Progress", "yellow");
        StatusCategory doneCategory = new StatusCategory("done", "Done", "green");
        categories.addStatusCategory(toDo, true);
        categories.addStatusCategory(inProgressCategory, true);
        categories.addStatusCategory(doneCategory, true);
        StatusManager statuses = ComponentAccessor.getComponent(StatusManager.class);
        // Status ids 1, 3 and 10001 are the ids that tests put in args and change items.
        open = new Status("1", "Open", "", toDo);
        inProgress = new Status("3", "In Progress", "", inProgressCategory);
        done = new Status("10001", "Done", "", doneCategory);
        statuses.addStatus(open);
        statuses.addStatus(inProgress);
        statuses.addStatus(done);
        IssueTypeManager issueTypes = ComponentAccessor.getComponent(IssueTypeManager.class);
        // Bug gets id 1, the id the issue type conditions select.
        bug = new IssueType("1", "Bug", "", "", false);
        IssueType subTaskType = new IssueType("5", "Sub-task", "", "", true);
        issueTypes.addIssueType(bug);
        issueTypes.addIssueType(subTaskType);

        // admin already exists in the host. jdoe is added in no group and later becomes project
        // lead.
        admin = ComponentAccessor.getUserManager().getUserByName(JiraStandIn.ADMIN_NAME);
        jdoe = new ApplicationUser("jdoe", "John Doe", "jdoe@example.com");
        ComponentAccessor.getUserManager().addUser(jdoe, "secret");
        developers = ComponentAccessor.getGroupManager().createGroup("developers");
        // admin joins developers, which several condition tests rely on.
        ComponentAccessor.getGroupManager().addUserToGroup(admin, developers);
        // Switching this user changes the outcome of the user and group conditions, so admin is
        // the acting user unless a test switches it.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(admin);

        project = new Project(10000L, "P", "Portal");
        project.setLeadUserKey(jdoe.getKey());
        ComponentAccessor.getComponent(ProjectManager.class).addProject(project);

        FieldManager fields = ComponentAccessor.getFieldManager();
        // summary and duedate are plain system fields read through Issue getters; description,
        // assignee and reporter use their own field classes.
        fields.addField(new SystemField("summary", "Summary", Issue::getSummary));
        fields.addField(new SystemField("duedate", "Due Date", Issue::getDueDate));
        fields.addField(new DescriptionSystemField());
        fields.addField(new AssigneeSystemField());
        fields.addField(new ReporterSystemField());
        // Custom field type keys share this prefix. The five fields cover a user, a multi-group, a
        // number, a text area and a date type.
        String types = "com.atlassian.jira.plugin.system.customfieldtypes:";
        approver = field("Approver", new UserCFType(types + "userpicker", "User Picker", ""));
        teams = field("Teams", new MultiGroupCFType(types + "multigrouppicker", "Group Picker (multiple groups)", "", true));
        score = field("Score", new NumberCFType(types + "float", "Number Field", ""));
        notes = field("Notes", new TextAreaCFType(types + "textarea", "Text Field (multi-line)", ""));
        start = field("Start", new DateCFType(types + "datepicker", "Date Picker", ""));

        FieldScreen screen = new FieldScreen(1L, "Resolve screen", "");
        FieldScreenTab tab = new FieldScreenTab(1L, "Field tab", 0);
        // Screen 1 holds only the description, and workflow ties transition 11 to it through
        // jira.fieldscreen.id.
        tab.addFieldScreenLayoutItem("description");
        screen.addTab(tab);
        ComponentAccessor.getFieldScreenManager().addFieldScreen(screen);

        IssueManager issues = ComponentAccessor.getIssueManager();
        issue = new MutableIssue(1L, "P-1", project, bug, open);
        issue.setSummary("Login fails");
        // Clearing after setSummary makes 'Login fails' the saved summary, the value the reset
        // test expects back.
        issue.getModifiedFields().clear();
        issues.addIssue(issue);
        subTask = new MutableIssue(2L, "P-2", project, subTaskType, done);
        // P-2 becomes P-1's sub-task only through this parent id.
        subTask.setParentId(issue.getId());
        issues.addIssue(subTask);
    }

    private static CustomField field(String name, CustomFieldType type) throws Exception {
        // Creates the field by name and type, with the remaining arguments passed as null.
        return ComponentAccessor.getCustomFieldManager().createCustomField(name, "", type, null, null, null);
    }

    /** The transient variables Jira hands a function on transition 11 (with screen 1) of the issue. */
    static Map<String, Object> vars(MutableIssue issue) {
        // 'issue' and 'originalissueobject' point to the same object. actionId 11 is the Resolve
        // transition of workflow, and descriptor is that workflow loaded with no function in it.
        Map<String, Object> vars = new HashMap<>();
        vars.put("issue", issue);
        vars.put("originalissueobject", issue);
        vars.put("actionId", 11);
        vars.put("pkey", issue.getProjectObject().getKey());
        try {
            // The checked exceptions of load are rethrown as IllegalStateException, so vars needs
            // no throws clause.
            vars.put("descriptor", WorkflowLoader.load(new ByteArrayInputStream(workflow("", "").getBytes(StandardCharsets.UTF_8)), false));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return vars;
    }

    static AbstractWorkflowModuleDescriptor module(String moduleKey) {
        // Casts to the workflow module descriptor type that exposes the factory, the
        // implementation class and the HTML views.
        return (AbstractWorkflowModuleDescriptor) ComponentAccessor.getPluginAccessor().getPlugin(PLUGIN_KEY).getModuleDescriptor(moduleKey);
    }

    /**
     * The args of the module's function as its factory stores them from the saved form (name, value, name, value ...;
     * each value as the String[] of the form), with "class.name"; a module without a factory takes them as they are.
     */
    public static Map<String, Object> args(String moduleKey, String... form) {
        AbstractWorkflowModuleDescriptor module = module(moduleKey);
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < form.length; i += 2) {
            // A factory receives each value as a one-element String[], as a posted form gives it,
            // while a module without a factory stores the plain string. For example, ('operator',
            // 'in') becomes operator -> {"in"}.
            params.put(form[i], module.getModule() == null ? form[i + 1] : new String[] {form[i + 1]});
        }
        // The factory's result is copied into a new map so class.name can be added. Only what the
        // factory returns is kept, so a form key may come back under another name, as templateId
        // does.
        Map<String, Object> args = new HashMap<>(module.getModule() == null ? params : module.getModule().getDescriptorParams(params));
        // class.name is the arg the OSWorkflow 'class' type uses to find the implementation class.
        args.put("class.name", module.getImplementationClass().getName());
        return args;
    }

    static boolean passes(Map<String, Object> args, Map<String, Object> vars) throws WorkflowException {
        // The property set argument is passed as null.
        return TypeResolver.getResolver().getCondition("class", args).passesCondition(vars, args, null);
    }

    static void validate(Map<String, Object> args, Map<String, Object> vars) throws WorkflowException {
        TypeResolver.getResolver().getValidator("class", args).validate(vars, args, null);
    }

    static void execute(Map<String, Object> args, Map<String, Object> vars) throws WorkflowException {
        TypeResolver.getResolver().getFunction("class", args).execute(vars, args, null);
    }

    public static ConditionDescriptor condition(Map<String, Object> args) {
        // Type 'class' pairs with the class.name that args adds, the same pairing passes uses.
        ConditionDescriptor condition = DescriptorFactory.getFactory().createConditionDescriptor();
        condition.setType("class");
        condition.getArgs().putAll(args);
        return condition;
    }

    static ValidatorDescriptor validator(Map<String, Object> args) {
        ValidatorDescriptor validator = DescriptorFactory.getFactory().createValidatorDescriptor();
        validator.setType("class");
        validator.getArgs().putAll(args);
        return validator;
    }

    public static FunctionDescriptor function(Map<String, Object> args) {
        FunctionDescriptor function = DescriptorFactory.getFactory().createFunctionDescriptor();
        function.setType("class");
        function.getArgs().putAll(args);
        return function;
    }

    /** The module's view of a function with these args, as the workflow's transition page shows it. */
    static String view(String moduleKey, AbstractDescriptor descriptor) {
        // Renders the module's 'view' template for the descriptor's args and returns the HTML.
        return module(moduleKey).getHtml("view", descriptor);
    }

    /** A workflow whose transition 11 (with screen 1) holds the function of the type ("condition", "validator" or "postFunction"). */
    static String workflow(String type, String functionXml) {
        // Action 1 is the initial Create action, and action 11 is the Resolve transition of step
        // 1. Only the section named by type receives the function XML, so an empty type, as vars
        // passes, gives a workflow without any function.
        return "<workflow><initial-actions><action id=\"1\" name=\"Create\"><results>"
                + "<unconditional-result old-status=\"null\" status=\"open\" step=\"1\"/></results></action></initial-actions>"
                + "<steps><step id=\"1\" name=\"Open\"><actions><action id=\"11\" name=\"Resolve\">"
                + "<meta name=\"jira.fieldscreen.id\">1</meta>"
                + (type.equals("condition") ? "<restrict-to><conditions type=\"AND\">" + functionXml + "</conditions></restrict-to>" : "")
                + (type.equals("validator") ? "<validators>" + functionXml + "</validators>" : "")
                + "<results><unconditional-result old-status=\"null\" status=\"null\" step=\"1\">"
                + (type.equals("postFunction") ? "<post-functions>" + functionXml + "</post-functions>" : "")
                + "</unconditional-result></results></action></actions></step></steps></workflow>";
    }

    /** Saves a template of one function through the plugin; its id. */
    public static String template(WorkflowFunctionHelper helper, String type, AbstractDescriptor function) {
        // The template is made from transition 11 of a workflow holding just this function. Its id
        // is returned as the string the template modules take as templateId.
        JiraWorkflow workflow = helper.getConfigurableJiraWorkflow(workflow(type, function.asXML()));
        return helper.createAndReturnTemplate(workflow, type, 11, type + " template", "").getId().toString();
    }
}
