/*
 * Edits and renders the OSWorkflow descriptors of single Jira workflow transitions: post
 * functions, validators and condition trees. Callers load a live or draft workflow and find an
 * ActionDescriptor by id. They then clone, move, paste, disable, enable, group into templates or
 * ungroup the entries in its lists, and persist through saveWorkflow. Copy operations first reload
 * the descriptor XML into a temporary ConfigurableJiraWorkflow cut down to one transition, which
 * leaves the source untouched. That XML is stored through ToolsHelper as clipboard, library or
 * template entries. Preview methods evaluate conditions for an issue, briefly switching the
 * logged-in user.
 */
package com.telberia.jira.plugins.extender.helper;

import com.atlassian.jira.auditing.AffectedUser;
import com.atlassian.jira.auditing.AuditingCategory;
import com.atlassian.jira.auditing.AuditingManager;
import com.atlassian.jira.auditing.ChangedValue;
import com.atlassian.jira.auditing.RecordRequest;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.workflow.WorkflowConditionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowFunctionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowValidatorModuleDescriptor;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.bean.WorkflowDescriptorFormatBean;
import com.atlassian.jira.web.bean.WorkflowDescriptorInfo;
import com.atlassian.jira.workflow.ConfigurableJiraWorkflow;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowActionsBean;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.edit.Workflow;
import com.atlassian.jira.workflow.tabs.WorkflowTransitionTabProvider;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.common.collect.Lists;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.workflows.model.clipboard.FunctionClipboard;
import com.telberia.jira.plugins.extender.workflows.model.library.FunctionLibrary;
import com.telberia.jira.plugins.extender.workflows.model.library.FunctionLibraryContainer;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplate;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplateContainer;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.TypeResolver;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.basic.BasicWorkflowContext;
import com.opensymphony.workflow.config.DefaultConfiguration;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.DescriptorFactory;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Named;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.xml.sax.SAXException;

/**
 * Registered under a fixed bean name and exported as a service so other components can inject it.
 * Every field is final and set once in the constructor, so the instance keeps no per-call state of
 * its own.
 */
@Named("workflowFunctionHelper")
@ExportAsService({WorkflowFunctionHelper.class})
public class WorkflowFunctionHelper {
    // Most diagnostics are wrapped in isDebugEnabled checks, so descriptor XML and argument maps
    // are only turned into strings when debug logging is on.
    private static final Logger log = Logger.getLogger(WorkflowFunctionHelper.class);

    // Used to load and save workflows and passed as the manager of every temporary
    // ConfigurableJiraWorkflow built from stored XML.
    private final WorkflowManager workflowManager;

    private final ExtenderConfiguration extenderConfiguration;

    // Backs the Transition Issues check that checkCondition runs before it evaluates any condition
    // class.
    private final PermissionManager permissionManager;

    private final StatusManager statusManager;

    // Resolves enabled workflow module descriptors by implementation class name, and plugins by
    // key for trigger rows and plugin information.
    private final PluginAccessor pluginAccessor;

    // Storage gateway for templates, libraries and clipboard entries, and the source of the HTML,
    // encoding and lookup utilities used throughout.
    private final ToolsHelper toolsHelper;

    // Prepended by getConfigurableJiraWorkflow to all XML it loads, so fragments that start at the
    // workflow element, such as the skeleton in createTemplateJiraWorkflow, parse as complete
    // documents.
    private static final String XML_ENTITY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.8//EN\" \"http://www.opensymphony.com/osworkflow/workflow_2_8.dtd\">";

    // Group wrapper used only by the pass/fail condition preview; its dashed left border draws the
    // line that joins sibling conditions of one group.
    private static final String criteriaInWithoutBorder = "<div class='criteria-group' style='border: unset; margin: 3px 0px 3px 3px;'>" +
            "<ol class='criteria-list' style='margin-left: 30px; border-top: unset; border-left: 1px dashed grey;'>";
    private static final String criteriaOut = "</ol></div>";

    // Plain list item placed around each rendered descriptor; it is always closed with itemOut.
    private static final String itemIn = "<li class='criteria-item'>";
    private static final String itemInWithoutBorderPass = "<li class='criteria-item' style='border-top: unset; padding-left: 0px; margin-left: 5px;'>";
    private static final String itemInWithoutBorderNotPass = "<li class='criteria-item' style='border-top: unset; padding-left: 0px; margin-left: 5px;'>";
    // Wrapper for a nested group inside the pass/fail preview, giving it a small left padding
    // instead of a top border.
    private static final String itemInWithoutBorder = "<li class='criteria-item' style='border-top: unset; padding: 1px 0 1px 10px;'>";
    private static final String itemOut = "</li>";

    // Disabled select shown at the top of a condition group to display whether its members are
    // combined with all or any; the text is conditionAll or conditionAny.
    private static final String conditionTypeIn = "<form class='aui criteria-group-actions'><select class='select' disabled><option>";
    private static final String conditionTypeOut = "</option></select></form>";
    private static final String conditionAll = "All of the following conditions";
    private static final String conditionAny = "Any of the following conditions";

    // Empty-state boxes share the extender_empty_function_body data-id; getTransitionHtmlPreview
    // searches for that marker to decide a pane's top padding, so each box must keep it.
    private static final String PROPERTIES_EMPTY = "<div data-id=\"extender_empty_function_body\" class=\"aui-message aui-message-info\">" +
            "<p>There are currently no defined properties.</p>" +
            "</div>";

    private static final String TRIGGERS_EMPTY = "<div data-id=\"extender_empty_function_body\" class=\"aui-message aui-message-info\">" +
            "<p>There are currently no defined triggers.</p>" +
            "</div>";

    private static final String CONDITION_EMPTY = "<div data-id=\"extender_empty_function_body\" class=\"aui-message aui-message-info\">" +
            "<p>There are no conditions on this transition.</p>" +
            "</div>";

    private static final String VALIDATOR_EMPTY = "<div data-id=\"extender_empty_function_body\" class=\"aui-message aui-message-info\">" +
            "<p>No input parameters checks will be done before this transition is executed.</p>" +
            "</div>";

    private static final String POSTFUNCTION_EMPTY = "<div data-id=\"extender_empty_function_body\" class=\"aui-message aui-message-info\">" +
            "<p>There are no post functions on this transition.</p>" +
            "</div>";

    // Spring injects the Jira host components marked with JiraImport plus the two plugin-local
    // helpers; nothing else runs at construction.
    @Autowired
    public WorkflowFunctionHelper(@JiraImport WorkflowManager workflowManager, @JiraImport StatusManager statusManager, @JiraImport PermissionManager permissionManager, @JiraImport PluginAccessor pluginAccessor, ToolsHelper toolsHelper, ExtenderConfiguration extenderConfiguration) {
        this.workflowManager = workflowManager;
        this.extenderConfiguration = extenderConfiguration;
        this.toolsHelper = toolsHelper;
        this.pluginAccessor = pluginAccessor;
        this.statusManager = statusManager;
        this.permissionManager = permissionManager;
    }

    // Opening of a rendered list tagged with the plugin type. getAllFunctionsPreviewHtml compares
    // output with this opening plus criteriaOut to detect a list that had no items.
    private String getCriteriaIn(String pluginType) {
        return "<div class=\"criteria-group\" data-id=\"" + pluginType + "\">" +
                "<ol class=\"criteria-list\">";
    }

    // Returns the named workflow when it is inactive or already a draft, otherwise its draft. A
    // missing workflow also falls back to the draft lookup, and getDraftWorkflow gives null for an
    // empty name.
    public JiraWorkflow getEditableWorkflow(String workflowName) {
        JiraWorkflow jiraWorkflow = getJiraWorkflow(workflowName);

        if (jiraWorkflow == null || (jiraWorkflow.isActive() && !jiraWorkflow.isDraftWorkflow())) {
            jiraWorkflow = getDraftWorkflow(workflowName);
        }

        return jiraWorkflow;
    }

    // Edit mode goes through the draft-aware lookup; read mode returns the stored workflow as it
    // is.
    public JiraWorkflow getWorkflow(String workflowName, boolean isEditMode) {
        if (isEditMode) {
            return getEditableWorkflow(workflowName);
        }
        return getJiraWorkflow(workflowName);
    }

    // The issue is loaded by key; the Issue overload returns null when it receives a null issue.
    public JiraWorkflow getWorkflowForIssue(String issueKey, boolean isEditMode) {
        return getWorkflowForIssue(ComponentAccessor.getIssueManager().getIssueObject(issueKey), isEditMode);
    }

    public JiraWorkflow getWorkflowForIssue(long issueId, boolean isEditMode) {
        return getWorkflowForIssue(ComponentAccessor.getIssueManager().getIssueObject(issueId), isEditMode);
    }

    // A null issue returns null before the workflow manager is asked. In edit mode the issue's
    // workflow is replaced by its draft, looked up by the workflow name.
    public JiraWorkflow getWorkflowForIssue(Issue issue, boolean isEditMode) {
        if (issue == null) {
            return null;
        }

        JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(issue);

        if (isEditMode) {
            jiraWorkflow = getDraftWorkflow(jiraWorkflow.getName());
        }

        return jiraWorkflow;
    }

    // Inserts a copy of the entry at initialPosition directly after it, e.g. [A,B,C] with position
    // 1 becomes [A,B,B',C]. The snapshot list only serves the read. A null entry returns false and
    // changes nothing, and an index outside the list throws from get.
    public <T> boolean cloneFunctionToPosition(List<Object> objects, int initialPosition) {
        if (log.isDebugEnabled()) {
            log.debug("objects: " + objects.toString());
            log.debug("initialPosition: " + initialPosition + "");
        }

        List<Object> cloneObjects = new ArrayList<>(objects);

        if (cloneObjects.get(initialPosition) != null) {
            Object clonedObject = getClonedFunction(cloneObjects.get(initialPosition));
            objects.add(initialPosition + 1, clonedObject);
            return true;
        }

        return false;
    }

    // When the class name starts with that package prefix and the copy has a FIELD_FUNCTION_ID
    // arg, the copy gets a fresh id of three 12-character alphanumeric blocks joined by dashes, so
    // clone and original do not share an id.
    private void replaceScriptRunnerFieldFunctionId(Object className, Map args) {
        if (className != null && className.toString().startsWith("com.onresolve.jira.groovy.")
                && args.get("FIELD_FUNCTION_ID") != null) {
            args.put("FIELD_FUNCTION_ID", generateUID(12) + "-" + generateUID(12) + "-" + generateUID(12));
        }
    }

    // Creates a new descriptor of the same kind, sets its type to class and copies the source args
    // into its own map. Condition groups keep their and/or type and are copied recursively. Any
    // object that is not a post function, validator or group is cast to ConditionDescriptor, so
    // other types throw ClassCastException.
    private Object getClonedFunction(Object function) {
        if (function instanceof FunctionDescriptor) {
            FunctionDescriptor functionDescriptor = (FunctionDescriptor) function;

            Map functionArgs = functionDescriptor.getArgs();

            FunctionDescriptor newFunction = (FunctionDescriptor) DescriptorFactory.getFactory().createFunctionDescriptor();
            newFunction.setType("class");

            Map newArgs = newFunction.getArgs();
            newArgs.putAll(functionArgs);

            // The class name is read from the source args, but only the new map is rewritten, so
            // the original keeps its id.
            replaceScriptRunnerFieldFunctionId(functionArgs.get("class.name"), newArgs);

            return newFunction;
        } else if (function instanceof ValidatorDescriptor) {
            ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) function;

            Map functionArgs = validatorDescriptor.getArgs();

            ValidatorDescriptor newFunction = (ValidatorDescriptor) DescriptorFactory.getFactory().createValidatorDescriptor();
            newFunction.setType("class");

            Map newArgs = newFunction.getArgs();
            newArgs.putAll(functionArgs);

            replaceScriptRunnerFieldFunctionId(functionArgs.get("class.name"), newArgs);

            return newFunction;
        } else if (function instanceof ConditionsDescriptor) {
            ConditionsDescriptor conditionsDescriptor = (ConditionsDescriptor) function;

            ConditionsDescriptor newFunction = (ConditionsDescriptor) DescriptorFactory.getFactory().createConditionsDescriptor();
            newFunction.setType(conditionsDescriptor.getType());

            List<Object> conditions = conditionsDescriptor.getConditions();
            List<Object> newConditions = newFunction.getConditions();

            // Each child goes through this same method, so nested groups are copied at every
            // depth.
            for (Object condition : conditions) {
                newConditions.add(getClonedFunction(condition));
            }

            return newFunction;
        } else { // Condition
            ConditionDescriptor conditionDescriptor = (ConditionDescriptor) function;

            Map functionArgs = conditionDescriptor.getArgs();

            ConditionDescriptor newFunction = (ConditionDescriptor) DescriptorFactory.getFactory().createConditionDescriptor();
            newFunction.setType("class");

            Map newArgs = newFunction.getArgs();
            newArgs.putAll(functionArgs);

            replaceScriptRunnerFieldFunctionId(functionArgs.get("class.name"), newArgs);

            return newFunction;
        }
    }

    // Letters and digits only, as both flags passed to RandomStringUtils are true.
    private String generateUID(int length) {
        boolean useLetters = true;
        boolean useNumbers = true;
        return RandomStringUtils.random(length, useLetters, useNumbers);
    }

    // Removes the entry and reinserts it at targetPosition. Because removal shifts later entries
    // left, the target index applies to the shortened list, e.g. moving 0 to 2 in [A,B,C,D] gives
    // [B,C,A,D]. Both indexes must lie within 0..size-1, otherwise nothing changes and false is
    // returned.
    public <T> boolean moveFunctionToPosition(List<T> objects, int initialPosition, int targetPosition) {
        int objectsSize = objects.size();

        boolean outsideTarget = targetPosition < 0 || targetPosition >= objectsSize;
        boolean outsideInitial = initialPosition < 0 || initialPosition >= objectsSize;

        if (!outsideTarget && !outsideInitial) {
            objects.add(targetPosition, objects.remove(initialPosition));
            return true;
        }

        return false;
    }

    // A post function list, as produced for a whole-list clipboard entry, is spliced in order from
    // targetPosition onwards, e.g. [X,Y] pasted at 1 into [A,B] gives [A,X,Y,B]. Any other value
    // is inserted as one element. The method returns true whenever it returns; an invalid index
    // throws from List.add.
    public boolean pasteFunctionToPosition(String type, List<Object> objects, Object functionToPaste, int targetPosition) {
        if (log.isDebugEnabled()) {
            log.debug("paste: " + functionToPaste);
        }

        // The type test ignores case, and only ArrayList instances take the splice path; other
        // list types are inserted as a single element.
        if (type.equalsIgnoreCase("postFunction") && functionToPaste instanceof ArrayList) {
            List<FunctionDescriptor> functionDescriptors = (List<FunctionDescriptor>) functionToPaste;

            for (FunctionDescriptor functionDescriptor : functionDescriptors) {
                objects.add(targetPosition, functionDescriptor);
                targetPosition++;
            }
        } else {
            objects.add(targetPosition, functionToPaste);
        }

        return true;
    }

    // Uses the user from the current authentication context as the author of the update.
    public void saveWorkflow(JiraWorkflow jiraWorkflow) {
        saveWorkflow(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), jiraWorkflow);
    }

    // Active drafts are written through updateWorkflow with the user. Every other workflow,
    // including inactive and template workflows, goes through saveWorkflowWithoutAudit, which
    // takes no user.
    public void saveWorkflow(ApplicationUser applicationUser, JiraWorkflow jiraWorkflow) {
        if (jiraWorkflow.isActive() && jiraWorkflow.isDraftWorkflow()) {
            workflowManager.updateWorkflow(applicationUser, jiraWorkflow);
        } else {
            workflowManager.saveWorkflowWithoutAudit(jiraWorkflow);
        }
    }

    // Follows a dash-separated path of indexes into nested condition groups and returns the
    // innermost group's list. For example, "1-0" takes the children of conditions[1], then the
    // children of its child 0. An empty path returns the top list. Every step must land on a
    // ConditionsDescriptor or the cast fails, and non-numeric parts throw NumberFormatException.
    public List<Object> getConditionFromIndex(List<Object> conditions, String indexPosition) {
        if (log.isDebugEnabled()) {
            log.debug("conditions: " + conditions.toString());
            log.debug("indexPosition: " + indexPosition);
            log.debug("conditions.size: " + conditions.size());
        }

        if (indexPosition.equals("")) {
            return conditions;
        }

        // String.split takes a regular expression, hence the escaped dash.
        String[] indexTable = indexPosition.split("\\-");
        List<Object> conditionList = null;

        for (int i = 0; i < indexTable.length; i++) {
            int index = Integer.parseInt(indexTable[i]);

            ConditionsDescriptor conditionsDescriptor;

            if (conditionList == null) {
                conditionsDescriptor = (ConditionsDescriptor) conditions.get(index);
            } else {
                conditionsDescriptor = (ConditionsDescriptor) conditionList.get(index);
            }

            conditionList = conditionsDescriptor.getConditions();
        }

        return conditionList;
    }

    // Replaces the selected entries of one kind on a transition with one template placeholder. The
    // positions listed in from are removed first, then the placeholder is inserted at from[0].
    // With from {2,3} on [A,B,C,D,E] this leaves [A,B,E] and puts the placeholder at 2, where the
    // group began. That only holds when from[0] is the smallest index.
    public void clearEditableWorkflowAndPasteTemplate(FunctionTemplate functionTemplate, JiraWorkflow jiraWorkflow, Integer transitionId, String[] from) {
        ActionDescriptor actionDescriptor = getActionDescriptor(jiraWorkflow, transitionId);

        String type = functionTemplate.getType();

        List<Object> functions = new ArrayList<>();

        if (type.equals("postFunction")) {
            functions = actionDescriptor.getUnconditionalResult().getPostFunctions();
        } else if (type.equals("validator")) {
            functions = actionDescriptor.getValidators();
        } else {
            // Any type other than postFunction or validator counts as condition and expects the
            // transition to have a restriction with a conditions descriptor.
            functions = actionDescriptor.getRestriction().getConditionsDescriptor().getConditions();
        }

        // thisFunctions false removes exactly the listed positions and keeps the rest.
        removeUnnecessaryFunctions(functions, from, false);
        addTemplateFunction(functionTemplate, functions, Integer.parseInt(from[0]));
    }

    // Empties the post function list in place, so the result descriptor keeps the same list
    // object; a missing result or list is left as it is.
    public void clearPostFunctions(ActionDescriptor actionDescriptor) {
        if (actionDescriptor.getUnconditionalResult() != null && actionDescriptor.getUnconditionalResult().getPostFunctions() != null) {
            actionDescriptor.getUnconditionalResult().getPostFunctions().removeAll(actionDescriptor.getUnconditionalResult().getPostFunctions());
        }
    }

    // Empties the validator list in place when it exists.
    public void clearValidators(ActionDescriptor actionDescriptor) {
        if (actionDescriptor.getValidators() != null) {
            actionDescriptor.getValidators().removeAll(actionDescriptor.getValidators());
        }
    }

    // Drops the whole restriction rather than emptying its list, and only when it actually holds a
    // conditions descriptor.
    public void clearConditions(ActionDescriptor actionDescriptor) {
        if (actionDescriptor.getRestriction() != null && actionDescriptor.getRestriction().getConditionsDescriptor() != null) {
            actionDescriptor.setRestriction(null);
        }
    }

    // Reports whether any selected position already holds a template placeholder, recognised by
    // the kind's TemplateFunction class name. Positions are matched as decimal strings against
    // from, so entries must look like "0" or "2". Selected condition entries are searched through
    // nested groups.
    public boolean hasTemplateInside(String type, JiraWorkflow jiraWorkflow, Integer transitionId, String[] from) {
        ActionDescriptor actionDescriptor = getActionDescriptor(jiraWorkflow, transitionId);

        List<String> froms = Arrays.asList(from);

        if (log.isDebugEnabled()) {
            log.debug("type: " + type);
            log.debug("transitionId: " + transitionId);
            log.debug("froms: " + froms);
        }

        if (type.equals("postFunction")) {
            List<Object> functions = actionDescriptor.getUnconditionalResult().getPostFunctions();

            int index = 0;

            for (Object object : functions) {
                if (froms.contains(index + "")) {
                    FunctionDescriptor functionDescriptor = (FunctionDescriptor) object;

                    Map args = functionDescriptor.getArgs();

                    if (args.get("class.name").equals("com.telberia.jira.plugins.extender.workflows.postfunctions.TemplateFunction")) {
                        return true;
                    }
                }

                index++;
            }
        } else if (type.equals("validator")) {
            List<Object> functions = actionDescriptor.getValidators();

            int index = 0;

            for (Object object : functions) {
                if (froms.contains(index + "")) {
                    ValidatorDescriptor functionDescriptor = (ValidatorDescriptor) object;

                    Map args = functionDescriptor.getArgs();

                    if (args.get("class.name").equals("com.telberia.jira.plugins.extender.workflows.validators.TemplateFunction")) {
                        return true;
                    }
                }

                index++;
            }
        } else {
            List<Object> functions = actionDescriptor.getRestriction().getConditionsDescriptor().getConditions();

            int index = 0;

            for (Object object : functions) {
                if (froms.contains(index + "")) {
                    if (hasTemplateInsideConditions(object)) {
                        return true;
                    }
                }

                index++;
            }
        }

        return false;
    }

    // A single condition matches by its class name. A group matches when any descendant matches,
    // searched depth-first and stopping at the first hit. Anything that is not a
    // ConditionDescriptor is cast to ConditionsDescriptor.
    public boolean hasTemplateInsideConditions(Object object) {
        if (object instanceof ConditionDescriptor) {
            ConditionDescriptor conditionDescriptor = (ConditionDescriptor) object;

            return conditionDescriptor.getArgs().get("class.name").equals("com.telberia.jira.plugins.extender.workflows.conditions.TemplateFunction");
        } else {
            ConditionsDescriptor conditionsDescriptor = (ConditionsDescriptor) object;

            List<Object> conditions = conditionsDescriptor.getConditions();

            for (Object condition : conditions) {
                if (hasTemplateInsideConditions(condition)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Default copy: other transitions are dropped, the other two kinds are cleared and only the
    // positions in from are kept in the chosen list.
    public ConfigurableJiraWorkflow getClearWorkflow(String type, JiraWorkflow jiraWorkflow, Integer transitionId, String[] from) {
        return getClearWorkflow(type, jiraWorkflow, transitionId, from, true, true);
    }

    // Keeps the one transition with all its conditions, validators and post functions; the empty
    // type is never read because removeFunctions is false.
    public ConfigurableJiraWorkflow getClearWorkflowDontRemoveFunctions(JiraWorkflow jiraWorkflow, Integer transitionId) {
        return getClearWorkflow("", jiraWorkflow, transitionId, null, false, false);
    }

    private ConfigurableJiraWorkflow getClearWorkflow(String type, JiraWorkflow jiraWorkflow, Integer transitionId, String[] from, boolean clearTransition) {
        return getClearWorkflow(type, jiraWorkflow, transitionId, from, clearTransition, true);
    }

    // Works on a copy made by writing the descriptor to XML and loading it again, so the caller's
    // workflow is not changed. All actions except transitionId are removed, initial actions are
    // emptied unless the id is 1, and then, if removeFunctions is set, the other two kinds are
    // cleared. When clearTransition is also set and from is given, only the positions listed in
    // from remain.
    private ConfigurableJiraWorkflow getClearWorkflow(String type, JiraWorkflow jiraWorkflow, Integer transitionId, String[] from, boolean clearTransition, boolean removeFunctions) {
        if (log.isDebugEnabled()) {
            if (from == null) {
                log.debug("from: null");
            } else {
                log.debug("from: " + from);
            }
        }

        ConfigurableJiraWorkflow newWorkflow = getConfigurableJiraWorkflow(jiraWorkflow.getDescriptor().asXML());

        Iterator iterator = newWorkflow.getAllActions().iterator();

        while (iterator.hasNext()) {
            ActionDescriptor actionDescriptor = (ActionDescriptor) iterator.next();

            // The int id is compared with the boxed transitionId by unboxing, so a null
            // transitionId throws here.
            if (actionDescriptor.getId() != transitionId) {
                if (actionDescriptor.isCommon()) {
                    // Common actions are also listed by id in the descriptor's common-action list,
                    // so the Integer id is removed there before the action itself is removed.
                    newWorkflow.getDescriptor().getCommonActions().remove(Integer.valueOf(actionDescriptor.getId()));
                }

                newWorkflow.getDescriptor().removeAction(actionDescriptor);
            }
        }

        // The copy keeps its initial actions only when the selected transition has id 1; otherwise
        // the list is emptied in place.
        if (transitionId != 1) {
            newWorkflow.getDescriptor().getInitialActions().removeAll(newWorkflow.getDescriptor().getInitialActions());
        }

        if (removeFunctions) {
            ActionDescriptor actionDescriptor = getActionDescriptor(newWorkflow, transitionId);
            List<Object> functions;

            // The chosen kind is kept on the copy and the other two kinds are cleared, so the
            // resulting XML holds only what the caller selected.
            if (type.equals("postFunction")) {
                clearValidators(actionDescriptor);
                clearConditions(actionDescriptor);

                functions = actionDescriptor.getUnconditionalResult().getPostFunctions();
            } else if (type.equals("validator")) {
                clearPostFunctions(actionDescriptor);
                clearConditions(actionDescriptor);

                functions = actionDescriptor.getValidators();
            } else {
                clearPostFunctions(actionDescriptor);
                clearValidators(actionDescriptor);

                functions = actionDescriptor.getRestriction().getConditionsDescriptor().getConditions();
            }

            // removeUnnecessaryFunctions with thisFunctions true keeps only the listed positions;
            // with clearTransition false or a null from, the whole list of the chosen kind stays.
            if (clearTransition && from != null) {
                removeUnnecessaryFunctions(functions, from, true);
            }
        }

        return newWorkflow;
    }

    // Updates a template's name and description in the metadata container, records an audit entry
    // with old and new "name (description)" text, stamps the current user key and time, and saves
    // the container. The template's stored XML is not changed.
    public void changeTemplate(String type, Long id, String templateName, String templateDescription) {
        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();

        Template template = functionTemplateContainer.getTemplate(type, id);

        // The audit call comes before the setters so that getName and getDescription still return
        // the old values.
        addTemplateAuditLog(type, "change", template.getName() + " (" + template.getDescription() + ")", templateName + " (" + templateDescription + ")");

        template.setDescription(templateDescription);
        template.setName(templateName);

        template.setAuthor(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey());
        template.setDate(new Date());

        toolsHelper.saveTemplates(functionTemplateContainer);
    }

    // Duplicates a stored template under the next free id of its type. The XML, transition id,
    // kind and plugin data are copied into a new entry saved under "type.newId". A metadata entry
    // with the given name and description is then added and the container saved. With a highest
    // postFunction id of 4, the copy becomes "postFunction.5".
    public void copyTemplate(String type, Long id, String templateName, String templateDescription) {
        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();
        // The new id is one more than the current maximum for the type, e.g. maximum 4 gives 5.
        Long maxId = functionTemplateContainer.getMaxId(type) + 1L;


        FunctionTemplate existFunctionTemplate = toolsHelper.getSingleTemplate(type + "." + id);

        FunctionTemplate functionTemplate = new FunctionTemplate(maxId,
                existFunctionTemplate.getTransitionId(),
                existFunctionTemplate.getType(),
                existFunctionTemplate.getXml());

        functionTemplate.setPluginKey(existFunctionTemplate.getPluginKey());
        functionTemplate.setPluginName(existFunctionTemplate.getPluginName());
        functionTemplate.setPluginVersion(existFunctionTemplate.getPluginVersion());

        toolsHelper.trySaveSingleTemplate(true, functionTemplate, type + "." + maxId);

        functionTemplateContainer.addNewTemplate(type, templateName, templateDescription, maxId, new Date(), ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getName());

        toolsHelper.saveTemplates(functionTemplateContainer);
    }

    // Writes the audit entry with the template's name and description before anything is removed,
    // then deletes the stored entry "type.id" and the metadata entry and saves the container.
    public void deleteTemplate(String type, Long id) {
        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();

        Template template = functionTemplateContainer.getTemplate(type, id);
        addTemplateAuditLog(type, "delete", "", template.getName() + " (" + template.getDescription() + ")");

        toolsHelper.deleteSingleTemplate(type + "." + id);
        functionTemplateContainer.deleteTemplate(type, id);

        toolsHelper.saveTemplates(functionTemplateContainer);
    }

    // Sets the disabled flag to the given value (true disables), stamps the current user key and
    // time, records an enable or disable audit entry and saves the container.
    public void activeTemplate(boolean disable, String type, Long id) {
        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();

        Template template = functionTemplateContainer.getTemplate(type, id);

        template.setAuthor(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey());
        template.setDate(new Date());

        template.setDisabled(disable);

        addTemplateAuditLog(type, disable ? "disable" : "enable", "", template.getName() + " (" + template.getDescription() + ")");

        toolsHelper.saveTemplates(functionTemplateContainer);
    }

    // Stores the given workflow's XML as a new template of the type under the next id. It adds the
    // key, name and version of each plugin that provides a descriptor on the transition, joined
    // with @@ when there are several. The single entry is saved first, then the metadata entry is
    // added and the container saved, and the new entry is returned.
    public FunctionTemplate createAndReturnTemplate(JiraWorkflow newJiraWorkflow, String type, Integer transitionId, String templateName, String templateDescription) {
        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();
        Long maxId = functionTemplateContainer.getMaxId(type) + 1L;

        FunctionTemplate functionTemplate = new FunctionTemplate(maxId, transitionId, type, newJiraWorkflow.getDescriptor().asXML());

        ActionDescriptor actionDescriptor = getActionDescriptor(newJiraWorkflow, transitionId);
        Object function;

        if (type.equals("postFunction")) {
            function = actionDescriptor.getUnconditionalResult().getPostFunctions();
        } else if (type.equals("validator")) {
            function = actionDescriptor.getValidators();
        } else {
            // For conditions the whole top group is passed, so plugin data is gathered from nested
            // groups as well.
            function = actionDescriptor.getRestriction().getConditionsDescriptor();
        }

        List<Map<String, String>> pluginInformation = getPluginInformationByDescriptor(type, function);

        if (log.isDebugEnabled()) {
            log.debug("pluginInformation: " + pluginInformation);
        }

        functionTemplate.setPluginKey(getPluginDataWithAt(pluginInformation, "pluginKey"));
        functionTemplate.setPluginName(getPluginDataWithAt(pluginInformation, "pluginName"));
        functionTemplate.setPluginVersion(getPluginDataWithAt(pluginInformation, "pluginVersion"));

        toolsHelper.trySaveSingleTemplate(true, functionTemplate, type + "." + maxId);

        functionTemplateContainer.addNewTemplate(type, templateName, templateDescription, maxId, new Date(), ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getName());

        toolsHelper.saveTemplates(functionTemplateContainer);

        return functionTemplate;
    }

    // Published override: the template's XML is replaced rather than stored as a draft.
    public FunctionTemplate overrideAndReturnTemplate(JiraWorkflow newJiraWorkflow, String type, Integer transitionId, Long templateId) {
        return overrideAndReturnTemplate(false, newJiraWorkflow, type, transitionId, templateId);
    }

    // Clears the draft XML on the stored entry and the draft author and date on the metadata,
    // leaving the published XML unchanged. The entry and the container are saved in two separate
    // steps.
    public void discardDraftTemplate(String type, Long templateId) {
        String suffix = type + "." + templateId;

        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(suffix);

        functionTemplate.setDraftXml(null);

        toolsHelper.trySaveSingleTemplate(true, functionTemplate, suffix);

        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();

        Template template = functionTemplateContainer.getTemplate(type, templateId);
        template.setDraftDate(null);
        template.setDraftAuthor(null);

        toolsHelper.saveTemplates(functionTemplateContainer);
    }

    // Promotes a template's draft XML to its published XML. Draft XML keeps its descriptors at
    // action 11, the global action of the workflow built by createTemplateJiraWorkflow, so plugin
    // data is read there and the published transition id becomes 11. Plugin data is recomputed
    // before the draft field is cleared. Both saves run at the end, container first.
    public FunctionTemplate publishDraftTemplate(String type, Long templateId) {
        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();

        Template template = functionTemplateContainer.getTemplate(type, templateId);

        template.setAuthor(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey());
        template.setDate(new Date());

        template.setDraftDate(null);
        template.setDraftAuthor(null);

        String suffix = type + "." + templateId;

        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(suffix);

        ActionDescriptor actionDescriptor = getActionDescriptor(getConfigurableJiraWorkflow(functionTemplate.getDraftXml()), 11);

        Object function;

        if (type.equals("postFunction")) {
            function = actionDescriptor.getUnconditionalResult().getPostFunctions();
        } else if (type.equals("validator")) {
            function = actionDescriptor.getValidators();
        } else {
            function = actionDescriptor.getRestriction().getConditionsDescriptor();
        }

        List<Map<String, String>> pluginInformation = getPluginInformationByDescriptor(type, function);

        functionTemplate.setPluginKey(getPluginDataWithAt(pluginInformation, "pluginKey"));
        functionTemplate.setPluginName(getPluginDataWithAt(pluginInformation, "pluginName"));
        functionTemplate.setPluginVersion(getPluginDataWithAt(pluginInformation, "pluginVersion"));

        functionTemplate.setXml(functionTemplate.getDraftXml());
        // The published entry now points at action 11 because that is where the copied draft XML
        // holds its descriptors.
        functionTemplate.setTransitionId(11);

        functionTemplate.setDraftXml(null);

        toolsHelper.saveTemplates(functionTemplateContainer);
        toolsHelper.trySaveSingleTemplate(true, functionTemplate, suffix);

        return functionTemplate;
    }

    // Replaces a template's content with the given workflow. As a draft it only stores the XML in
    // draftXml and stamps the draft author and date, looking up action 11 in the given workflow. A
    // published override stamps author and date, clears the draft fields, recomputes plugin data,
    // and stores the XML and the caller's transition id.
    public FunctionTemplate overrideAndReturnTemplate(boolean isDraftTemplate, JiraWorkflow newJiraWorkflow, String type, Integer transitionId, Long templateId) {
        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();

        Template template = functionTemplateContainer.getTemplate(type, templateId);

        String suffix = type + "." + templateId;

        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(suffix);

        // Draft content is read at action 11, published content at the caller's transition id.
        ActionDescriptor actionDescriptor = getActionDescriptor(newJiraWorkflow, isDraftTemplate ? 11 : transitionId);

        Object function;

        if (type.equals("postFunction")) {
            function = actionDescriptor.getUnconditionalResult().getPostFunctions();
        } else if (type.equals("validator")) {
            function = actionDescriptor.getValidators();
        } else {
            function = actionDescriptor.getRestriction().getConditionsDescriptor();
        }

        if (!isDraftTemplate) {
            template.setAuthor(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey());
            template.setDate(new Date());

            template.setDraftDate(null);
            template.setDraftAuthor(null);

            List<Map<String, String>> pluginInformation = getPluginInformationByDescriptor(type, function);

            functionTemplate.setPluginKey(getPluginDataWithAt(pluginInformation, "pluginKey"));
            functionTemplate.setPluginName(getPluginDataWithAt(pluginInformation, "pluginName"));
            functionTemplate.setPluginVersion(getPluginDataWithAt(pluginInformation, "pluginVersion"));

            functionTemplate.setXml(newJiraWorkflow.getDescriptor().asXML());
            functionTemplate.setDraftXml(null);
            functionTemplate.setTransitionId(transitionId);
        } else {
            template.setDraftAuthor(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey());
            template.setDraftDate(new Date());

            functionTemplate.setDraftXml(newJiraWorkflow.getDescriptor().asXML());
        }

        toolsHelper.saveTemplates(functionTemplateContainer);
        toolsHelper.trySaveSingleTemplate(true, functionTemplate, suffix);

        return functionTemplate;
    }

    // Scans all actions of the workflow for the id and returns the first match or null. The
    // comparison unboxes transitionId, so a null id throws.
    public ActionDescriptor getActionDescriptor(JiraWorkflow jiraWorkflow, Integer transitionId) {
        Iterator action = jiraWorkflow.getAllActions().iterator();

        while (action.hasNext()) {
            ActionDescriptor actionDescriptor = (ActionDescriptor) action.next();

            if (actionDescriptor.getId() == transitionId) {
                return actionDescriptor;
            }
        }

        return null;
    }

    // Enable
    public void enableFunctions(List<Object> objects, Integer from, String type) {
        // Single-list form: from becomes the position string and -1 is passed as from, so a
        // validator call with 999 enables the whole list.
        enableFunctions(objects, -1, from.toString(), type);
    }


    // Restores entries wrapped by disableFunction from the XML kept in their xml arg. For post
    // functions, position is the index. For validators, from -1 with an empty or "999" position
    // restores all. For conditions, from indexes the group named by position without its last two
    // characters, e.g. "0-3" with from 3 restores child 3 of conditions[0]. from 999 with an empty
    // position restores the whole tree.
    public void enableFunctions(List<Object> objects, int from, String position, String type) {
        if (type.equals("postFunction")) {
            int fromInt = Integer.parseInt(position);

            FunctionDescriptor currentFunction = (FunctionDescriptor) objects.get(fromInt);

            // A post function without an xml arg throws here; the validator and condition branches
            // treat a missing xml as empty and leave the entry unchanged.
            String functionXml = currentFunction.getArgs().get("xml").toString();

            FunctionDescriptor newFunction = getFunctionDescriptorFromXml(functionXml);

            objects.set(fromInt, newFunction);
        } else if (type.equals("validator")) {
            if (from == -1 && (position == null || position.equals("") || position.equals("999"))) {
                enableAllValidatorFunctions(objects, type);
            } else {
                int fromInt = Integer.parseInt(position);

                ValidatorDescriptor currentFunction = (ValidatorDescriptor) objects.get(fromInt);

                String functionXml = currentFunction.getArgs().get("xml") == null ? "" : currentFunction.getArgs().get("xml").toString();

                replaceFunction(objects, fromInt, functionXml, type);
            }
        } else {
            // The value 999 together with an empty position asks for every condition in the tree
            // rather than one index.
            if (from == 999 && (position == null || position.equals(""))) {
                enableAllConditionFunctions(objects, type);
            } else {

                // Drops the trailing two characters, a dash and the last index, so position names
                // the parent group, e.g. "2-1" becomes "2"; a one-character position means the top
                // level.
                if (position != null && position.length() > 1) {
                    position = position.substring(0, position.length() - 2);
                } else {
                    position = "";
                }

                objects = getConditionFromIndex(objects, position);

                // When the index points at a group, every leaf inside it is restored, recursing
                // into nested groups.
                if (objects.get(from) instanceof ConditionDescriptor) {
                    ConditionDescriptor currentFunction = (ConditionDescriptor) objects.get(from);

                    String functionXml = currentFunction.getArgs().get("xml") == null ? "" : currentFunction.getArgs().get("xml").toString();

                    replaceFunction(objects, from, functionXml, type);
                } else {
                    ConditionsDescriptor currentFunctions = (ConditionsDescriptor) objects.get(from);

                    enableAllConditionFunctions(currentFunctions.getConditions(), type);
                }
            }
        }
    }

    // Disable
    public void disableFunction(List<Object> objects, String content, Integer from, String type) {
        // Single-list form; from becomes the position string and -1 is passed, so validators with
        // "999" disable the whole list.
        disableFunction(objects, -1, from.toString(), type, content);
    }

    // Wraps entries in placeholders whose class is the kind's DisabledFunction implementation.
    // Each placeholder keeps the original's full XML in the xml arg and the caller's text in the
    // content arg. Positions follow the same rules as enableFunctions, which rebuilds a descriptor
    // from that xml arg using the same arguments.
    public void disableFunction(List<Object> objects, int from, String position, String type, String content) {
        if (log.isDebugEnabled()) {
            log.debug("from: " + from);
            log.debug("position: " + position);
            log.debug("type: " + type);
            log.debug("content: " + content);
        }

        if (type.equals("postFunction")) {
            int fromInt = Integer.parseInt(position);

            FunctionDescriptor currentFunction = (FunctionDescriptor) objects.get(fromInt);

            FunctionDescriptor newFunction = (FunctionDescriptor) DescriptorFactory.getFactory().createFunctionDescriptor();
            newFunction.setType("class");

            Map actionArgs = newFunction.getArgs();

            actionArgs.put("class.name", "com.telberia.jira.plugins.extender.workflows.postfunctions.DisabledFunction");
            actionArgs.put("full.module.key", "com.telberia.jira.plugins.extender" + "extender-disabled-function-post-function");
            actionArgs.put("xml", currentFunction.asXML());
            actionArgs.put("content", content);

            // Removing and reinserting at the same index keeps the list length and the order of
            // the other entries.
            objects.remove(fromInt);
            objects.add(fromInt, newFunction);
        } else if (type.equals("validator")) {
            if (from == -1 && (position == null || position.equals("") || position.equals("999"))) {
                disableAllValidatorFunctions(objects, type, content);
            } else {
                int fromInt = Integer.parseInt(position);

                ValidatorDescriptor currentFunction = (ValidatorDescriptor) objects.get(fromInt);

                ValidatorDescriptor newFunction = createDisabledValidatorDescriptor(currentFunction, content);

                replaceFunction(objects, fromInt, newFunction, type);
            }
        } else {
            if (from == 999 && (position == null || position.equals(""))) {
                disableAllConditionFunctions(objects, type, content);
            } else {
                if (position != null && position.length() > 1) {
                    position = position.substring(0, position.length() - 2);
                } else {
                    position = "";
                }

                objects = getConditionFromIndex(objects, position);

                if (objects.get(from) instanceof ConditionDescriptor) {
                    ConditionDescriptor currentFunction = (ConditionDescriptor) objects.get(from);

                    ConditionDescriptor newFunction = createDisabledConditionDescriptor(currentFunction, content);

                    replaceFunction(objects, from, newFunction, type);
                } else {
                    ConditionsDescriptor currentFunctions = (ConditionsDescriptor) objects.get(from);

                    disableAllConditionFunctions(currentFunctions.getConditions(), type, content);
                }
            }
        }
    }

    // Rebuilds a descriptor of the given kind from stored XML and swaps it in; a null or empty XML
    // leaves the list as it is, which is how entries that were never disabled are skipped.
    private void replaceFunction(List<Object> objects, int from, String functionXml, String type) {
        if (functionXml != null && !functionXml.equals("")) {
            if (type.equals("postFunction")) {
                FunctionDescriptor newFunction = (FunctionDescriptor) getFunctionDescriptorFromXml(functionXml);

                replaceFunction(objects, from, newFunction, type);
            } else if (type.equals("validator")) {
                ValidatorDescriptor newFunction = (ValidatorDescriptor) getValidatorDescriptorFromXml(functionXml);

                replaceFunction(objects, from, newFunction, type);
            } else {
                ConditionDescriptor newFunction = (ConditionDescriptor) getConditionDescriptorFromXml(functionXml);

                replaceFunction(objects, from, newFunction, type);
            }
        }
    }

    // For validators and conditions the swap is skipped when old and new entries share the same
    // class.name. Disabling an entry that is already a disabled placeholder therefore does not
    // wrap it twice, and enabling with an identical class changes nothing.
    private void replaceFunction(List<Object> objects, int from, Object newFunctionObject, String type) {
        boolean performAction = true;
        Object newFunction = null;

        if (type.equals("postFunction")) {
        } else if (type.equals("validator")) {
            newFunction = newFunctionObject;

            ValidatorDescriptor oldFunctionTemp = (ValidatorDescriptor) objects.get(from);
            ValidatorDescriptor newFunctionTemp = (ValidatorDescriptor) newFunction;

            if (oldFunctionTemp.getArgs() != null && oldFunctionTemp.getArgs().get("class.name") != null &&
                    newFunctionTemp.getArgs() != null && newFunctionTemp.getArgs().get("class.name") != null &&
                    oldFunctionTemp.getArgs().get("class.name").equals(newFunctionTemp.getArgs().get("class.name"))) {
                performAction = false;
            }

        } else {
            newFunction = newFunctionObject;

            ConditionDescriptor oldFunctionTemp = (ConditionDescriptor) objects.get(from);
            ConditionDescriptor newFunctionTemp = (ConditionDescriptor) newFunction;

            if (oldFunctionTemp.getArgs() != null && oldFunctionTemp.getArgs().get("class.name") != null &&
                    newFunctionTemp.getArgs() != null && newFunctionTemp.getArgs().get("class.name") != null &&
                    oldFunctionTemp.getArgs().get("class.name").equals(newFunctionTemp.getArgs().get("class.name"))) {
                performAction = false;
            }
        }

        if (performAction) {
            objects.set(from, newFunction);
        }
    }

    // The placeholder keeps the original only as XML text in its args;
    // getValidatorDescriptorFromXml turns that text back into a descriptor when the entry is
    // enabled.
    private ValidatorDescriptor createDisabledValidatorDescriptor(ValidatorDescriptor currentFunction, String content) {
        ValidatorDescriptor newFunction = (ValidatorDescriptor) DescriptorFactory.getFactory().createValidatorDescriptor();
        newFunction.setType("class");

        Map actionArgs = newFunction.getArgs();

        actionArgs.put("class.name", "com.telberia.jira.plugins.extender.workflows.validators.DisabledFunction");
        actionArgs.put("full.module.key", "com.telberia.jira.plugins.extender" + "extender-disabled-function-validator");
        actionArgs.put("xml", currentFunction.asXML());
        actionArgs.put("content", content);

        return newFunction;
    }

    // Condition counterpart of the validator placeholder, built the same way with the condition
    // DisabledFunction class.
    private ConditionDescriptor createDisabledConditionDescriptor(ConditionDescriptor currentFunction, String content) {
        ConditionDescriptor newFunction = (ConditionDescriptor) DescriptorFactory.getFactory().createConditionDescriptor();
        newFunction.setType("class");

        Map actionArgs = newFunction.getArgs();

        actionArgs.put("class.name", "com.telberia.jira.plugins.extender.workflows.conditions.DisabledFunction");
        actionArgs.put("full.module.key", "com.telberia.jira.plugins.extender" + "extender-disabled-function-condition");
        actionArgs.put("xml", currentFunction.asXML());
        actionArgs.put("content", content);

        return newFunction;
    }

    // The index is counted by hand because replaceFunction uses List.set, which only replaces an
    // element and never adds or removes one, so the loop visits every original position.
    private void enableAllValidatorFunctions(List<Object> objects, String type) {
        int index = 0;

        for (Object object : objects) {
            ValidatorDescriptor currentFunction = (ValidatorDescriptor) object;

            String functionXml = currentFunction.getArgs().get("xml") == null ? "" : currentFunction.getArgs().get("xml").toString();

            replaceFunction(objects, index, functionXml, type);

            index++;
        }
    }

    // Wraps every validator in the list; entries that are already disabled placeholders are left
    // alone by the class.name comparison in replaceFunction.
    private void disableAllValidatorFunctions(List<Object> objects, String type, String content) {
        int index = 0;

        for (Object object : objects) {
            ValidatorDescriptor currentFunction = (ValidatorDescriptor) object;

            ValidatorDescriptor newFunction = createDisabledValidatorDescriptor(currentFunction, content);

            replaceFunction(objects, index, newFunction, type);

            index++;
        }
    }

    // Recurses into nested groups so every leaf condition in the tree is restored; group nodes
    // themselves are never replaced.
    private void enableAllConditionFunctions(List<Object> objects, String type) {
        int index = 0;

        for (Object objectConditions : objects) {
            if (objectConditions instanceof ConditionDescriptor) {
                ConditionDescriptor currentFunction = (ConditionDescriptor) objectConditions;

                String functionXml = currentFunction.getArgs().get("xml") == null ? "" : currentFunction.getArgs().get("xml").toString();

                replaceFunction(objects, index, functionXml, type);
            } else if (objectConditions instanceof ConditionsDescriptor) {
                ConditionsDescriptor currentFunctions = (ConditionsDescriptor) objectConditions;

                enableAllConditionFunctions(currentFunctions.getConditions(), type);
            }

            index++;
        }
    }

    // Recurses into nested groups so every leaf condition becomes a disabled placeholder while the
    // group structure and its and/or types stay.
    private void disableAllConditionFunctions(List<Object> objects, String type, String content) {
        int index = 0;

        for (Object object : objects) {
            if (object instanceof ConditionDescriptor) {
                ConditionDescriptor currentFunction = (ConditionDescriptor) object;

                ConditionDescriptor newFunction = createDisabledConditionDescriptor(currentFunction, content);

                replaceFunction(objects, index, newFunction, type);
            } else if (object instanceof ConditionsDescriptor) {
                ConditionsDescriptor currentFunctions = (ConditionsDescriptor) object;

                disableAllConditionFunctions(currentFunctions.getConditions(), type, content);
            }

            index++;
        }
    }

    // Parses a stored descriptor fragment without resolving DOCTYPE declarations or external entities
    private Document parseXml(String text) throws DocumentException {
        SAXReader reader = new SAXReader();

        try {
            // With this feature on, any document carrying a DOCTYPE fails to parse, so the XML
            // passed here must be a bare element such as a descriptor's asXML output.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            // Rethrown as DocumentException so callers handle a single exception type.
            throw new DocumentException(e.getMessage(), e);
        }

        return reader.read(new StringReader(text));
    }

    // Builds a class-type condition whose args are the name attribute and text of each direct arg
    // child of the root. For example, <condition><arg name="class.name">x.Y</arg></condition>
    // gives class.name = x.Y. Other attributes and deeper elements are ignored. A parse error is
    // logged at debug and null is returned.
    public ConditionDescriptor getConditionDescriptorFromXml(String functionXml) {
        ConditionDescriptor function = null;

        try {
            Document xml = parseXml(functionXml);

            function = (ConditionDescriptor) DescriptorFactory.getFactory().createConditionDescriptor();
            function.setType("class");

            if (xml.getRootElement() != null) {
                Map actionArgs = function.getArgs();
                List<Node> nodes = xml.getRootElement().selectNodes("arg");

                for (Node node : nodes) {
                    String nameAttr = node.valueOf("@name");
                    String nodeText = node.getText();

                    actionArgs.put(nameAttr, nodeText);
                }
            }
        } catch (DocumentException e) {
            if (log.isDebugEnabled()) {
                log.debug("DocumentException: " + e.getMessage());
            }
        }

        return function;
    }

    // Validator counterpart of getConditionDescriptorFromXml, with the same arg extraction and the
    // same null result on a parse error.
    public ValidatorDescriptor getValidatorDescriptorFromXml(String functionXml) {
        ValidatorDescriptor function = null;

        try {
            Document xml = parseXml(functionXml);

            function = (ValidatorDescriptor) DescriptorFactory.getFactory().createValidatorDescriptor();
            function.setType("class");

            if (xml.getRootElement() != null) {
                Map actionArgs = function.getArgs();
                List<Node> nodes = xml.getRootElement().selectNodes("arg");

                for (Node node : nodes) {
                    String nameAttr = node.valueOf("@name");
                    String nodeText = node.getText();

                    actionArgs.put(nameAttr, nodeText);
                }
            }
        } catch (DocumentException e) {
            if (log.isDebugEnabled()) {
                log.debug("DocumentException: " + e.getMessage());
            }
        }

        return function;
    }

    // Post function counterpart of getConditionDescriptorFromXml, with the same arg extraction and
    // the same null result on a parse error.
    public FunctionDescriptor getFunctionDescriptorFromXml(String functionXml) {
        FunctionDescriptor function = null;

        try {
            Document xml = parseXml(functionXml);

            function = (FunctionDescriptor) DescriptorFactory.getFactory().createFunctionDescriptor();
            function.setType("class");

            if (xml.getRootElement() != null) {
                Map actionArgs = function.getArgs();
                List<Node> nodes = xml.getRootElement().selectNodes("arg");

                for (Node node : nodes) {
                    String nameAttr = node.valueOf("@name");
                    String nodeText = node.getText();

                    actionArgs.put(nameAttr, nodeText);
                }
            }
        } catch (DocumentException e) {
            if (log.isDebugEnabled()) {
                log.debug("DocumentException: " + e.getMessage());
            }
        }

        return function;
    }

    public String ungroupTemplate(List<Object> objects, Integer from, String type) throws WorkflowException {
        return ungroupTemplate(objects, from.toString(), type);
    }

    // Expands the template placeholder at position from into the template's stored entries and
    // returns the comma-separated indexes they now occupy, e.g. a three-entry template at 2 gives
    // "2,3,4". Conditions only take this path when from is numeric; otherwise nothing changes and
    // "" is returned.
    public String ungroupTemplate(List<Object> objects, String from, String type) throws WorkflowException {
        String templateId = "";
        int fromInt = 0;
        int templateSize = 0;

        if (type.equals("postFunction")) {
            fromInt = Integer.parseInt(from);
            templateId = ((FunctionDescriptor) objects.get(fromInt)).getArgs().get("templateId").toString();

            // Each call parses the template XML anew, so the inserted descriptors are fresh
            // objects not shared with other workflows.
            List<Object> templateFunction = getSavedTemplateFunction(templateId, type);

            objects.addAll(fromInt, templateFunction);

            // After n entries are inserted at fromInt, the placeholder has moved from fromInt to
            // fromInt + n, which is the index removed here.
            objects.remove(fromInt + templateFunction.size());

            templateSize = templateFunction.size();
        } else if (type.equals("validator")) {

            fromInt = Integer.parseInt(from);
            templateId = ((ValidatorDescriptor) objects.get(fromInt)).getArgs().get("templateId").toString();

            List<Object> templateFunction = getSavedTemplateFunction(templateId, type);

            objects.addAll(fromInt, templateFunction);

            objects.remove(fromInt + templateFunction.size());

            templateSize = templateFunction.size();
        } else if (toolsHelper.isNumeric(from)) {
            fromInt = Integer.parseInt(from);
            templateId = ((ConditionDescriptor) objects.get(fromInt)).getArgs().get("templateId").toString();

            // For conditions the children of the template transition's top group are inserted.
            List<Object> templateFunction = getSavedTemplateConditionsFunction(templateId, type).getConditions();

            // When the placeholder is the only condition and the template's single child is itself
            // a group, that group's children are inserted instead, leaving one less level of
            // nesting.
            if (objects.size() == 1 && templateFunction.size() == 1 &&
                    templateFunction.get(0) instanceof ConditionsDescriptor) {

                templateFunction = ((ConditionsDescriptor) templateFunction.get(0)).getConditions();
            }

            objects.addAll(fromInt, templateFunction);
            objects.remove(fromInt + templateFunction.size());

            templateSize = templateFunction.size();
        }

        // Builds the range fromInt to fromInt + size - 1; an empty template gives an empty string.
        StringBuilder ungroupIndex = new StringBuilder();

        for (int i = fromInt; i < templateSize + fromInt; i++) {
            if (ungroupIndex.length() > 0) {
                ungroupIndex.append(",");
            }

            ungroupIndex.append(i);
        }

        return ungroupIndex.toString();
    }

    public String getWorkflowFunctionForDisableFunction(JiraWorkflow jiraWorkflow, Integer transitionId, String type, Integer from, String conditionPosition) {
        return getWorkflowFunctionForDisableFunction(jiraWorkflow, transitionId, type, from, conditionPosition, true);
    }

    // Reduces the workflow to the transition and keeps the selected position, or every validator
    // when from is 999. The result is packed into a FunctionClipboard, serialised with JAXB and
    // encrypted through toolsHelper. With clearTransition only the selected entry remains, so the
    // clipboard's from is 0, its new index; otherwise the original index is kept.
    public String getWorkflowFunctionForDisableFunction(JiraWorkflow jiraWorkflow, Integer transitionId, String type, Integer from, String conditionPosition, boolean clearTransition) {
        ConfigurableJiraWorkflow configurableJiraWorkflow = getClearWorkflow(type,
                jiraWorkflow,
                transitionId,
                (type.equals("validator") && from == 999) ? null : new String[]{from.toString()},
                clearTransition);

        FunctionClipboard functionClipboard = createFunctionClipboard(configurableJiraWorkflow.getDescriptor().asXML(),
                type, transitionId, (clearTransition ? 0 : from), conditionPosition);

        String content = toolsHelper.getJaxbContentString(functionClipboard);

        return toolsHelper.encrypt(content);
    }

    // Extracts the addressed entry from the XML only to work out its plugin data. The clipboard
    // itself stores the whole XML with transitionId, from and conditionPosition, so the entry can
    // be extracted again later.
    public FunctionClipboard createFunctionClipboard(String xml, String type, Integer transitionId, Integer from, String conditionPosition) {
        FunctionClipboard functionClipboard = new FunctionClipboard();

        Object function = returnWorkflowObjectFromXml(type, xml, transitionId, from, conditionPosition);
        List<Map<String, String>> pluginInformation = getPluginInformationByDescriptor(type, function);

        functionClipboard.setPluginKey(getPluginDataWithAt(pluginInformation, "pluginKey"));
        functionClipboard.setPluginName(getPluginDataWithAt(pluginInformation, "pluginName"));
        functionClipboard.setPluginVersion(getPluginDataWithAt(pluginInformation, "pluginVersion"));

        functionClipboard.setXml(xml);

        functionClipboard.setTransitionId(transitionId);
        functionClipboard.setFrom(from);
        functionClipboard.setConditionPosition(conditionPosition);

        return functionClipboard;
    }

    // Turns the map into key====value pairs joined by #### and hands that text to toolsHelper,
    // returning its result.
    public String saveWorkflowPropertiesAndReturn(Map<String, String> properties) {
        return toolsHelper.trySaveWorkflowPropertiesAndReturn(true, transformPropertiesToString(properties));
    }

    // For example, {a=1, b=2} becomes "a====1####b====2" in map iteration order, and an empty map
    // gives "". The separators must not occur inside keys or values if the text is to split back
    // into the same map.
    private String transformPropertiesToString(Map<String, String> properties) {
        StringBuilder content = new StringBuilder();

        for (Object o : properties.entrySet()) {
            Map.Entry entry = (Map.Entry) o;

            if (!content.toString().equals("")) {
                content.append("####");
            }

            content.append(entry.getKey()).append("====").append(entry.getValue());
        }

        if (!content.equals("")) {
            return content.toString();
        }

        return "";
    }

    // Inverse of transformPropertiesToString: splits on #### and then on ====, using the second
    // part as the value and "" when there is none. An empty input yields one entry with an empty
    // key and an empty value.
    public Map<String, String> transformStringToProperties(String content) {
        Map<String, String> propertiesToReturn = new HashMap<>();

        String[] properties = content.split("####");

        for (String property : properties) {
            String[] propertyData = property.split("====");

            propertiesToReturn.put(propertyData[0], (propertyData.length > 1 ? propertyData[1] : ""));
        }

        return propertiesToReturn;
    }

    public String saveWorkflowFunctionAndReturn(JiraWorkflow jiraWorkflow, Integer transitionId, String type, Integer from, String conditionPosition) {
        return saveWorkflowFunctionAndReturn(jiraWorkflow, transitionId, type, from, conditionPosition, true);
    }

    // Reduces the transition with clearTransition false, so the chosen kind keeps all its entries
    // and from still addresses the selected one, while the other two kinds are cleared.
    // toolsHelper receives the saveFunction flag and returns the resulting string.
    public String saveWorkflowFunctionAndReturn(JiraWorkflow jiraWorkflow, Integer transitionId, String type, Integer from, String conditionPosition, boolean saveFunction) {
        ConfigurableJiraWorkflow configurableJiraWorkflow = getClearWorkflow(type,
                jiraWorkflow,
                transitionId,
                (type.equals("validator") && from == 999) ? null : new String[]{from.toString()},
                false);

        FunctionClipboard functionClipboard = createFunctionClipboard(configurableJiraWorkflow.getDescriptor().asXML(),
                type, transitionId, from, conditionPosition);

        return toolsHelper.trySaveFunctionClipboardAndReturn(saveFunction, functionClipboard, type);
    }

    // Looks up the library entry by id, which also raises its rank. Properties entries are parsed
    // and stored again as property text. Other entries become a FunctionClipboard carrying the
    // library's XML, plugin data and addressing. An unknown id returns "".
    public String trySaveWorkflowFunctionFromLibraryAndReturn(boolean saveFunction, int id, String type) {
        FunctionLibrary functionLibrary = getLibraryFormLibrariesContainer(type, id);

        if (functionLibrary != null) {
            if (type.equals("properties")) {
                Map<String, String> libraryProperties = transformStringToProperties(functionLibrary.getXml());
                String storage = saveWorkflowPropertiesAndReturn(libraryProperties);

                return storage;
            } else {
                FunctionClipboard functionClipboard = new FunctionClipboard();

                functionClipboard.setPluginKey(functionLibrary.getPluginKey());
                functionClipboard.setPluginName(functionLibrary.getPluginName());
                functionClipboard.setPluginVersion(functionLibrary.getPluginVersion());

                functionClipboard.setXml(functionLibrary.getXml());

                functionClipboard.setTransitionId(functionLibrary.getTransitionId());
                functionClipboard.setFrom(functionLibrary.getFrom());
                functionClipboard.setConditionPosition(functionLibrary.getConditionPosition());

                return toolsHelper.trySaveFunctionClipboardAndReturn(saveFunction, functionClipboard, type);
            }
        }

        return "";
    }

    // Loads the whole clipboard XML as a workflow named "jira"; a missing clipboard gives null.
    public ConfigurableJiraWorkflow getWorkflowFunctionFromStorage(FunctionClipboard savedFunctionClipboard) {
        if (savedFunctionClipboard == null) {
            return null;
        }

        return returnWorkflowObjectFromXml(savedFunctionClipboard.getXml(), "jira");
    }

    // Decodes a storage string into a clipboard entry and extracts the descriptor it addresses.
    public Object getWorkflowFunctionFromStorage(String type, String storage) {
        FunctionClipboard functionClipboard = toolsHelper.getFunctionClipboardFromStorage(storage);
        return returnWorkflowClipboardObject(type, functionClipboard);
    }

    public FunctionClipboard getFunctionClipboard(String type) {
        FunctionClipboard functionClipboard = toolsHelper.getSavedFunctionClipboard(type);

        return functionClipboard;
    }

    public Map<String, String> getWorkflowPropertiesFromClipboard(String localStorage) {
        return getSavedWorkflowPropertiesClipboard(localStorage);
    }

    // Reads the property text from the given storage key, or from the properties clipboard slot
    // when none is given, and parses it; returns null when no text is found.
    public Map<String, String> getSavedWorkflowPropertiesClipboard(String localStorage) {
        if (log.isDebugEnabled()) {
            log.debug("try get saved properties - localStorage: " + localStorage);
        }

        String content = "";

        if (localStorage != null && !localStorage.equals("")) {
            content = (String) extenderConfiguration.getObjectFromStorage(localStorage);
        } else {
            content = (String) extenderConfiguration.getWorkflowFunctionFromClipboard("properties");
        }

        if (content != null && !content.equals("")) {
            return transformStringToProperties(content);
        }

        return null;
    }

    public Object getWorkflowFunctionFromClipboard(String type) {
        FunctionClipboard functionClipboard = toolsHelper.getSavedFunctionClipboard(type);

        return returnWorkflowClipboardObject(type, functionClipboard);
    }

    // A null entry gives null; otherwise the entry's XML is loaded and the descriptor at its
    // stored transition, from and condition position is extracted.
    public Object returnWorkflowLibraryObject(String type, FunctionLibrary functionLibrary) {
        if (functionLibrary == null) {
            return null;
        }

        return returnWorkflowObjectFromXml(type,
                functionLibrary.getXml(),
                functionLibrary.getTransitionId(),
                functionLibrary.getFrom(),
                functionLibrary.getConditionPosition());
    }

    // A null clipboard gives null; otherwise the descriptor at its stored transition, from and
    // condition position is extracted from its XML.
    public Object returnWorkflowClipboardObject(String type, FunctionClipboard functionClipboard) {
        if (functionClipboard == null) {
            return null;
        }

        return returnWorkflowObjectFromXml(type,
                functionClipboard.getXml(),
                functionClipboard.getTransitionId(),
                functionClipboard.getFrom(),
                functionClipboard.getConditionPosition());
    }

    public ConfigurableJiraWorkflow returnWorkflowObjectFromXml(String xml, String workflowName) {
        ConfigurableJiraWorkflow newWorkflow = getConfigurableJiraWorkflow(xml, workflowName);

        return newWorkflow;
    }

    // Clones each element into a new ArrayList; pasteFunctionToPosition and
    // getWorkflowFunctionHtml test for ArrayList to recognise a whole-list selection.
    private List<Object> getClonedListFunction(List<Object> functions) {
        List<Object> newFunctions = new ArrayList<>();

        for (Object object : functions) {
            newFunctions.add(getClonedFunction(object));
        }

        return newFunctions;
    }

    // Loads the XML, finds the transition and returns a clone of the addressed entry so it can be
    // inserted elsewhere. For post functions and validators, from 999 means the whole list.
    // Without a conditionPosition, conditions give the single top condition or else the whole top
    // group. With one, from indexes the group named by conditionPosition minus its last two
    // characters. Unknown types give null.
    private Object returnWorkflowObjectFromXml(String type, String xml, Integer transitionId, Integer from, String conditionPosition) {
        ConfigurableJiraWorkflow newWorkflow = getConfigurableJiraWorkflow(xml);

        ActionDescriptor actionDescriptor = getActionDescriptor(newWorkflow, transitionId);

        if (type.equals("postFunction")) {
            List<Object> postFunctions = actionDescriptor.getUnconditionalResult().getPostFunctions();

            if (from == 999) {
                return getClonedListFunction(postFunctions);
            }

            return postFunctions == null ? null : getClonedFunction(postFunctions.get(from));
        } else if (type.equals("validator")) {
            List<Object> validators = actionDescriptor.getValidators();

            if (from == 999) {
                return getClonedListFunction(validators);
            }

            return validators == null ? null : getClonedFunction(validators.get(from));
        } else if (type.equals("condition")) {
            ConditionsDescriptor conditionsDescriptor = actionDescriptor.getRestriction().getConditionsDescriptor();
            List<Object> conditions = conditionsDescriptor.getConditions();

            String position = conditionPosition;
            if (position != null && position.length() > 1) {
                position = position.substring(0, position.length() - 2);
            } else {
                position = "";
            }
            conditions = getConditionFromIndex(conditions, position);

            if (conditions == null) {
                return null;
            }

            if (conditionPosition == null || conditionPosition.equals("")) {
                if (conditionsDescriptor.getConditions().size() == 1) {
                    return getClonedFunction(conditionsDescriptor.getConditions().get(0));
                } else {
                    return getClonedFunction(conditionsDescriptor);
                }
            } else {
                return getClonedFunction(conditions.get(from));
            }
        }

        return null;
    }

    public void clearWorkflowFunctionClipboard(String functionType) {
        extenderConfiguration.clearWorkflowFunctionClipboard(functionType);
    }

    public void clearWorkflowTransitionFunctionClipboard() {
        extenderConfiguration.clearWorkflowTransitionFunctionClipboard();
    }

    // Returns the list from a freshly parsed copy of the template: its post functions for
    // postFunction and its validators for every other type. Throws WorkflowException when nothing
    // is stored under "type.id".
    public List<Object> getSavedTemplateFunction(String id, String type) throws WorkflowException {
        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(type + "." + id);

        if (functionTemplate == null) {
            throw new WorkflowException(type + " template with id " + id + " does not exist");
        }

        ConfigurableJiraWorkflow newWorkflow = getConfigurableJiraWorkflow(functionTemplate.getXml());

        ActionDescriptor actionDescriptor = getActionDescriptor(newWorkflow, functionTemplate.getTransitionId());

        if (type.equals("postFunction")) {
            return actionDescriptor.getUnconditionalResult().getPostFunctions();
        } else {
            return actionDescriptor.getValidators();
        }
    }

    // Condition counterpart returning the top group of the template's transition; it throws the
    // same WorkflowException for a missing template.
    public ConditionsDescriptor getSavedTemplateConditionsFunction(String id, String type) throws WorkflowException {
        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(type + "." + id);

        if (functionTemplate == null) {
            throw new WorkflowException(type + " template with id " + id + " does not exist");
        }

        ConfigurableJiraWorkflow newWorkflow = getConfigurableJiraWorkflow(functionTemplate.getXml());

        ActionDescriptor actionDescriptor = getActionDescriptor(newWorkflow, functionTemplate.getTransitionId());

        return actionDescriptor.getRestriction().getConditionsDescriptor();
    }

    // Previews only the selected positions: the copy drops every entry not listed in from, and
    // script content is kept.
    public String getFunctionsPreviewHtml(String pluginType, JiraWorkflow jiraWorkflow, String type, Integer transitionId, String[] from) {
        return getFunctionsPreview(pluginType, jiraWorkflow, type, transitionId, from, true, false);
    }

    // Renders every entry of one kind on a transition, or the trigger table when pluginType is
    // triggers. Output that is empty or only the empty list wrapper is replaced by the empty-state
    // box for the type; post functions are the fallback.
    public String getAllFunctionsPreviewHtml(String pluginType, JiraWorkflow jiraWorkflow, String type, Integer transitionId, boolean removeJavaScript) {
        if (log.isDebugEnabled()) {
            log.debug("pluginType = " + pluginType);
            log.debug("jiraWorkflow = " + (jiraWorkflow == null ? "null" : "not null"));
            log.debug("type = " + type);
            log.debug("transitionId = " + transitionId);
            log.debug("removeJavaScript = " + removeJavaScript);
        }

        String html = "";

        if (pluginType.equalsIgnoreCase("triggers")) {
            html = getTriggersHtml(getActionDescriptor(jiraWorkflow, transitionId));
        } else {
            html = getFunctionsPreview(pluginType, jiraWorkflow, type, transitionId, null, false, removeJavaScript);
        }

        // A list with no items renders as exactly the opening and closing wrapper, which is how an
        // empty post function or validator list is detected.
        if (html.equals("") || html.equals(getCriteriaIn(pluginType) + criteriaOut)) {
            if (type.equalsIgnoreCase("condition")) {
                return CONDITION_EMPTY;
            } else if (type.equalsIgnoreCase("validator")) {
                return VALIDATOR_EMPTY;
            } else if (type.equalsIgnoreCase("triggers")) {
                return TRIGGERS_EMPTY;
            } else {
                return POSTFUNCTION_EMPTY;
            }
        }

        return html;
    }

    // Renders the condition tree with a pass or fail icon on each condition, evaluated with
    // transient vars built for the issue and user; returns "" when the transition has no
    // conditions.
    public String getConditionsPreviewWithPassHtml(JiraWorkflow jiraWorkflow, Issue issue, Integer transitionId, ApplicationUser applicationUser) {
        ActionDescriptor actionDescriptor = getActionDescriptor(jiraWorkflow, transitionId);

        if (actionDescriptor.getRestriction() != null && actionDescriptor.getRestriction().getConditionsDescriptor() != null) {
            return getConditionsHtmlWithPass(actionDescriptor.getRestriction().getConditionsDescriptor(),
                    true, getTransientVars(jiraWorkflow, transitionId, issue, applicationUser));
        }

        return "";
    }

    // Archived issues never pass. A transition without a restriction or conditions descriptor
    // passes. Otherwise the top group is evaluated using its own and/or type.
    public boolean getBlockConditionsPass(JiraWorkflow jiraWorkflow, Issue issue, Integer transitionId, ApplicationUser applicationUser) {
        if (issue.isArchived()) {
            return false;
        }

        ActionDescriptor actionDescriptor = getActionDescriptor(jiraWorkflow, transitionId);

        if (actionDescriptor.getRestriction() == null) {
            return true;
        }

        ConditionsDescriptor conditionsDescriptor = actionDescriptor.getRestriction().getConditionsDescriptor();

        if (conditionsDescriptor == null) {
            return true;
        }

        return checkConditionsPass(conditionsDescriptor.getConditions(), getTransientVars(jiraWorkflow, transitionId, issue, applicationUser), conditionsDescriptor.getType());
    }

    // Counts leaf conditions through nested groups, e.g. [c1, [c2, c3]] gives 3; the groups
    // themselves add nothing.
    private int countConditions(ConditionsDescriptor conditionsDescriptor) {
        int count = 0;

        for (Object object : conditionsDescriptor.getConditions()) {
            if (object instanceof ConditionDescriptor) {
                count++;
            } else {
                count += countConditions((ConditionsDescriptor) object);
            }
        }

        return count;
    }

    // Renders from a reloaded copy of the workflow, so trimming by from never alters the caller's
    // descriptor. Post functions and validators go through getFunctionsHtml. Conditions render the
    // whole tree when a conditions descriptor exists; otherwise the result is "".
    private String getFunctionsPreview(String pluginType, JiraWorkflow jiraWorkflow, String type, Integer transitionId, String[] from, boolean removeFunction, boolean removeJavaScript) {
        if (log.isDebugEnabled()) {
            log.debug("jiraWorkflow.getDescriptor().asXML() = " + jiraWorkflow.getDescriptor().asXML());
        }

        ConfigurableJiraWorkflow newWorkflow = getConfigurableJiraWorkflow(jiraWorkflow.getDescriptor().asXML());

        if (log.isDebugEnabled()) {
            log.debug("jiraWorkflow.getDescriptor().asXML() = " + (newWorkflow == null ? "null" : "not null"));
        }

        ActionDescriptor actionDescriptor = getActionDescriptor(newWorkflow, transitionId);

        if (type.equals("postFunction")) {
            List<Object> functions = actionDescriptor.getUnconditionalResult().getPostFunctions();

            if (removeFunction) {
                removeUnnecessaryFunctions(functions, from, true);
            }

            return getFunctionsHtml(pluginType, type, actionDescriptor, removeJavaScript);
        } else if (type.equals("validator")) {
            List<Object> functions = actionDescriptor.getValidators();

            if (removeFunction) {
                removeUnnecessaryFunctions(functions, from, true);
            }

            return getFunctionsHtml(pluginType, type, actionDescriptor, removeJavaScript);
        } else {

            if (actionDescriptor.getRestriction() != null && actionDescriptor.getRestriction().getConditionsDescriptor() != null) {

                List<Object> functions = actionDescriptor.getRestriction().getConditionsDescriptor().getConditions();

                if (removeFunction) {
                    removeUnnecessaryFunctions(functions, from, true);
                }

                return getConditionsHtml(actionDescriptor.getRestriction().getConditionsDescriptor(), removeJavaScript);
            }
        }

        return "";
    }

    // Temporary workflows get the fixed name extender-temp-workflow, which getTransitionTabCount
    // recognises.
    public ConfigurableJiraWorkflow getConfigurableJiraWorkflow(String xml) {
        return getConfigurableJiraWorkflow(xml, "extender-temp-workflow");
    }

    // Prepends the XML prolog and DOCTYPE, loads the descriptor with WorkflowLoader without
    // validation, and wraps it under the given name. Any failure, including null or malformed XML,
    // is logged as an error and null is returned.
    public ConfigurableJiraWorkflow getConfigurableJiraWorkflow(String xml, String workflowName) {
        if (log.isDebugEnabled()) {
            log.debug("xml " + xml);
        }

        try {
            WorkflowDescriptor workflowDescriptor = WorkflowLoader.load(new ByteArrayInputStream((XML_ENTITY + xml).getBytes(StandardCharsets.UTF_8)), false);

            ConfigurableJiraWorkflow newWorkflow = new ConfigurableJiraWorkflow(workflowName, workflowDescriptor, workflowManager);

            return newWorkflow;
        } catch (Exception e) {
            log.error("Could not load workflow descriptor: " + e, e);
            return null;
        }
    }

    // Any type other than postFunction or validator returns the condition templates.
    public List<Template> getTemplatesData(String type) {
        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();

        if (type.equals("postFunction")) {
            return functionTemplateContainer.getPostFunctionsTemplates();
        } else if (type.equals("validator")) {
            return functionTemplateContainer.getValidatorsTemplates();
        } else {
            return functionTemplateContainer.getConditionsTemplates();
        }
    }

    // Properties entries render as a key/value table, or "" when they hold no properties; other
    // entries render the descriptor they address.
    public String getHtmlWorkflowFunctionFromLibrary(String type, String pluginType, FunctionLibrary functionLibrary) {
        if (type.equals("properties")) {
            String content = functionLibrary.getXml();

            Map<String, String> propertiesFormLibrary = transformStringToProperties(content);
            String libraryHtml = "";

            if (!propertiesFormLibrary.isEmpty()) {
                libraryHtml = generatePropertiesHtmlTable(propertiesFormLibrary);
            }

            return libraryHtml;
        } else {
            Object libraryFunction = returnWorkflowLibraryObject(type, functionLibrary);

            return getWorkflowFunctionHtml(libraryFunction, pluginType);
        }
    }

    // Renders the entry currently on the clipboard for the type, or null when there is none.
    public String showWorkflowFunctionFromClipboard(String functionType, String pluginType) {
        Object clipboardFunction = getWorkflowFunctionFromClipboard(functionType);

        return getWorkflowFunctionHtml(clipboardFunction, pluginType);
    }

    public String showWorkflowFunctionFromStorage(String functionType, String pluginType, String storage) {
        return showWorkflowFunctionFromStorage(functionType, pluginType, storage, true);
    }

    // With addCriteriaTag false a single descriptor is returned without its list wrapper, so the
    // caller can embed it.
    public String showWorkflowFunctionFromStorage(String functionType, String pluginType, String storage, boolean addCriteriaTag) {
        Object clipboardFunction = getWorkflowFunctionFromStorage(functionType, storage);

        return getWorkflowFunctionHtml(clipboardFunction, pluginType, addCriteriaTag);
    }

    private String getWorkflowFunctionHtml(Object function, String pluginType) {
        return getWorkflowFunctionHtml(function, pluginType, true);
    }

    // Single descriptors are wrapped in one list item. Condition groups render as a tree with
    // script removal requested. An ArrayList, meaning a whole-list selection, renders one item per
    // element. Null or any other object gives null.
    private String getWorkflowFunctionHtml(Object function, String pluginType, boolean addCriteriaTag) {
        if (function == null) {
            return null;
        }

        if (function instanceof FunctionDescriptor || function instanceof ValidatorDescriptor || function instanceof ConditionDescriptor) {
            return (addCriteriaTag ? getCriteriaIn(pluginType) + itemIn : "") + getFunctionHtml(pluginType, (AbstractDescriptor) function, getFunctionKey(function), true) + (addCriteriaTag ? itemOut + criteriaOut : "");
        } else if (function instanceof ConditionsDescriptor) {
            return getConditionsHtml((ConditionsDescriptor) function, true);
        } else if (function instanceof ArrayList) {
            StringBuilder htmlView = new StringBuilder().append(getCriteriaIn(pluginType));
            ArrayList<Object> functionList = (ArrayList<Object>) function;

            for (Object functionInObjects : functionList) {
                htmlView.append(itemIn).append(getFunctionHtml(pluginType, (AbstractDescriptor) functionInObjects, getFunctionKey(functionInObjects), true)).append(itemOut);
            }

            htmlView.append(criteriaOut);

            return htmlView.toString();
        }

        return null;
    }

    // Renders action 11 of the template's draft XML, the action where draft content is kept.
    public String getDraftTemplateHtml(String pluginType, String type, String id) {
        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(type + "." + id);
        ConfigurableJiraWorkflow newWorkflow = getConfigurableJiraWorkflow(functionTemplate.getDraftXml());

        ActionDescriptor actionDescriptor = getActionDescriptor(newWorkflow, 11);

        if (type.equals("postFunction") || type.equals("validator")) {
            return getFunctionsHtml(pluginType, type, actionDescriptor, true);
        } else {
            return getConditionsHtml(actionDescriptor.getRestriction().getConditionsDescriptor(), true);
        }
    }

    // Renders the template's published XML at its stored transition id.
    public String getTemplateHtml(String pluginType, String type, String id) {
        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(type + "." + id);
        ConfigurableJiraWorkflow newWorkflow = getConfigurableJiraWorkflow(functionTemplate.getXml());

        ActionDescriptor actionDescriptor = getActionDescriptor(newWorkflow, functionTemplate.getTransitionId());

        if (type.equals("postFunction") || type.equals("validator")) {
            return getFunctionsHtml(pluginType, type, actionDescriptor, true);
        } else {
            return getConditionsHtml(actionDescriptor.getRestriction().getConditionsDescriptor(), true);
        }
    }

    // Only when development integration is enabled, builds a trigger table from the JSON in the
    // jira.autotransitions.triggerdefinitions meta attribute. Each trigger key is resolved to a
    // plugin module, whose name and description fill a row. Missing plugins or modules are
    // skipped, invalid JSON is ignored, and an empty table gives "".
    private String getTriggersHtml(ActionDescriptor actionDescriptor) {
        boolean hasDevelopmentIntegration = toolsHelper.isDevelopmentIntegrationEnabled();

        StringBuilder table = new StringBuilder();
        String tableIn = "<table class=\"aui\"><thead><tr style=\"background: #f0f0f0\"><th style=\"width: 25%\">Trigger&nbsp;</th><th>Details</th></tr></thead><tbody>";
        String tableOut = "</tbody></table>";
        String divIn = "<div class=\"criteria-group\" data-id=\"workflow-trigger\">";
        String divOut = "</div>";

        if (hasDevelopmentIntegration) {
            Map metaAttributes = actionDescriptor.getMetaAttributes();

            if (log.isDebugEnabled()) {
                log.debug("metaAttributes: " + metaAttributes);
            }

            if (!metaAttributes.isEmpty() && metaAttributes.containsKey("jira.autotransitions.triggerdefinitions")) {

                if (log.isDebugEnabled()) {
                    log.debug("metaAttributes autotransitions: " + metaAttributes.get("jira.autotransitions.triggerdefinitions"));
                }

                try {
                    JSONObject jsonObject = new JSONObject(metaAttributes.get("jira.autotransitions.triggerdefinitions").toString());

                    if (log.isDebugEnabled()) {
                        log.debug("metaAttributes jsonObject: " + jsonObject);
                        log.debug("metaAttributes triggerDefinitions: " + jsonObject.has("triggerDefinitions"));
                        log.debug("metaAttributes triggerDefinitions: " + jsonObject.getJSONArray("triggerDefinitions"));
                    }

                    if (jsonObject.has("triggerDefinitions")) {
                        JSONArray triggers = jsonObject.getJSONArray("triggerDefinitions");

                        if (triggers != null && triggers.length() > 0) {
                            for (int i = 0; i < triggers.length(); i++) {
                                JSONObject trigger = (JSONObject) triggers.get(i);

                                String triggerKey = trigger.getString("key");

                                // Everything before the first colon is taken as the plugin key and
                                // the rest as the module key, e.g. "a:b" gives plugin a and module
                                // b.
                                String pluginKey = triggerKey.substring(0, triggerKey.indexOf(":"));
                                String pluginModule = triggerKey.substring(triggerKey.indexOf(":") + 1);

                                Plugin plugin = pluginAccessor.getPlugin(pluginKey);

                                if (log.isDebugEnabled()) {
                                    log.debug("Plugin Key: " + pluginKey);
                                    log.debug("Plugin Module: " + pluginModule);
                                    log.debug("Plugin: " + plugin);
                                }

                                if (plugin != null) {
                                    ModuleDescriptor moduleDescriptor = plugin.getModuleDescriptor(pluginModule);

                                    if (moduleDescriptor != null) {
                                        table.append("<tr><td class=\"extender-text-center\">" + moduleDescriptor.getName() + "</td>" +
                                                "<td class=\"extender-text-center\">" + moduleDescriptor.getDescription() + "</td></tr>");
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException ex) {
                    if (log.isDebugEnabled()) {
                        log.debug("jira.autotransitions.triggerdefinitions NOT JSON OBJECT");
                    }
                }
            }

            if (!table.toString().equals("")) {
                return divIn + tableIn + table + tableOut + divOut;
            }
        }

        return "";
    }

    // Wraps each post function or validator in a list item; any other type renders an empty list
    // wrapper.
    private String getFunctionsHtml(String pluginType, String type, ActionDescriptor actionDescriptor, boolean removeJavaScript) {
        StringBuilder html = new StringBuilder().append(getCriteriaIn(pluginType));
        List<Object> functions = new ArrayList<>();

        if (type.equals("postFunction")) {
            functions = actionDescriptor.getUnconditionalResult().getPostFunctions();
        } else if (type.equals("validator")) {
            functions = actionDescriptor.getValidators();
        }

        for (Object function : functions) {
            html.append(itemIn).append(getFunctionHtml(pluginType, (AbstractDescriptor) function, getFunctionKey(function), removeJavaScript)).append(itemOut);
        }

        return html.append(criteriaOut).toString();
    }

    // Asks Jira's WorkflowDescriptorFormatBean for the descriptor's description HTML and collapses
    // runs of spaces. Without a description, a listing of type, class and args is used. When
    // formatting throws, the exception message is shown, or the listing with an error banner when
    // there is no message. Script tags are stripped only when requested, for classes outside this
    // plugin's package, and when the text contains "script".
    public String getFunctionHtml(String pluginType, AbstractDescriptor abstractDescriptor, String functionKey, boolean removeJavaScript) {
        WorkflowDescriptorFormatBean workflowDescriptorFormatBean = toolsHelper.getWorkflowDescriptorFormatBean();
        workflowDescriptorFormatBean.setPluginType(pluginType);
        WorkflowDescriptorInfo workflowDescriptorInfo;

        String description = "";

        try {

            if (log.isDebugEnabled()) {
                log.debug("try abstractDescriptor: " + (abstractDescriptor == null ? "null" : abstractDescriptor));
            }

            workflowDescriptorInfo = workflowDescriptorFormatBean.formatDescriptor(abstractDescriptor);

            if (log.isDebugEnabled()) {
                log.debug("try workflowDescriptorInfo: " + (workflowDescriptorInfo == null ? "null" : workflowDescriptorInfo));
            }

            description = workflowDescriptorInfo != null ? workflowDescriptorInfo.getDescription() : null;

            if (log.isDebugEnabled()) {
                log.debug("try description: " + (description == null ? "null" : description));
            }

            if (description == null) {
                description = getFunctionExceptionDefinition(abstractDescriptor, false);
            } else {
                description = description.replaceAll(" +", " ").trim();
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception workflowDescriptorInfo: " + ExceptionUtils.getStackTrace(e));
            }

            String stacktrace = e.getMessage();

            if (stacktrace == null) {
                description = getFunctionExceptionDefinition(abstractDescriptor, true);
            } else {
                // Long messages are cut, e.g. a 1500-character message becomes its first 999
                // characters followed by " ...".
                if (stacktrace.length() > 1000) {
                    description = stacktrace.substring(0, 999) + " ...";
                } else {
                    description = stacktrace;
                }
            }
        }

        if (removeJavaScript && !functionKey.startsWith("com.telberia.jira") && description.contains("script")) {
            description = toolsHelper.removeJavaScriptTag(description);
        }

        return description;
    }

    // Fallback listing of a descriptor inside a word-breaking span: its type, class.name, and
    // every other arg as key = value. The arguments section appears only when there is more than
    // one arg. An optional red error line comes first.
    private String getFunctionExceptionDefinition(AbstractDescriptor abstractDescriptor, boolean addError) {
        StringBuilder stringBuilder = new StringBuilder();

        if (log.isDebugEnabled()) {
            log.debug("getFunctionExceptionDefinition abstractDescriptor: " + (abstractDescriptor == null ? "NULL" : abstractDescriptor));
            log.debug("getFunctionExceptionDefinition addError: " + addError);
        }

        stringBuilder.append("<span class='extender-word-break'>");

        if (addError) {
            stringBuilder.append("<span style='color: #FF0000;'><b>Error</b></span>: WorkflowException: Could not load this class<br>");
        }

        if (abstractDescriptor instanceof FunctionDescriptor) {
            FunctionDescriptor functionDescriptor = (FunctionDescriptor) abstractDescriptor;

            stringBuilder.append("<b>Type</b>: " + functionDescriptor.getType() + "<br>");
            stringBuilder.append("<b>Class</b>: " + functionDescriptor.getArgs().get("class.name") + "<br>");

            if (functionDescriptor.getArgs().size() > 1) {
                stringBuilder.append("<b>Arguments</b>:<br>");

                for (Object o : functionDescriptor.getArgs().entrySet()) {
                    Map.Entry values = (Map.Entry) o;

                    if (!("class.name".equalsIgnoreCase(values.getKey().toString()))) {
                        stringBuilder.append(values.getKey() + " = " + toolsHelper.removeJavaScriptTag(values.getValue().toString()) + "<br>");
                    }
                }
            }
        } else if (abstractDescriptor instanceof ValidatorDescriptor) {
            ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) abstractDescriptor;

            stringBuilder.append("<b>Type</b>: " + validatorDescriptor.getType() + "<br>");
            stringBuilder.append("<b>Class</b>: " + validatorDescriptor.getArgs().get("class.name") + "<br>");

            if (validatorDescriptor.getArgs().size() > 1) {
                stringBuilder.append("<b>Arguments</b>:<br>");

                for (Object o : validatorDescriptor.getArgs().entrySet()) {
                    Map.Entry values = (Map.Entry) o;

                    if (!("class.name".equalsIgnoreCase(values.getKey().toString()))) {
                        stringBuilder.append(values.getKey() + " = " + values.getValue() + "<br>");
                    }
                }
            }
        } else if (abstractDescriptor instanceof ConditionDescriptor) {
            ConditionDescriptor validatorDescriptor = (ConditionDescriptor) abstractDescriptor;

            stringBuilder.append("<b>Type</b>: " + validatorDescriptor.getType() + "<br>");
            stringBuilder.append("<b>Class</b>: " + validatorDescriptor.getArgs().get("class.name") + "<br>");

            if (validatorDescriptor.getArgs().size() > 1) {
                stringBuilder.append("<b>Arguments</b>:<br>");

                for (Object o : validatorDescriptor.getArgs().entrySet()) {
                    Map.Entry values = (Map.Entry) o;

                    if (!("class.name".equalsIgnoreCase(values.getKey().toString()))) {
                        stringBuilder.append(values.getKey() + " = " + values.getValue() + "<br>");
                    }
                }
            }
        }

        stringBuilder.append("</span>");

        return stringBuilder.toString();
    }

    // Returns the trimmed class.name arg; anything that is not a validator or post function is
    // treated as a condition.
    private String getFunctionKey(Object function) {
        if (function instanceof ValidatorDescriptor) {
            return ((ValidatorDescriptor) function).getArgs().get("class.name").toString().trim();
        } else if (function instanceof FunctionDescriptor) {
            return ((FunctionDescriptor) function).getArgs().get("class.name").toString().trim();
        } else {
            return ((ConditionDescriptor) function).getArgs().get("class.name").toString().trim();
        }
    }

    // Shows the group's all/any selector at the top.
    private String getConditionsHtml(ConditionsDescriptor conditionsDescriptor, boolean removeJavaScript) {
        return getConditionsHtml(conditionsDescriptor, false, removeJavaScript);
    }

    // Starts a group with its header, choosing "Any" when the type is or (ignoring case) and "All"
    // otherwise, then adds one item per child. Nested groups recurse through the two-argument
    // form, so every level shows its own header.
    private String getConditionsHtml(ConditionsDescriptor conditionsDescriptor, boolean ignoreFirstType, boolean removeJavaScript) {
        String conditionsHtml = getCriteriaIn("workflow-condition");

        if (!ignoreFirstType) {
            conditionsHtml += conditionTypeIn + (conditionsDescriptor.getType().equalsIgnoreCase("or") ? conditionAny : conditionAll) + conditionTypeOut;
        }

        for (Object object : conditionsDescriptor.getConditions()) {
            if (object instanceof ConditionDescriptor) {
                conditionsHtml += itemIn + getFunctionHtml("workflow-condition", (AbstractDescriptor) object, getFunctionKey(object), removeJavaScript) + itemOut;
            } else {
                conditionsHtml += itemIn + getConditionsHtml((ConditionsDescriptor) object, removeJavaScript) + itemOut;
            }
        }

        return conditionsHtml + criteriaOut;
    }

    // Pass/fail tree: each leaf is evaluated with checkCondition and shown with a green approve or
    // red cross icon. An AND or OR label taken from the group's type goes between siblings but not
    // after the last one. Nested groups recurse with the same transient vars. Short dashed borders
    // at top and bottom close the connecting line.
    private String getConditionsHtmlWithPass(ConditionsDescriptor conditionsDescriptor, boolean removeJavaScript, Map<String, Object> transientVars) {
        String operator = conditionsDescriptor.getType().toLowerCase();
        String operatorHtml = "<p style='margin: 0px;'><span style='font-size: 8pt;'>&dash;</span>&nbsp;" + (operator.equals("or") ? "OR" : "AND") + "</p>";
        String conditionsHtml = criteriaInWithoutBorder;

        conditionsHtml += "<div style=\"border-top: 1px dashed grey; height: 0px; width: 8px;\">&nbsp;</div>";

        List conditions = conditionsDescriptor.getConditions();

        for (int i = 0; i < conditions.size(); i++) {
            Object object = conditions.get(i);

            if (object instanceof ConditionDescriptor) {
                // Every leaf is evaluated on its own with no short-circuit, so each condition in
                // the preview shows its own result.
                boolean conditionPass = checkCondition((ConditionDescriptor) object, transientVars);

                String itemIn = conditionPass ? itemInWithoutBorderPass : itemInWithoutBorderNotPass;
                String iconName = conditionPass ? "aui-iconfont-approve" : "extender-aui-icon-cross-circle";
                String iconColor = conditionPass ? "green" : "red";
                String iconTitle = conditionPass ? "Condition passed" : "Condition not passed!";

                conditionsHtml += "<table style='margin-left: 7px; width: 100%'><tbody><tr><td style=\"width: 15px;\">"
                        + "<span class='aui-icon aui-icon-small " + iconName + "' title='" + iconTitle + "' style='color: " + iconColor + ";'>&nbsp;</span></td>"
                        + "<td>" + itemIn + getFunctionHtml("workflow-condition", (AbstractDescriptor) object, getFunctionKey(object), removeJavaScript) + itemOut + "</td></tr></table>";

                if (i < conditions.size() - 1) {
                    conditionsHtml += operatorHtml;
                }
            } else {
                conditionsHtml += itemInWithoutBorder + getConditionsHtmlWithPass((ConditionsDescriptor) object, removeJavaScript, transientVars) + itemOut;

                if (i < conditions.size() - 1) {
                    conditionsHtml += operatorHtml;
                }
            }
        }

        conditionsHtml += "<div style=\"border-bottom: 1px dashed grey; height: 0px; width: 8px;\">&nbsp;</div>";

        return conditionsHtml + criteriaOut;
    }

    // Combines a list as AND or OR. OR stops at the first passing entry and AND returns false at
    // the first failing one, e.g. AND over [pass, fail] gives false. Groups recurse with their own
    // type. An empty list gives false under either type. An exception ends evaluation and returns
    // the result reached so far.
    public boolean checkConditionsPass(List<Object> conditions, Map transientVars, String type) {
        boolean passCondition = false;
        // Anything non-empty other than "and" (ignoring case) becomes or, and null or "" become
        // and, e.g. "OR" gives or and "xor" gives or.
        type = type != null && !type.equalsIgnoreCase("") && !type.equalsIgnoreCase("and") ? "or" : "and";

        if (log.isDebugEnabled()) {
            log.debug("conditions: " + conditions.size());
            log.debug("type: " + type);
        }

        try {
            for (Object objectDescriptor : conditions) {
                if (objectDescriptor instanceof ConditionDescriptor) {
                    ConditionDescriptor conditionDescriptor = (ConditionDescriptor) objectDescriptor;

                    boolean conditionPasses = checkCondition(conditionDescriptor, transientVars);

                    if (log.isDebugEnabled()) {
                        log.debug("conditionPasses 1:" + conditionPasses);
                    }

                    if (type.equals("or") && conditionPasses) {
                        if (log.isDebugEnabled()) {
                            log.debug("ConditionDescriptor - type.equals(\"or\") && conditionPasses - true");
                        }

                        passCondition = true;
                        break;
                    } else if (type.equals("and") && conditionPasses) {
                        if (log.isDebugEnabled()) {
                            log.debug("ConditionDescriptor - type.equals(\"and\") && conditionPasses - true");
                        }

                        passCondition = true;
                    } else if (type.equals("and") && !conditionPasses) {
                        if (log.isDebugEnabled()) {
                            log.debug("ConditionDescriptor - type.equals(\"and\") && !conditionPasses - false");
                        }

                        return false;
                    }
                } else {
                    ConditionsDescriptor conditionsDescriptor = (ConditionsDescriptor) objectDescriptor;
                    String groupsType = conditionsDescriptor.getType();

                    boolean conditionPasses = checkConditionsPass(conditionsDescriptor.getConditions(), transientVars, groupsType);

                    if (type.equals("or") && conditionPasses) {
                        if (log.isDebugEnabled()) {
                            log.debug("ConditionsDescriptor - type.equals(\"or\") && conditionPasses - true");
                        }

                        passCondition = true;
                        break;
                    } else if (type.equals("and") && conditionPasses) {
                        if (log.isDebugEnabled()) {
                            log.debug("ConditionsDescriptor - type.equals(\"and\") && conditionPasses - true");
                        }

                        passCondition = true;
                    } else if (type.equals("and") && !conditionPasses) {
                        if (log.isDebugEnabled()) {
                            log.debug("ConditionsDescriptor - type.equals(\"and\") && !conditionPasses - false");
                        }

                        return false;
                    }
                }
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("exception: " + e.getMessage());
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("passCondition: " + passCondition);
        }

        return passCondition;
    }

    // Evaluates one condition as the caller in the transient context. The caller must hold
    // Transition Issues on the issue, otherwise the result is false. The class is resolved through
    // its enabled plugin module. If the caller is not the logged-in user, the authentication
    // context is switched for the call and restored afterwards. Any exception gives false.
    private boolean checkCondition(ConditionDescriptor conditionDescriptor, Map transientVars) {
        boolean passCondition = false;
        boolean needChangeContext = false;

        if (log.isDebugEnabled()) {
            log.debug("conditionDescriptor " + conditionDescriptor.getArgs());
            log.debug("conditionDescriptor " + conditionDescriptor.toString());
            log.debug("conditionDescriptor " + transientVars);
        }

        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        try {
            BasicWorkflowContext basicWorkflowContext = (BasicWorkflowContext) transientVars.get("context");
            // The caller key comes from the BasicWorkflowContext that getTransientVars stores
            // under "context"; a missing context throws and ends in false.
            ApplicationUser conditionUser = toolsHelper.getUserByKey(basicWorkflowContext.getCaller());

            if (!userHasTransitionPermission((Issue) transientVars.get("issue"), conditionUser)) {
                return false;
            }

            Condition condition = getFunction(conditionDescriptor.getArgs().get("class.name").toString(), conditionDescriptor.getArgs());

            // Switching makes conditions that read the logged-in user see the user whose rights
            // are being previewed.
            if (!basicWorkflowContext.getCaller().equals(currentUser.getKey())) {
                needChangeContext = true;

                if (log.isDebugEnabled()) {
                    log.debug("change context to user with key: " + basicWorkflowContext.getCaller());
                }

                ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(conditionUser);
            }

            passCondition = condition.passesCondition(transientVars, conditionDescriptor.getArgs(), null);
        } catch (Exception e) {
            return passCondition;
        } finally {
            // The finally block puts the original user back even when the condition throws, so the
            // thread keeps its identity after the preview.
            if (needChangeContext) {
                if (log.isDebugEnabled()) {
                    log.debug("change context to user with key: " + currentUser.getKey());
                }

                ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(currentUser);
            }
        }

        return passCondition;
    }

    // Checks the TRANSITION_ISSUES project permission for the given issue and user.
    public boolean userHasTransitionPermission(Issue issue, ApplicationUser applicationUser) {
        ProjectPermissionKey projectPermissionKey = ProjectPermissions.TRANSITION_ISSUES;
        return permissionManager.hasPermission(projectPermissionKey, issue, applicationUser);
    }

    // Small HTML line with a green or red icon stating whether the user has that permission; the
    // display name is HTML-escaped.
    public String getUserTransitionPermissionData(Issue issue, ApplicationUser applicationUser) {
        boolean hasPermission = userHasTransitionPermission(issue, applicationUser);

        String iconName = hasPermission ? "aui-iconfont-approve" : "extender-aui-icon-cross-circle";
        String iconColor = hasPermission ? "green" : "red";
        String text = "&nbsp;" + StringEscapeUtils.escapeHtml(applicationUser.getDisplayName()) + " " +
                (hasPermission ? "has" : "does not have") + " the 'Transition Issues' permission";

        return "<span class='aui-icon aui-icon-small " + iconName + "' style='color: " + iconColor + ";'>&nbsp;</span>" + text;
    }

    // Finds the enabled condition module whose implementation class matches key, then lets
    // OSWorkflow's TypeResolver create the condition from that module's complete key and the args.
    private Condition getFunction(String key, Map parameters) throws WorkflowException {
        WorkflowConditionModuleDescriptor moduleDescriptor = getDescriptor(key);

        Condition condition = TypeResolver.getResolver().getCondition(moduleDescriptor.getCompleteKey(), parameters);

        return condition;
    }

    // Linear search over enabled condition modules comparing implementation class names; returns
    // null when no enabled module implements that class.
    private WorkflowConditionModuleDescriptor getDescriptor(String modifiedCompleteKey) {
        List<WorkflowConditionModuleDescriptor> workflowConditionModuleDescriptors = pluginAccessor.getEnabledModuleDescriptorsByClass(WorkflowConditionModuleDescriptor.class);

        for (WorkflowConditionModuleDescriptor workflowConditionModuleDescriptor : workflowConditionModuleDescriptors) {
            if (modifiedCompleteKey.equals(workflowConditionModuleDescriptor.getImplementationClass().getName())) {
                return workflowConditionModuleDescriptor;
            }
        }

        return null;
    }

    // Returns the count Jira's transition tab provider reports for the tab with the given complete
    // key. It gives -1 when no such tab exists and 0 when the count is not a number. The temporary
    // workflow name returns 9999 without asking the provider.
    public int getTransitionTabCount(ActionDescriptor actionDescriptor, JiraWorkflow jiraWorkflow, String tabKey) {
        if (jiraWorkflow.getName().equalsIgnoreCase("extender-temp-workflow")) {
            return 9999;
        }

        WorkflowTransitionTabProvider workflowTransitionTabProvider = ComponentAccessor.getComponent(WorkflowTransitionTabProvider.class);

        List<WorkflowTransitionTabProvider.WorkflowTransitionTab> transitionTabs = Lists.newArrayList(workflowTransitionTabProvider.getTabs(actionDescriptor, jiraWorkflow));

        for (WorkflowTransitionTabProvider.WorkflowTransitionTab tab : transitionTabs) {
            if (tab.getModule().getCompleteKey().equals(tabKey)) {
                if (log.isDebugEnabled()) {
                    log.debug("ID: " + actionDescriptor.getId() + " - " + tab.getModule().getCompleteKey() + " - " + getItemCountOfTransitionTab(tab));
                }

                return getItemCountOfTransitionTab(tab);
            }
        }

        return -1;
    }

    // Tab counts arrive as strings; null or non-numeric values parse as 0 because both raise
    // NumberFormatException.
    private int getItemCountOfTransitionTab(WorkflowTransitionTabProvider.WorkflowTransitionTab tab) {
        int parsedCount;

        try {
            parsedCount = Integer.parseInt(tab.getCount());
        } catch (NumberFormatException e) {
            parsedCount = 0;
        }

        return parsedCount;
    }

    // thisFunctions true keeps only the indexes listed in from; false removes exactly those.
    // Walking from the end keeps lower indexes valid while removing, e.g. from {1,3} on
    // [A,B,C,D,E] keeps [B,D] or leaves [A,C,E]. Indexes are matched as decimal strings, so "01"
    // matches nothing, and a null from contains nothing.
    private void removeUnnecessaryFunctions(List<Object> objects, String[] from, boolean thisFunctions) {
        if (log.isDebugEnabled()) {
            log.debug("removeFunctions: " + from);
        }

        for (int i = objects.size() - 1; i >= 0; i--) {
            if ((thisFunctions && !ArrayUtils.contains(from, i + "")) || (!thisFunctions && ArrayUtils.contains(from, i + ""))) {
                objects.remove(i);
            }
        }
    }

    // Reads the stored workflow by name through ComponentAccessor; being static it needs no
    // injected manager.
    private static JiraWorkflow getJiraWorkflow(String workflowName) {
        return ComponentAccessor.getWorkflowManager().getWorkflow(workflowName);
    }

    // A null or empty name returns null without calling the workflow manager.
    private static JiraWorkflow getDraftWorkflow(String workflowName) {
        return StringUtils.isEmpty(workflowName) ? null : ComponentAccessor.getWorkflowManager().getDraftWorkflow(workflowName);
    }

    // Inserts the placeholder standing for a template: a class-type descriptor of the template's
    // kind whose class.name is that kind's TemplateFunction. The template id is stored twice,
    // under templateId, read by ungroupTemplate, and under "<type>ExtenderTemplateId", matched by
    // countTemplateWorkflows.
    private void addTemplateFunction(FunctionTemplate functionTemplate, List<Object> functions, Integer index) {
        Map actionArgs = new HashMap();

        if (functionTemplate.getType().equals("postFunction")) {
            FunctionDescriptor function = (FunctionDescriptor) DescriptorFactory.getFactory().createFunctionDescriptor();
            function.setType("class");

            actionArgs = function.getArgs();

            actionArgs.put("class.name", "com.telberia.jira.plugins.extender.workflows.postfunctions.TemplateFunction");
            actionArgs.put("full.module.key", "com.telberia.jira.plugins.extender" + "extender-template-post-function");
            actionArgs.put("templateId", functionTemplate.getId().toString());
            actionArgs.put(functionTemplate.getType() + "ExtenderTemplateId", functionTemplate.getId().toString());

            functions.add(index, function);
        } else if (functionTemplate.getType().equals("validator")) {
            ValidatorDescriptor function = (ValidatorDescriptor) DescriptorFactory.getFactory().createValidatorDescriptor();
            function.setType("class");

            actionArgs = function.getArgs();

            actionArgs.put("class.name", "com.telberia.jira.plugins.extender.workflows.validators.TemplateFunction");
            actionArgs.put("full.module.key", "com.telberia.jira.plugins.extender" + "extender-template-validator");
            actionArgs.put("templateId", functionTemplate.getId().toString());
            actionArgs.put(functionTemplate.getType() + "ExtenderTemplateId", functionTemplate.getId().toString());

            functions.add(index, function);
        } else {
            ConditionDescriptor function = (ConditionDescriptor) DescriptorFactory.getFactory().createConditionDescriptor();
            function.setType("class");

            actionArgs = function.getArgs();

            actionArgs.put("class.name", "com.telberia.jira.plugins.extender.workflows.conditions.TemplateFunction");
            actionArgs.put("full.module.key", "com.telberia.jira.plugins.extender" + "extender-template-condition");
            actionArgs.put("templateId", functionTemplate.getId().toString());
            actionArgs.put(functionTemplate.getType() + "ExtenderTemplateId", functionTemplate.getId().toString());

            functions.add(index, function);
        }
    }

    // Writes a general-configuration audit record for the current user with their IP address. The
    // summary capitalises the action and names the type, e.g. delete with postFunction gives
    // "Delete post function Template". The one changed value goes from informationIn to
    // informationOut; for delete the removed text is the from side and the to side is empty.
    private void addTemplateAuditLog(String type, String action, String informationIn, String informationOut) {
        String ipAddress = toolsHelper.getIpAddress();

        // The action must be non-empty, since its first character is upper-cased.
        String summary = action.substring(0, 1).toUpperCase() + action.substring(1) + " " + (type.equals("postFunction") ? "post function" : type) + " Template";

        AuditingManager auditingManager = ComponentAccessor.getComponentOfType(AuditingManager.class);

        ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        AffectedUser affectedUser = new AffectedUser(applicationUser);

        RecordRequest recordRequest = new RecordRequest(AuditingCategory.GENERAL_CONFIGURATION, summary, "Extender for Jira", applicationUser, ipAddress)
                .withDescription(String.format("User '%s' %s template (via Extender for Jira)", applicationUser.getDisplayName() + " (" + applicationUser.getName() + ")", action))
                .forObject(affectedUser)
                .withChangedValues(
                        new ChangedValue[]{
                                new ChangedValue() {
                                    @Nonnull
                                    public String getName() {
                                        return "Template";
                                    }

                                    @Nullable
                                    public String getFrom() {
                                        return action.equals("delete") ? informationOut : informationIn;
                                    }

                                    @Nullable
                                    public String getTo() {
                                        return action.equals("delete") ? "" : informationOut;
                                    }
                                }
                        }
                );

        auditingManager.store(recordRequest);
    }

    // Counts with one retry allowed if reading the workflows fails.
    public int countTemplateWorkflows(String functionType, String templateId) {
        return countTemplateWorkflows(functionType, templateId, true);
    }

    // Counts workflows, drafts included, whose descriptor XML contains the kind's TemplateFunction
    // class and an arg "<type>ExtenderTemplateId" holding this id. For postFunction and id 7, that
    // means "postfunctions.TemplateFunction" and name="postFunctionExtenderTemplateId">7<.
    // Matching is plain text search. On an exception the whole count is retried once; a second
    // failure returns what that attempt had counted.
    private int countTemplateWorkflows(String functionType, String templateId, boolean tryAgainIfException) {
        int count = 0;

        try {
            List<JiraWorkflow> workflowsIncludingDrafts = workflowManager.getWorkflowsIncludingDrafts();

            for (int i = 0; i < workflowsIncludingDrafts.size(); i++) {
                JiraWorkflow jiraWorkflow = workflowsIncludingDrafts.get(i);

                String descriptor = jiraWorkflow.getDescriptor().asXML();

                if (descriptor.contains("com.telberia.jira.plugins.extender.workflows." + functionType.toLowerCase() + "s.TemplateFunction")
                        && descriptor.contains("name=\"" + functionType + "ExtenderTemplateId\">" + templateId + "<")) {
                    count++;
                }
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }

            if (tryAgainIfException) {
                return countTemplateWorkflows(functionType, templateId, false);
            }
        }

        return count;
    }

    // Returns the jira.description meta attribute as text, or "" for a null action, no attributes
    // or no description.
    public String getActionDescriptorDescription(ActionDescriptor actionDescriptor) {
        if (actionDescriptor == null) {
            return "";
        }

        Map attributes = actionDescriptor.getMetaAttributes();

        if (attributes.isEmpty()) {
            return "";
        }

        Object description = actionDescriptor.getMetaAttributes().get("jira.description");

        if (description == null) {
            return "";
        }

        return description.toString();
    }

    // Returns the last element of the outcome workflow's actions, or null; which action that is
    // depends on the collection's order.
    public ActionDescriptor getLastActionDescriptor(ServiceOutcome<Workflow> serviceOutcome) {
        Collection<ActionDescriptor> actions = serviceOutcome.getReturnedValue().getAllActions();

        Object action = toolsHelper.getLastElementFromCollection(actions);

        if (action != null) {
            return (ActionDescriptor) action;
        }

        return null;
    }

    // Counts meta attributes except the four reserved keys, compared lower-cased, e.g.
    // jira.description plus two custom keys gives 2. A null workflow or unknown transition gives
    // 0.
    public int countProperties(JiraWorkflow jiraWorkflow, int transitionId) {
        int count = 0;

        if (jiraWorkflow != null) {
            ActionDescriptor actionDescriptor = getActionDescriptor(jiraWorkflow, transitionId);

            if (actionDescriptor != null) {
                Map attributes = actionDescriptor.getMetaAttributes();

                for (Object o : attributes.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;

                    String key = entry.getKey().toString().toLowerCase();

                    if (!key.equals("jira.autotransitions.triggerdefinitions")
                            && !key.equals("jira.fieldscreen.id") && !key.equals("jira.description")
                            && !key.equals("jira.i18n.description")) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    // Applies the same filter as countProperties and renders the remaining attributes as a table,
    // or the empty-state box when none remain.
    public String getReadOnlyPropertiesHtml(JiraWorkflow jiraWorkflow, int transitionId) {
        Map<String, String> attributesToReturn = new HashMap<>();

        if (jiraWorkflow != null) {
            ActionDescriptor actionDescriptor = getActionDescriptor(jiraWorkflow, transitionId);

            if (actionDescriptor != null) {
                Map attributes = actionDescriptor.getMetaAttributes();

                for (Object o : attributes.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;

                    String key = entry.getKey().toString().toLowerCase();

                    if (!key.equals("jira.autotransitions.triggerdefinitions")
                            && !key.equals("jira.fieldscreen.id")
                            && !key.equals("jira.description")
                            && !key.equals("jira.i18n.description")) {
                        attributesToReturn.put(entry.getKey().toString(), entry.getValue().toString());
                    }
                }
            }
        }

        if (attributesToReturn.isEmpty()) {
            return PROPERTIES_EMPTY;
        }

        return generatePropertiesHtmlTable(attributesToReturn);
    }

    // Builds rows of HTML-escaped keys and values. Keys starting with extender.transition. and
    // ending with .color get a preview button when the value is "background,text", styled with
    // those two escaped colours. A value with any other number of commas gets no button.
    public String generatePropertiesHtmlTable(Map<String, String> attributesToReturn) {
        String htmlStart = "<div class=\"criteria-group\"><ul class=\"criteria-list\" id=\"criteria-properties-list\">" +
                "<table class=\"aui\"><thead><tr style=\"background: #F0F0F0\"><th style=\"width: 35%\">Property Key&nbsp;</th><th>Property Value</th></tr></thead><tbody>";
        StringBuilder tableBody = new StringBuilder();
        String htmlEnd = "</tbody></table></ul></div>";

        for (Map.Entry<String, String> entry : attributesToReturn.entrySet()) {
            tableBody.append("<tr><td class=\"extender-text-center\">" + StringEscapeUtils.escapeHtml(entry.getKey()) + "</td>");
            tableBody.append("<td class=\"extender-text-center\">" + StringEscapeUtils.escapeHtml(entry.getValue()));

            if (entry.getKey().startsWith("extender.transition.") && entry.getKey().endsWith(".color")) {
                String color = entry.getValue();

                String[] colors = color.split(",");

                if (colors.length == 2) {
                    String backgroundColor = StringEscapeUtils.escapeHtml(colors[0]);
                    String textColor = StringEscapeUtils.escapeHtml(colors[1]);

                    tableBody.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                    tableBody.append("<button style=\"border-color: " + backgroundColor + "; background: " + backgroundColor + "; color: " + textColor + "; margin: 0px; display: inline-block; cursor: default;\" class=\"aui-button\" resolved=\"\">Button preview</button>");
                }
            }

            tableBody.append("</td></tr>");
        }

        return htmlStart + tableBody + htmlEnd;
    }

    // Input has the form projectKey@@@issueTypeId. Returns the name of the workflow assigned to
    // that pair, or null when the second part is missing, the project is unknown or no workflow is
    // found. Parts after the second are ignored.
    public String getWorkflowName(String projectKeyAndIssueTypeId) {
        String[] keys = projectKeyAndIssueTypeId.split("@@@");

        if (keys.length < 2) {
            return null;
        }

        if (toolsHelper.getProjectByKey(keys[0]) == null) {
            return null;
        }

        JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(toolsHelper.getProjectByKey(keys[0]).getId(), keys[1]);

        if (jiraWorkflow == null) {
            return null;
        }

        return jiraWorkflow.getName();
    }

    // Decodes a clipboard storage string and adds its XML, addressing and plugin data as a new
    // library entry of the type, then saves the library container.
    public void convertStorageToFunctionLibraryAndSave(String type, String storage) {
        FunctionLibraryContainer functionLibraryContainer = toolsHelper.getSavedLibraries();

        FunctionClipboard functionClipboard = toolsHelper.getFunctionClipboardFromStorage(storage);

        FunctionLibrary functionLibrary = new FunctionLibrary();

        functionLibrary.setTransitionId(functionClipboard.getTransitionId());
        functionLibrary.setFrom(functionClipboard.getFrom());
        functionLibrary.setConditionPosition(functionClipboard.getConditionPosition());

        functionLibrary.setXml(functionClipboard.getXml());

        functionLibrary.setPluginKey(functionClipboard.getPluginKey());
        functionLibrary.setPluginName(functionClipboard.getPluginName());
        functionLibrary.setPluginVersion(functionClipboard.getPluginVersion());

        functionLibraryContainer.addNewLibrary(functionLibrary, type);

        toolsHelper.saveFunctionLibraryContainer(functionLibraryContainer);
    }

    // Loads the template, clears its author data on the loaded object and passes it to
    // trySaveSingleTemplate with false and only the type as key, returning that call's string.
    public String convertFunctionTemplateToStorage(String type, long templateId) {
        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(type + "." + templateId);

        functionTemplate.clearAuthor();

        return toolsHelper.trySaveSingleTemplate(false, functionTemplate, type);
    }

    // Imports a template from a storage string as a new template under the next id of the type.
    // XML, transition id, kind and plugin data come from the storage; name and description come
    // from the caller; the entry and metadata are saved in that order.
    public void convertStorageToFunctionTemplateAndSave(String type, String storage, String templateName, String templateDescription) {
        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates();
        Long maxId = functionTemplateContainer.getMaxId(type) + 1L;

        FunctionTemplate storageFunctionTemplate = toolsHelper.getFunctionTemplateFromStorage(storage);

        FunctionTemplate functionTemplate = new FunctionTemplate(maxId,
                storageFunctionTemplate.getTransitionId(),
                storageFunctionTemplate.getType(),
                storageFunctionTemplate.getXml());

        functionTemplate.setPluginKey(storageFunctionTemplate.getPluginKey());
        functionTemplate.setPluginName(storageFunctionTemplate.getPluginName());
        functionTemplate.setPluginVersion(storageFunctionTemplate.getPluginVersion());

        toolsHelper.trySaveSingleTemplate(true, functionTemplate, type + "." + maxId);

        functionTemplateContainer.addNewTemplate(type, templateName, templateDescription, maxId, new Date(), ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getName());

        toolsHelper.saveTemplates(functionTemplateContainer);
    }

    // Adds a library entry unless the type's library already holds the configured maximum, in
    // which case "limit" is returned. Function kinds store the reduced transition XML and the
    // plugin data of the selected entry. Properties store one key or, with "all", every
    // non-reserved meta attribute as property text. Returns "added" on success.
    public String trySaveWorkflowFunctionLibrary(JiraWorkflow jiraWorkflow, Integer transitionId, String type, Integer from, String conditionPositionOrPropertyKey) {
        FunctionLibraryContainer functionLibraryContainer = toolsHelper.getSavedLibraries();

        int containerSize = 0;

        if (type.equals("postFunction")) {
            containerSize = functionLibraryContainer.getPostFunctionsLibraries().size();
        } else if (type.equals("validator")) {
            containerSize = functionLibraryContainer.getValidatorsLibraries().size();
        } else if (type.equals("properties")) {
            containerSize = functionLibraryContainer.getPropertiesLibraries().size();
        } else {
            containerSize = functionLibraryContainer.getConditionsLibraries().size();
        }

        if (containerSize >= toolsHelper.getLibraryMaxLimit()) {
            return "limit";
        }

        FunctionLibrary functionLibrary = new FunctionLibrary();

        functionLibrary.setTransitionId(transitionId);
        functionLibrary.setFrom(from);
        functionLibrary.setConditionPosition(conditionPositionOrPropertyKey);

        String workflowXml = "";

        if (!type.equals("properties")) {

            ConfigurableJiraWorkflow configurableJiraWorkflow = getClearWorkflow(type,
                    jiraWorkflow,
                    transitionId,
                    (type.equals("validator") && from == 999) ? null : new String[]{from.toString()},
                    false);

            workflowXml = configurableJiraWorkflow.getDescriptor().asXML();

            Object function = returnWorkflowObjectFromXml(type, workflowXml, transitionId, from, conditionPositionOrPropertyKey);
            List<Map<String, String>> pluginInformation = getPluginInformationByDescriptor(type, function);

            functionLibrary.setPluginKey(getPluginDataWithAt(pluginInformation, "pluginKey"));
            functionLibrary.setPluginName(getPluginDataWithAt(pluginInformation, "pluginName"));
            functionLibrary.setPluginVersion(getPluginDataWithAt(pluginInformation, "pluginVersion"));
        } else {
            ActionDescriptor actionDescriptor = getActionDescriptor(jiraWorkflow, transitionId);
            Map attributes = actionDescriptor.getMetaAttributes();
            Map attributesToLibrary = new HashMap<>();

            boolean addExtenderKey = false;

            for (Object o : attributes.entrySet()) {
                Map.Entry entry = (Map.Entry) o;

                String key = entry.getKey().toString().toLowerCase();

                // Stored keys are lower-cased and compared with equals, so a single requested key
                // matches only when it is given in lower case.
                if (!isReservedPropertyKey(entry.getKey().toString()) && (key.equals(conditionPositionOrPropertyKey)
                        || conditionPositionOrPropertyKey.equalsIgnoreCase("all"))) {
                    attributesToLibrary.put(key, entry.getValue());

                    if (key.startsWith("extender.")) {
                        addExtenderKey = true;
                    }
                }
            }

            // When any stored property starts with extender., the entry is credited to this plugin
            // with an empty version.
            if (addExtenderKey) {
                functionLibrary.setPluginKey("com.telberia.jira.plugins.extender");
                functionLibrary.setPluginName("Extender for Jira");
                functionLibrary.setPluginVersion("");
            }

            workflowXml = transformPropertiesToString(attributesToLibrary);
        }

        functionLibrary.setXml(workflowXml);

        functionLibraryContainer.addNewLibrary(functionLibrary, type);

        toolsHelper.saveFunctionLibraryContainer(functionLibraryContainer);
        return "added";
    }

    // Exact, case-sensitive match against the four jira.* attributes for triggers, field screen,
    // description and its i18n key; countProperties lower-cases keys before a similar comparison.
    public boolean isReservedPropertyKey(String key) {
        if (key.equals("jira.autotransitions.triggerdefinitions") ||
                key.equals("jira.fieldscreen.id") ||
                key.equals("jira.description") ||
                key.equals("jira.i18n.description")) {
            return true;
        }

        return false;
    }

    // Collects plugin key, name and version for the module implementing each class.name found in a
    // single descriptor, a condition group (searched recursively) or a validator or post function
    // list. Duplicates by plugin key are then removed. Classes without an enabled module add
    // nothing.
    private List<Map<String, String>> getPluginInformationByDescriptor(String type, Object function) {
        List<Map<String, String>> pluginInformation = new ArrayList<>();

        if (log.isDebugEnabled()) {
            log.debug("function type: " + function.getClass().getName());
            log.debug("type: " + type);
        }

        if (function instanceof FunctionDescriptor) {
            FunctionDescriptor functionDescriptor = (FunctionDescriptor) function;

            pluginInformation = getPluginInformationByClassName(type, functionDescriptor.getArgs().get("class.name").toString());

        } else if (function instanceof ValidatorDescriptor) {
            ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) function;

            pluginInformation = getPluginInformationByClassName(type, validatorDescriptor.getArgs().get("class.name").toString());

        } else if (function instanceof ConditionDescriptor) {
            ConditionDescriptor conditionDescriptor = (ConditionDescriptor) function;

            pluginInformation = getPluginInformationByClassName(type, conditionDescriptor.getArgs().get("class.name").toString());

        } else if (function instanceof ConditionsDescriptor) {
            ConditionsDescriptor conditionsDescriptor = (ConditionsDescriptor) function;

            pluginInformation = getPluginInformationByClassName(type, conditionsDescriptor);

        } else if (type.equals("validator") && function instanceof List) {
            List<ValidatorDescriptor> validators = (List<ValidatorDescriptor>) function;

            for (ValidatorDescriptor validatorDescriptor : validators) {
                pluginInformation.addAll(getPluginInformationByClassName(type, validatorDescriptor.getArgs().get("class.name").toString()));
            }

        } else if (type.equals("postFunction") && function instanceof List) {
            List<FunctionDescriptor> functions = (List<FunctionDescriptor>) function;

            for (FunctionDescriptor functionDescriptor : functions) {
                pluginInformation.addAll(getPluginInformationByClassName(type, functionDescriptor.getArgs().get("class.name").toString()));
            }
        }

        return clearPluginInformationList(pluginInformation);
    }

    // Joins one field across plugins with @@, e.g. two plugins give "keyA@@keyB"; an empty list
    // gives "".
    private String getPluginDataWithAt(List<Map<String, String>> data, String key) {
        StringBuilder temp = new StringBuilder();

        for (Map<String, String> map : data) {
            if (!temp.toString().equals("")) {
                temp.append("@@");
            }

            temp.append(map.get(key));
        }

        return temp.toString();
    }

    // Walks the group depth-first, adding the plugin data of every leaf condition's class.
    private List<Map<String, String>> getPluginInformationByClassName(String type, ConditionsDescriptor conditionsDescriptor) {
        List<Map<String, String>> pluginsInformation = new ArrayList<>();

        List<Object> conditions = conditionsDescriptor.getConditions();

        for (Object condition : conditions) {
            if (condition instanceof ConditionsDescriptor) {
                pluginsInformation.addAll(getPluginInformationByClassName(type, (ConditionsDescriptor) condition));
            } else {
                pluginsInformation.addAll(getPluginInformationByClassName(type, ((ConditionDescriptor) condition).getArgs().get("class.name").toString()));
            }
        }

        return pluginsInformation;
    }

    // Keeps the first map for each pluginKey in list order; a null key is kept once like any other
    // value.
    private List<Map<String, String>> clearPluginInformationList(List<Map<String, String>> list) {
        List<Map<String, String>> newList = new ArrayList<>();

        List<String> addedKeys = new ArrayList<>();

        for (Map<String, String> map : list) {
            String pluginKey = map.get("pluginKey");

            if (!addedKeys.contains(pluginKey)) {
                newList.add(map);
                addedKeys.add(pluginKey);
            }
        }

        return newList;
    }

    // Picks the module descriptor class by type, with anything other than postFunction or
    // validator counting as condition. Returns a one-element list for the first enabled module
    // whose implementation class name equals className, else an empty list.
    private List<Map<String, String>> getPluginInformationByClassName(String type, String className) {
        List<Map<String, String>> pluginsInformation = new ArrayList<>();

        if (type.equals("postFunction")) {
            List<WorkflowFunctionModuleDescriptor> workflowFunctionModuleDescriptor = pluginAccessor.getEnabledModuleDescriptorsByClass(WorkflowFunctionModuleDescriptor.class);

            for (int i = 0; i < workflowFunctionModuleDescriptor.size(); i++) {
                WorkflowFunctionModuleDescriptor moduleDesc = workflowFunctionModuleDescriptor.get(i);

                if (className.equals(moduleDesc.getImplementationClass().getName())) {
                    pluginsInformation.add(getPluginInformation(moduleDesc.getPluginKey()));

                    return pluginsInformation;
                }
            }
        } else if (type.equals("validator")) {
            List<WorkflowValidatorModuleDescriptor> workflowValidatorModuleDescriptor = pluginAccessor.getEnabledModuleDescriptorsByClass(WorkflowValidatorModuleDescriptor.class);

            for (int i = 0; i < workflowValidatorModuleDescriptor.size(); i++) {
                WorkflowValidatorModuleDescriptor moduleDesc = workflowValidatorModuleDescriptor.get(i);

                if (className.equals(moduleDesc.getImplementationClass().getName())) {


                    pluginsInformation.add(getPluginInformation(moduleDesc.getPluginKey()));

                    return pluginsInformation;
                }
            }
        } else {
            List<WorkflowConditionModuleDescriptor> workflowConditionModuleDescriptor = pluginAccessor.getEnabledModuleDescriptorsByClass(WorkflowConditionModuleDescriptor.class);

            for (int i = 0; i < workflowConditionModuleDescriptor.size(); i++) {
                WorkflowConditionModuleDescriptor moduleDesc = workflowConditionModuleDescriptor.get(i);

                if (className.equals(moduleDesc.getImplementationClass().getName())) {
                    pluginsInformation.add(getPluginInformation(moduleDesc.getPluginKey()));

                    return pluginsInformation;
                }
            }
        }

        return pluginsInformation;
    }

    // Expects the key to resolve to an installed plugin; the map uses the pluginKey, pluginName
    // and pluginVersion keys read by getPluginDataWithAt.
    private Map<String, String> getPluginInformation(String pluginKey) {
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);
        PluginInformation pluginInformation = plugin.getPluginInformation();

        Map<String, String> pluginInformationMap = new HashMap<>();

        pluginInformationMap.put("pluginKey", plugin.getKey());
        pluginInformationMap.put("pluginName", plugin.getName());
        pluginInformationMap.put("pluginVersion", pluginInformation.getVersion());

        return pluginInformationMap;
    }

    public FunctionLibrary getLibraryFormLibrariesContainer(String type, int id) {
        return getLibraryFormLibrariesContainer(type, id, true);
    }

    // Finds the library entry by id in the type's list. On a hit it optionally raises its rank,
    // saves the container and returns the entry; otherwise null. The list comes from a separate
    // container load, and the rank is changed by id on the container object that is then saved.
    public FunctionLibrary getLibraryFormLibrariesContainer(String type, int id, boolean incrementLibraryRank) {
        FunctionLibraryContainer functionLibraryContainer = getFunctionLibraryContainer();
        List<FunctionLibrary> libraries = getLibrariesData(type);

        for (FunctionLibrary functionLibrary : libraries) {
            if (functionLibrary.getId() == id) {
                if (incrementLibraryRank) {
                    functionLibraryContainer.incrementLibraryRankAndSave(type, functionLibrary.getId());
                }

                toolsHelper.saveFunctionLibraryContainer(functionLibraryContainer);

                return functionLibrary;
            }
        }

        return null;
    }

    public FunctionLibraryContainer getFunctionLibraryContainer() {
        return toolsHelper.getSavedLibraries();
    }

    public List<FunctionLibrary> getLibrariesData(String type) {
        return getLibrariesData(type, getFunctionLibraryContainer());
    }

    // Matches the search text, ignoring case, against each entry's rendered HTML, both with tags
    // and with tags removed by a non-greedy <...> pattern, so text broken up by markup can still
    // match. A null or empty search returns every entry. Each entry's XML is parsed again to
    // render it.
    public List<FunctionLibrary> getFilteredLibraries(String type, String pluginType, String searchString) {
        List<FunctionLibrary> libraries = getLibrariesData(type);
        List<FunctionLibrary> filteredLibraries = new ArrayList<>();

        if (searchString != null && !searchString.equals("")) {
            if (log.isDebugEnabled()) {
                log.debug(" searchString : " + searchString);
            }

            for (FunctionLibrary functionLibrary : libraries) {
                String functionHtml = getHtmlWorkflowFunctionFromLibrary(type, pluginType, functionLibrary).toLowerCase();

                if (functionHtml.contains(searchString.toLowerCase()) || functionHtml.replaceAll("\\<.*?\\>", "").contains(searchString.toLowerCase())) {

                    if (log.isDebugEnabled()) {
                        log.debug(" found functions :: " + functionLibrary.getXml());
                    }

                    filteredLibraries.add(functionLibrary);
                }
            }

            return filteredLibraries;
        }

        return libraries;
    }

    // Unknown types fall through to the condition libraries.
    public List<FunctionLibrary> getLibrariesData(String type, FunctionLibraryContainer functionLibraryContainer) {
        if (type.equals("postFunction")) {
            return functionLibraryContainer.getPostFunctionsLibraries();
        } else if (type.equals("validator")) {
            return functionLibraryContainer.getValidatorsLibraries();
        } else if (type.equals("properties")) {
            return functionLibraryContainer.getPropertiesLibraries();
        } else {
            return functionLibraryContainer.getConditionsLibraries();
        }
    }

    // Step id the transition's unconditional result leads to.
    public int getDestinationStepId(ActionDescriptor actionDescriptor) {
        return actionDescriptor.getUnconditionalResult().getStep();
    }

    public StepDescriptor getStepDescriptor(JiraWorkflow jiraWorkflow, int destinationStep) {
        return jiraWorkflow.getDescriptor().getStep(destinationStep);
    }

    public Status getStatus(String statusId) {
        return statusManager.getStatus(statusId);
    }

    // Wraps a detailed transition header and its condition block in a table tagged with the action
    // id. The optional control shows the opposite of controllerState, e.g. "expanded" gives a
    // Collapse link with data-id collapsed. An empty condition block is replaced by a fixed
    // no-conditions notice.
    public String buildConditionBlockWithPass(boolean addController, String controllerState, JiraWorkflow jiraWorkflow, ActionDescriptor actionDescriptor, String conditionBlock, boolean blockPassed, String transitionName, boolean userHasTransitionPermission) {
        String NOCONDITIONPASS = "<div class=\"criteria-group\" style=\"border: unset; margin: 3px 0px 3px 0px;\"><ol class=\"criteria-list\" style=\"margin-left: 30px; border-top: unset;\"><table style=\"margin-left: 7px;\"><tbody><tr><td><li class=\"criteria-item\" style=\"border-top: unset; padding-left: 0px;\"><p>There are no conditions on this transition.</p></li></td></tr></tbody></table></ol></div>";

        String html = "";

        html += "<table data-id=\"condition_validator_helper_" + actionDescriptor.getId() + "\"><tr><td><p>";
        html += buildTransitionDetailsWithPass(true, controllerState, transitionName, blockPassed, jiraWorkflow, actionDescriptor, userHasTransitionPermission);

        if (addController) {
            if (controllerState.equals("expanded")) {
                html += "<span id=\"condition_validator_helper_controller\" style=\"float: right;\" data-id=\"collapsed\"><span id=\"condition_validator_helper_controller_icon\" class=\"aui-icon aui-icon-small aui-iconfont-chevron-down\" style=\"background-color: rgba(9,30,66,.08); color: #344563; border-radius: 3.01px; cursor: pointer;\"></span>&nbsp;<a style=\"cursor: pointer;font-size: 13px;color: inherit;text-decoration: none;\"><b>Collapse</b> details</a></span>";
            } else {
                html += "<span id=\"condition_validator_helper_controller\" style=\"float: right;\" data-id=\"expanded\"><span id=\"condition_validator_helper_controller_icon\" class=\"aui-icon aui-icon-small aui-iconfont-chevron-right\" style=\"background-color: rgba(9,30,66,.08); color: #344563; border-radius: 3.01px; cursor: pointer;\"></span>&nbsp;<a style=\"cursor: pointer;font-size: 13px;color: inherit;text-decoration: none;\"><b>Expand</b> details</a></span>";
            }
        }

        html += "</p>";

        html += (conditionBlock.equals("") ? NOCONDITIONPASS : conditionBlock);

        html += "</td></tr></table>";

        return html;
    }

    // Shows the transition name in green or red with an icon; lacking Transition Issues forces
    // red. With details there is a clickable title, an expander icon hidden when expanded, and a
    // link to the admin transition view's conditions tab. A screen link is added when the action
    // has a screen. Without details the result is a compact line ending in <br>. Name escaped,
    // workflow name URL-encoded.
    public String buildTransitionDetailsWithPass(boolean details, String controllerState, String transitionName, boolean passed, JiraWorkflow jiraWorkflow, ActionDescriptor actionDescriptor, boolean userHasTransitionPermission) {
        if (!userHasTransitionPermission) {
            passed = false;
        }

        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        String screenId = getScreenId(actionDescriptor);

        String html = "";

        if (details) {
            html += "<span id=\"condition_validator_helper_title_" + actionDescriptor.getId() + "\" data-id=\"" + actionDescriptor.getId() + "\" style=\"color: " + (passed ? "green" : "red") + "; cursor: pointer; pointer-events: auto;\">";
            html += "<span id=\"condition_" + actionDescriptor.getId() + "_helper_expander\" class=\"aui-icon aui-icon-small aui-iconfont-chevron-right\" style=\"background-color: rgba(9, 30, 66, 0.08); color: rgb(52, 69, 99); border-radius: 3.01px; display: inline-flex; " + (controllerState.equals("expanded") ? "display: none;" : "") + "\"></span> ";
        }

        html += "<span";

        if (details) {
            html += " style=\"color: " + (passed ? "green" : "red") + "\"";
        }

        html += ">";
        html += "<span class=\"aui-icon aui-icon-small " + (passed ? "aui-iconfont-approve" : "extender-aui-icon-cross-circle") + "\" style=\"color: " + (passed ? "green" : "red") + ";\">&nbsp;</span>&nbsp;";

        if (details) {
            html += "Transition: <b>";
        }

        html += StringEscapeUtils.escapeHtml(transitionName);

        if (details) {
            html += "</b></span>";
        }

        html += "</span>&nbsp;(Id: ";

        if (details) {
            html += "<a target=\"_blank\" href=\"" + baseUrl + "/secure/admin/workflows/ViewWorkflowTransition.jspa?" + getStepIdParameter(jiraWorkflow, actionDescriptor) + "descriptorTab=conditions&workflowMode=live&workflowName=" + toolsHelper.encodeURIComponent(jiraWorkflow.getName()) + "&workflowTransition=" + actionDescriptor.getId() + "\">";
        }

        html += actionDescriptor.getId();

        if (details) {
            html += "</a>";
        }

        if (details && !screenId.equals("")) {
            html += ", Screen: <a target=\"_blank\" href=\"" + baseUrl + "/secure/admin/ConfigureFieldScreen.jspa?id=" + getScreenId(actionDescriptor) + "\"><span class=\"aui-icon aui-icon-small aui-iconfont-admin-jira-screens\">Icon</span></a>";
        }

        html += ")";

        if (!details) {
            html += "<br>";
        }

        return html;
    }

    // Id of the field screen that Jira's WorkflowActionsBean links to the action, or "" when none
    // can be resolved, since any exception lands here.
    private String getScreenId(ActionDescriptor actionDescriptor) {
        try {
            FieldScreen fieldScreen = new WorkflowActionsBean().getFieldScreenForView(actionDescriptor);

            return fieldScreen.getId().toString();
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Field screen for step '" + actionDescriptor.getId() + "' not exits");
            }
        }

        return "";
    }

    // Builds the workflowStep query part for the admin link. For a common action it uses the first
    // step that lists the action; otherwise the parent step when its id is positive; otherwise
    // nothing. The result ends with & so it can precede the next parameter directly.
    private String getStepIdParameter(JiraWorkflow jiraWorkflow, ActionDescriptor actionDescriptor) {
        if (actionDescriptor.isCommon()) {
            List steps = jiraWorkflow.getDescriptor().getSteps();

            for (int ii = 0; ii < steps.size(); ii++) {
                StepDescriptor stepDescriptor = (StepDescriptor) steps.get(ii);

                if (stepDescriptor.getAction(actionDescriptor.getId()) != null) {
                    return "workflowStep=" + stepDescriptor.getId() + "&";
                }
            }
        }

        return (actionDescriptor.getParent().getId() > 0 ? "workflowStep=" + actionDescriptor.getParent().getId() + "&" : "");
    }

    // Fills the map passed to conditions: the issue under two keys, a context whose caller is the
    // user's key, the workflow entry and store, configuration, descriptor, action id and current
    // steps. Entries are added one at a time, so a failure leaves the map partly filled.
    private Map<String, Object> getTransientVars(JiraWorkflow jiraWorkflow, Integer transitionId, Issue issue, ApplicationUser applicationUser) {
        Map<String, Object> transientVars = new HashMap<>();

        try {
            BasicWorkflowContext context = new BasicWorkflowContext(applicationUser.getKey());
            WorkflowEntry entry = workflowManager.getStore().findEntry(issue.getWorkflowId());
            MutableIssue mutableIssue = (MutableIssue) issue;

            transientVars.put("originalissueobject", mutableIssue);
            transientVars.put("issue", issue);
            transientVars.put("context", context);
            transientVars.put("entry", entry);
            transientVars.put("store", workflowManager.getStore());
            transientVars.put("configuration", DefaultConfiguration.INSTANCE);
            transientVars.put("descriptor", jiraWorkflow.getDescriptor());
            transientVars.put("actionId", transitionId);
            transientVars.put("currentSteps", new ArrayList(workflowManager.getStore().findCurrentSteps(entry.getId())));
        } catch (Exception e) {
            // ignore errors
        }

        return transientVars;
    }

    // Loads the template's published XML as a temporary workflow.
    public JiraWorkflow getTemplateJiraWorkflow(String templateType, String templateId) {
        String suffix = templateType + "." + templateId;
        FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(suffix);

        return getConfigurableJiraWorkflow(functionTemplate.getXml());
    }

    // Copies onto the editable version of the target workflow and saves it with the current user,
    // so an active target changes through its draft.
    public void copyActionDescriptors(ActionDescriptor sourceActionDescriptor, String targetWorkflowName, int targetTransitionId,
                                      boolean copyTriggers, boolean copyConditions, boolean copyValidators,
                                      boolean copyPostFunctions, boolean copyProperties, String description) {
        JiraWorkflow targetWorkflow = getWorkflow(targetWorkflowName, true);
        copyActionDescriptors(sourceActionDescriptor, getActionDescriptor(targetWorkflow, targetTransitionId),
                copyTriggers, copyConditions, copyValidators, copyPostFunctions, copyProperties, description);
        saveWorkflow(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), targetWorkflow);
    }

    // Conditions: the target gets a new restriction given the source's conditions descriptor.
    // Validators are added after the target's own, while post functions replace the target's list;
    // both are added as the same descriptor objects. Properties copy every non-null attribute
    // except the field screen id. Triggers are removed unless requested, and a non-empty
    // description overrides jira.description.
    public void copyActionDescriptors(ActionDescriptor sourceActionDescriptor, ActionDescriptor targetActionDescriptor,
                                      boolean copyTriggers, boolean copyConditions, boolean copyValidators,
                                      boolean copyPostFunctions, boolean copyProperties, String description) {
        if (copyConditions) {
            if (log.isDebugEnabled()) {
                log.debug("copyActionDescriptors copyConditions");
            }

            RestrictionDescriptor sourceRestrictionDescriptor = sourceActionDescriptor.getRestriction();

            if (sourceRestrictionDescriptor != null) {
                RestrictionDescriptor targetRestrictionDescriptor = new RestrictionDescriptor();
                targetRestrictionDescriptor.setConditionsDescriptor(sourceRestrictionDescriptor.getConditionsDescriptor());
                targetActionDescriptor.setRestriction(targetRestrictionDescriptor);
            }
        }

        if (copyValidators) {
            if (log.isDebugEnabled()) {
                log.debug("copyActionDescriptors copyValidators");
            }

            List sourceValidatorDescriptors = sourceActionDescriptor.getValidators();

            if (sourceValidatorDescriptors != null) {
                targetActionDescriptor.getValidators().addAll(new ArrayList(sourceValidatorDescriptors));
            }
        }

        ResultDescriptor resultDescriptor = sourceActionDescriptor.getUnconditionalResult();

        if (copyPostFunctions) {
            if (log.isDebugEnabled()) {
                log.debug("copyActionDescriptors copyPostFunctions");
            }

            if (resultDescriptor != null) {
                List<FunctionDescriptor> sourcePostFunctionDescriptors = (List<FunctionDescriptor>) resultDescriptor.getPostFunctions();

                if (sourcePostFunctionDescriptors != null) {
                    List postFunctions = targetActionDescriptor.getUnconditionalResult().getPostFunctions();
                    // Clearing first makes the target's post functions match the source list
                    // instead of being appended to it.
                    postFunctions.clear();
                    postFunctions.addAll(sourcePostFunctionDescriptors);
                }
            }
        }

        Map<String, String> targetMetaAttributes = targetActionDescriptor.getMetaAttributes();

        // Copy all non-null properties except the field screen id
        if (copyProperties) {
            if (log.isDebugEnabled()) {
                log.debug("copyActionDescriptors copyProperties");
            }

            Map<String, String> sourceProperties = sourceActionDescriptor.getMetaAttributes();

            Iterator iterator = sourceProperties.entrySet().iterator();
            Map.Entry<String, String> entity;

            while (iterator.hasNext()) {
                entity = (Map.Entry<String, String>) iterator.next();

                if (entity.getValue() != null && !entity.getKey().equals("jira.fieldscreen.id")) {
                    targetMetaAttributes.put(entity.getKey(), entity.getValue());
                }
            }
        }

        // Triggers are kept only when explicitly requested
        if (!copyTriggers) {
            // This also deletes triggers the target already had, not only copied ones.
            targetMetaAttributes.remove("jira.autotransitions.triggerdefinitions");
        }

        if (description != null && !description.equals("")) {
            targetMetaAttributes.put("jira.description", description);
        }
    }

    // Builds an AUI tab set for one transition. Triggers and Conditions tabs appear only for ids
    // above 1. Id 1 activates Validators; otherwise Triggers is active when hasTriggers, else
    // Conditions. Badges use Jira's tab counts, except properties. A pane loses its top padding
    // when it holds content, detected by the missing empty-state marker.
    public String getTransitionHtmlPreview(JiraWorkflow jiraWorkflow, int transitionId, boolean hasTriggers) {
        int count = 0;
        int propertiesCount = 0;

        ActionDescriptor actionDescriptor = jiraWorkflow.getDescriptor().getAction(transitionId);

        String triggersHtml = getTriggersHtml(actionDescriptor);
        String conditionHtml = getAllFunctionsPreviewHtml("workflow-condition", jiraWorkflow, "condition", transitionId, true);
        String validatorHtml = getAllFunctionsPreviewHtml("workflow-validator", jiraWorkflow, "validator", transitionId, true);
        String postFunctionHtml = getAllFunctionsPreviewHtml("workflow-function", jiraWorkflow, "postFunction", transitionId, true);
        String propertiesHtml = getReadOnlyPropertiesHtml(jiraWorkflow, transitionId);

        StringBuilder tabs = new StringBuilder();

        tabs.append("<div class=\"aui-tabs horizontal-tabs\"><ul class=\"tabs-menu\">");
        if (transitionId > 1) {
            if (hasTriggers) {
                count = getTransitionTabCount(actionDescriptor, jiraWorkflow, "com.atlassian.jira.plugins.jira-transition-triggers-plugin:triggers-transitions-tab");
                tabs.append("<li class=\"menu-item active-tab\"><a href=\"#tabs-triggers-transitions-tab\">Triggers&nbsp;<aui-badge>" + count + "</aui-badge></a></li>");
            }

            count = getTransitionTabCount(actionDescriptor, jiraWorkflow, "com.atlassian.jira.plugin.system.workfloweditor.transition.tabs:conditions");
            tabs.append("<li class=\"menu-item " + (!hasTriggers ? "active-tab" : "") + "\"><a href=\"#tabs-conditions\">Conditions&nbsp;<aui-badge>" + count + "</aui-badge></a></li>");
        }
        count = getTransitionTabCount(actionDescriptor, jiraWorkflow, "com.atlassian.jira.plugin.system.workfloweditor.transition.tabs:validators");
        tabs.append("<li class=\"menu-item " + (transitionId == 1 ? "active-tab" : "") + "\"><a href=\"#tabs-validators\">Validators&nbsp;<aui-badge>" + count + "</aui-badge></a></li>");
        count = getTransitionTabCount(actionDescriptor, jiraWorkflow, "com.atlassian.jira.plugin.system.workfloweditor.transition.tabs:postfunctions");
        tabs.append("<li class=\"menu-item\"><a href=\"#tabs-postfunctions\">Post Functions&nbsp;<aui-badge>" + count + "</aui-badge></a></li>");
        propertiesCount = countProperties(jiraWorkflow, transitionId);
        tabs.append("<li class=\"menu-item\"><a href=\"#tabs-properties\">Transition Properties&nbsp;<aui-badge>" + propertiesCount + "</aui-badge></a></li>");
        tabs.append("</ul>");

        if (transitionId > 1) {
            if (hasTriggers) {
                tabs.append("<div class=\"tabs-pane active-pane\" id=\"tabs-triggers-transitions-tab\" " + (!triggersHtml.equals("") ? "style=\"padding-top: 0px;\"" : "") + ">");
                tabs.append(triggersHtml.equals("") ? TRIGGERS_EMPTY : triggersHtml);
                tabs.append("</div>");
            }

            tabs.append("<div class=\"tabs-pane " + (!hasTriggers ? "active-pane" : "") + "\" id=\"tabs-conditions\" " + (!conditionHtml.contains("extender_empty_function_body") ? "style=\"padding-top: 0px;\"" : "") + ">");
            tabs.append(conditionHtml);
            tabs.append("</div>");
        }

        tabs.append("<div class=\"tabs-pane " + (transitionId == 1 ? "active-pane" : "") + "\" id=\"tabs-validators\" " + (!validatorHtml.contains("extender_empty_function_body") ? "style=\"padding-top: 0px;\"" : "") + ">");
        tabs.append(validatorHtml);
        tabs.append("</div>");
        tabs.append("<div class=\"tabs-pane\" id=\"tabs-postfunctions\" " + (!postFunctionHtml.contains("extender_empty_function_body") ? "style=\"padding-top: 0px;\"" : "") + ">");
        tabs.append(postFunctionHtml);
        tabs.append("</div>");
        tabs.append("<div class=\"tabs-pane\" id=\"tabs-properties\" " + (!propertiesHtml.contains("extender_empty_function_body") ? "style=\"padding-top: 0px;\"" : "") + ">");
        tabs.append(propertiesHtml);
        tabs.append("</div>");

        tabs.append("</div>");

        return tabs.toString();
    }

    // True for the names createTemplateJiraWorkflow builds for the three kinds; the prefix test is
    // case-sensitive.
    public boolean isTemplateWorkflow(String workflowName) {
        return workflowName.startsWith("extender-template-validator-") ||
                workflowName.startsWith("extender-template-condition-") ||
                workflowName.startsWith("extender-template-postFunction-");
    }

    // Removes the prefix and then everything from the first remaining dash, e.g.
    // extender-template-postFunction-12 gives postFunction.
    public String getTemplateTypeFromWorkflowName(String workflowName) {
        return workflowName.replaceAll("extender-template-", "").replaceAll("-.*", "");
    }

    // Removes the prefix plus the parsed type and its dash, e.g. extender-template-postFunction-12
    // gives 12.
    public String getTemplateIdFromWorkflowName(String workflowName) {
        String templateType = getTemplateTypeFromWorkflowName(workflowName);

        return workflowName.replaceAll("extender-template-" + templateType + "-", "");
    }

    // Accepts only the exact name that the loaded template's type and id would produce.
    private boolean checkWorkflowName(String workflowNameParam, FunctionTemplate functionTemplate) {
        return workflowNameParam.equals("extender-template-" + functionTemplate.getType() + "-" + functionTemplate.getId());
    }

    // Acts only on names with the template prefix whose parts resolve to a stored template and
    // rebuild the name exactly; then the template is written as a real workflow under that name.
    public void createTemplateWorkflow(String workflowName) {
        if (workflowName.startsWith("extender-template-")) {
            String templateType = getTemplateTypeFromWorkflowName(workflowName);
            String templateId = getTemplateIdFromWorkflowName(workflowName);

            if (log.isDebugEnabled()) {
                log.debug("templateType :" + templateType);
                log.debug("templateId :" + templateId);
            }

            FunctionTemplate functionTemplate = toolsHelper.getSingleTemplate(templateType + "." + templateId);

            if (functionTemplate != null && checkWorkflowName(workflowName, functionTemplate)) {
                createTemplateJiraWorkflow(functionTemplate);
            }
        }
    }

    // Builds a minimal workflow with a create action (id 1), one Open step and a global action 11.
    // The template's entries are copied into action 11 and the workflow is saved without audit.
    // Draft XML is used when present and read at action 11; published XML is read at the
    // template's transition id. Action 11 is also where publishDraftTemplate, getDraftTemplateHtml
    // and draft overrides read.
    private void createTemplateJiraWorkflow(FunctionTemplate functionTemplate) {
        boolean isDraft = functionTemplate.getDraftXml() != null && !functionTemplate.getDraftXml().equals("");

        String xml = isDraft ? functionTemplate.getDraftXml() : functionTemplate.getXml();

        ConfigurableJiraWorkflow templateWorkflow = getConfigurableJiraWorkflow(xml);

        String templateType = functionTemplate.getType();
        String newWorkflowName = "extender-template-" + templateType + "-" + functionTemplate.getId();

        // Skeleton descriptor loaded under the new workflow name; action 11 starts with an empty
        // post function list that receives the copied entries.
        JiraWorkflow jiraTemplateWorkflow = getConfigurableJiraWorkflow("<workflow>\n" +
                "  <meta name=\"jira.description\"></meta>\n" +
                "  <meta name=\"jira.update.author.key\">admin</meta>\n" +
                "  <meta name=\"jira.updated.date\">1659194248922</meta>\n" +
                "  <initial-actions>\n" +
                "    <action id=\"1\" name=\"Create\">\n" +
                "      <validators>\n" +
                "      </validators>\n" +
                "      <results>\n" +
                "        <unconditional-result old-status=\"null\" status=\"open\" step=\"1\">\n" +
                "          <post-functions>\n" +
                "          </post-functions>\n" +
                "        </unconditional-result>\n" +
                "      </results>\n" +
                "    </action>\n" +
                "  </initial-actions>\n" +
                "  <global-actions>\n" +
                "    <action id=\"11\" name=\"Template\">\n" +
                "      <meta name=\"jira.description\"></meta>\n" +
                "      <meta name=\"jira.fieldscreen.id\"></meta>\n" +
                "      <results>\n" +
                "        <unconditional-result old-status=\"null\" status=\"null\" step=\"-1\">\n" +
                "          <post-functions>\n" +
                "          </post-functions>\n" +
                "        </unconditional-result>\n" +
                "      </results>\n" +
                "    </action>\n" +
                "  </global-actions>\n" +
                "  <steps>\n" +
                "    <step id=\"1\" name=\"Open\">\n" +
                "      <meta name=\"jira.status.id\">1</meta>\n" +
                "    </step>\n" +
                "  </steps>\n" +
                "</workflow>", newWorkflowName);

        ActionDescriptor jiraActionDescriptor = getActionDescriptor(jiraTemplateWorkflow, 11);
        ActionDescriptor templateActionDescriptor = getActionDescriptor(templateWorkflow, isDraft ? 11 : functionTemplate.getTransitionId());

        // Conditions are carried over by giving the new action the template action's restriction
        // descriptor.
        if (templateType.equals("postFunction")) {
            jiraActionDescriptor.getUnconditionalResult().getPostFunctions().addAll(templateActionDescriptor.getUnconditionalResult().getPostFunctions());
        } else if (templateType.equals("validator")) {
            jiraActionDescriptor.getValidators().addAll(templateActionDescriptor.getValidators());
        } else {
            jiraActionDescriptor.setRestriction(templateActionDescriptor.getRestriction());
        }

        // Saved without audit and without a user, the same call saveWorkflow uses for workflows
        // that are not active drafts.
        workflowManager.saveWorkflowWithoutAudit(jiraTemplateWorkflow);
    }
}
