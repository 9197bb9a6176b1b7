/*
 * Serves JSON lookups under /issueHelper for an administration UI. Most endpoints return a map
 * from a display name to an id for one kind of Jira configuration entity (schemes, workflows,
 * groups, fields, statuses and more), narrowed by a case-insensitive substring search and capped
 * by maxResults. The per-issue endpoints report transition conditions, links to the issue's
 * configuration pages, fields hidden from the view screen, and the ids behind the issue's values.
 * Every REST endpoint runs an administrator check (which getIssueElementId can relax) and then a
 * license check through toolsHelper, and returns the helper's error response when either fails.
 * Database-row listings go through findAndReturnScheme, and every text match goes through
 * passContainsCondition and containsIgnoreCase. Results are wrapped under a "results" key by
 * transformResponse or built by hand with extra keys.
 */
package com.telberia.jira.plugins.extender.helper.rest;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusCategoryManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldConfigurationScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.common.collect.ImmutableList;
import com.telberia.jira.plugins.extender.config.ExtenderConfiguration;
import com.telberia.jira.plugins.extender.helper.TextHelper;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;
import com.telberia.jira.plugins.extender.helper.WorkflowFunctionHelper;
import com.telberia.jira.plugins.extender.helper.field.FieldService;
import com.telberia.jira.plugins.extender.tokens.model.Token;
import com.telberia.jira.plugins.extender.tokens.model.TokenContainer;
import com.telberia.jira.plugins.extender.workflows.model.template.FunctionTemplateContainer;
import com.telberia.jira.plugins.extender.workflows.model.template.Template;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilMisc;

@Path ("/issueHelper")
public class IdHelperApi {

    private static final Logger log = Logger.getLogger (IdHelperApi.class);

    // Supplies the admin and license checks, the i18n helper, XSRF tokens and the entity-engine
    // queries (getGenericValuesAnd, getEntityExpr) that most endpoints depend on.
    private final ToolsHelper toolsHelper;
    // Renders status badges and workflow update dates as HTML for getStatuses and getIssueLinks.
    private final TextHelper textHelper;

    // Classifies fields as custom, SLA, request type, participants or organizations, and looks
    // fields up by id for getHiddenFields, getFields and getIssueElementId.
    private final FieldService fieldService;
    private final IssueManager issueManager;
    // Read only by getIssueElementId, whose share flag lets users who are not administrators call
    // that endpoint.
    private final ExtenderConfiguration configuration;
    // Supplies transition permission data, block-condition results and transition summaries for
    // conditions.
    private final WorkflowFunctionHelper workflowFunctionHelper;
    // Injected field manager used by getSystemFields and getHiddenFields; getFields fetches its
    // own through ComponentAccessor instead.
    private final FieldManager fieldManager;
    // Used by getHiddenFields to find the issue's screen scheme; getIssueLinks takes a separate
    // instance from ComponentAccessor.
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    // Used by conditions to load the issue's workflow; getIssueLinks declares a local variable
    // with the same name that shadows this field.
    private final WorkflowManager workflowManager;

    // Receives its collaborators by constructor injection; the @JiraImport parameters are host
    // Jira components imported into the plugin's Spring context, and the rest are beans of this
    // plugin. Only assignments happen here, so every field is final and set exactly once.
    public IdHelperApi(
            @JiraImport IssueManager issueManager,
            @JiraImport final WorkflowManager workflowManager,
            @JiraImport final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager,
            @JiraImport FieldManager fieldManager,
            ToolsHelper toolsHelper,
            TextHelper textHelper,
            FieldService fieldService,
            WorkflowFunctionHelper workflowFunctionHelper,
            ExtenderConfiguration configuration) {
        this.issueManager = issueManager;
        this.fieldService = fieldService;
        this.toolsHelper = toolsHelper;
        this.textHelper = textHelper;
        this.workflowFunctionHelper = workflowFunctionHelper;
        this.workflowManager = workflowManager;
        this.fieldManager = fieldManager;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
        this.configuration = configuration;
    }

    // Turns any value into text by string concatenation and then applies the String overload. A
    // null object gives "", and an object whose text is "null" also gives "". For example, a Long
    // 10010 gives "10010".
    private String getNotNullValue (Object value) {
        if (value == null)
            return "";

        return getNotNullValue (value + "");
    }

    // Treats a null reference and the literal text "null" in any case as empty, so callers can
    // test for "" alone. Other text is returned unchanged, including whitespace.
    private String getNotNullValue (String value) {
        if (value == null || value.equalsIgnoreCase ("null"))
            return "";

        return value;
    }

    // Long overload for ids held as numbers. It converts the id to decimal text and then applies
    // the same matching as the String version.
    private boolean passContainsCondition (Long elementId, String elementName, String elementDescription, String searchString) {
        return passContainsCondition (Long.toString (elementId), elementName, elementDescription, searchString);
    }
    // True when searchString occurs in the id, the name or the description, ignoring case. All
    // four strings are HTML-unescaped first, so a stored name "R&amp;D" matches the search "r&d".
    // A null argument becomes "" through unescapeHtml, and because containsIgnoreCase accepts an
    // empty needle, an empty search matches every element.
    private boolean passContainsCondition (String elementId, String elementName, String elementDescription, String searchString) {

        elementId = unescapeHtml (elementId);
        elementName = unescapeHtml (elementName);
        elementDescription = unescapeHtml (elementDescription);
        searchString = unescapeHtml (searchString);

        return (containsIgnoreCase (elementId, searchString) || containsIgnoreCase (elementName, searchString) || containsIgnoreCase (elementDescription, searchString));
    }


    // Maps null to "" so the matching code never sees null. Other text is decoded with
    // commons-lang, which replaces entities such as &amp; and &lt; with their characters.
    private String unescapeHtml (String text) {

        if (text == null)
            return "";

        return StringEscapeUtils.unescapeHtml (text);
    }

    // Case-insensitive substring test. It tries every start position from the last possible one
    // down to 0, and uses a cheap first-character check in both cases before calling regionMatches
    // with ignoreCase. An empty needle returns true. When the haystack is shorter than the needle,
    // the loop starts below 0 and the method returns false.
    private boolean containsIgnoreCase (String src, String what) {

        final int length = what.length ();
        if (length == 0)
            return true;
        final char firstLo = Character.toLowerCase (what.charAt (0));
        final char firstUp = Character.toUpperCase (what.charAt (0));

        // Worked example: src "Bug Fix" and what "fix" give length 3, so i starts at 4. Position 4
        // holds 'F', which equals firstUp, and regionMatches("Fix", "fix", ignoring case)
        // succeeds, so the method returns true.
        for (int i = src.length () - length; i >= 0; i--) {
            final char ch = src.charAt (i);
            if (ch != firstLo && ch != firstUp)
                continue;
            if (src.regionMatches (true, i, what, 0, length))
                return true;
        }

        return false;
    }

    // Wraps a result map under the single key "results". This form adds no archived-project data.
    private Map transformResponse (Map firstElementValue) {
        return transformResponse ("results", firstElementValue);
    }


    /* DIRTY HACK with ARCHIVED PROJECTS for SCHEMAS */
    private Map transformResponse (Map firstElementValue, String configType, String search) {

        // Builds the "results" wrapper first, then may add extra keys to the same mutable map.
        Map response = transformResponse ("results", firstElementValue);
        // The archived-project data is added only when the search is empty and the config type is
        // one of these six strings. The strings must match exactly what the endpoints pass to
        // findAndReturnScheme. For example, "workflowSchemes" is not listed, so workflow scheme
        // listings never carry archive keys, and filtered searches never do either.
        if (search.equals ("") &&
                (
                    configType.equals("issueSecurityScheme")
                        ||
                    configType.equals("issueTypeSchemes")
                        ||
                    configType.equals("notificationScheme")
                        ||
                    configType.equals("priorityScheme")
                        ||
                    configType.equals("issueTypeScreenScheme")
                        ||
                    configType.equals("fieldConfigurationSchemes")

                )
        ) {
            // Adds the translated word for "archived" and the keys of archived projects next to
            // the results. getPermissionScheme adds the same two keys in its own code.
            response.put ("i18nArchivedProject", toolsHelper.getI18nHelper ().getText ("admin.common.words.archived"));
            response.put ("archivedProjects", getArchivedProjectsList ());
        }
        return response;
    }
    // Creates a HashMap through an anonymous subclass whose instance initializer puts one entry.
    // The map stays mutable, which the three-argument overload relies on when it adds keys.
    private Map transformResponse (String firstElementName, Map firstElementValue) {

        return new HashMap<String,Object>() {{
            put (firstElementName, firstElementValue);
        }};
    }


    // Converts the maxResults query text into a cap. Null, "" and "0" return 0, and every caller
    // reads a cap of 0 or less as unlimited. Text that is not a number makes Integer.parseInt
    // throw NumberFormatException out of the endpoint. A negative value such as "-5" is returned
    // as -5 and is also treated as unlimited.
    private int getGlobalSearchLimit (String maxResults) {


        if (maxResults != null && !maxResults.equals ("") && !maxResults.equals ("0"))
            return Integer.parseInt (maxResults);


        return 0;
    }
    // Builds a name-to-value map from entity rows, choosing a matching and value rule by
    // configType. With a search, rows are filtered by passContainsCondition and collection stops
    // once the cap is reached. With an empty search, every row is listed with no cap. Keys are
    // trimmed names, so two rows with the same name leave one entry and the later row wins. The
    // result is wrapped by the three-argument transformResponse.
    private Response findAndReturnScheme (String configType, String search, String maxResults, List<GenericValue> values) {
        if (log.isDebugEnabled ()) {
            log.debug ("findAndReturnScheme - START " + configType);
            log.debug ("findAndReturnScheme - search " + search);
            log.debug ("findAndReturnScheme - maxResults " + maxResults);
            // values must be non-null, because its size is logged here and the list is iterated
            // below.
            log.debug ("findAndReturnScheme - values " + values.size ());
        }

        // Raw name-to-value map. The wrapper built at the end may place archived-project keys next
        // to it.
        Map<String,Object> response = new HashMap<> ();

        if (!search.equals ("")) {

            // i counts accepted matches. Once it reaches maxLimit, the next row hits the break, so
            // later rows are never examined. With maxResults "2", the third row after two matches
            // ends the loop. A match whose name replaces an existing key still counts, so the map
            // can hold fewer than maxLimit entries.
            int i = 0;
            int maxLimit = getGlobalSearchLimit (maxResults);
            for (GenericValue value : values) {
                if (maxLimit <= 0 || i < maxLimit) {
                    // Workflows are matched first on id and name. If that fails, the code reads
                    // only the first five lines of the stored XML descriptor and looks for a line
                    // containing "jira.description". Each matched workflow gets the value "no"
                    // instead of an id.
                    if (configType.equals ("workflow")) {
                        String descriptor = getNotNullValue (value.get ("descriptor"));
                        if (passContainsCondition (getNotNullValue (value.get ("id")), getNotNullValue (value.get ("name")), "", search)) {
                            response.put(value.get("name").toString().trim(), "no");
                            i++;
                        } else {
                            // Reading from a StringReader does no I/O. lines() yields a lazy
                            // stream, so limit(5) and anyMatch stop reading at the first matching
                            // line or after five lines. A description placed further down the
                            // descriptor is never searched.
                            BufferedReader bufferedReader = new BufferedReader(new StringReader(descriptor));
                            if (
                                    bufferedReader.lines()
                                        .limit(5)
                                        .anyMatch(
                                            descriptionString ->
                                                    descriptionString.contains("jira.description") && passContainsCondition(
                                                            descriptionString.replaceAll("<meta name=\"jira.description\">", "").replaceAll("</meta>",""), "", "", search
                                                    )
                                        )
                            ) {
                                response.put(value.get("name").toString().trim(), "no");
                                i++;
                            }
                        }
                    }
                    else if (configType.equals ("group")) {
                        // Groups are matched on groupName alone. A name already in the map is not
                        // added again and does not count toward the cap. The value is an empty
                        // string, because groups carry no id here.
                        if (passContainsCondition(getNotNullValue (value.get ("groupName")), "", "", search) && response.get(value.get("groupName")) == null ) {
                            response.put (value.get ("groupName").toString ().trim (), "");
                            i++;
                        }
                    }
                    else if (configType.equals("issueLinkType")){
                        // Link types named "jira_subtask_link" (in any case) are left out. The
                        // others are matched on id, on link name, and on the inward and outward
                        // texts joined by a space as the description. The value is the link type
                        // id as text.
                        if (!getNotNullValue (value.get ("linkname")).equalsIgnoreCase ("jira_subtask_link") && passContainsCondition(getNotNullValue (value.get ("id")), getNotNullValue (value.get ("linkname")), getNotNullValue (value.get ("inward")) + " " + getNotNullValue (value.get ("outward")), search)) {
                            response.put (value.get ("linkname").toString ().trim (), value.get ("id").toString ());
                            i++;
                        }
                    } else if (configType.equals("project")) {
                        // Projects are matched on "id key", for example "12 ABC", on name and on
                        // description. The value carries both the id and the key as "12 | ABC".
                        if (passContainsCondition(getNotNullValue (value.get ("id")) + " " + getNotNullValue (value.get ("key")), getNotNullValue (value.get ("name")), getNotNullValue (value.get ("description")), search)) {
                            response.put (value.get ("name").toString ().trim (), getNotNullValue (value.get ("id")) + " | " + getNotNullValue (value.get ("key")));
                            i++;
                        }
                    } else {
                        // Every other config type uses the common columns id, name and
                        // description, and maps the trimmed name to the id as text.
                        if (passContainsCondition(getNotNullValue (value.get ("id")), getNotNullValue (value.get ("name")), getNotNullValue (value.get ("description")), search)) {
                            response.put (value.get ("name").toString ().trim (), value.get ("id").toString ());
                            i++;
                        }
                    }

                } else
                    break;
            }
        } else {
            // Unfiltered branch: every row is listed with no cap. The subtask-link exclusion used
            // for link types in the search branch does not apply here.
            for (GenericValue value : values) {
                if (configType.equals ("workflow")) {

                    response.put(value.get("name").toString().trim(), "no");

                } else if (configType.equals ("group")) {

                    // Group names are trimmed here before they are used as keys, so names that
                    // differ only by surrounding spaces collapse into one entry.
                    String groupName = value.get ("groupName").toString ().trim ();
                    if (response.get(groupName) != "") {
                        response.put (groupName, "");
                    }

                } else if (configType.equals ("issueLinkType")) {
                    response.put (value.get ("linkname").toString ().trim (), value.get ("id").toString ());
                } else {
                    response.put(value.get("name").toString().trim(), value.get("id").toString());
                }
            }
        }

        if (log.isDebugEnabled ()) {
            log.debug ("findAndReturnScheme - DONE " + configType);
            log.debug ("findAndReturnScheme - response " + response);
        }
        // The three-argument transformResponse decides from configType and search whether
        // archived-project keys are added.
        return Response.ok (transformResponse (response, configType, search)).build ();
    }



    // Lists issue link types from the "IssueLinkType" entity, mapping link names to ids through
    // the issueLinkType branch of findAndReturnScheme.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/issueLinkType/all")
    public Response getIssueLinkType (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        // The permission check runs before the license check, so a user who is not an
        // administrator gets the permission response even when the license is invalid. The same
        // order is used by every endpoint below.
        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("issueLinkType", search, maxResults, toolsHelper.getGenericValuesAnd("IssueLinkType"));
    }

    // Lists workflow schemes from the "WorkflowScheme" entity through the default id, name and
    // description branch. No archived-project data is added, because "workflowSchemes" is not
    // among the six config types in transformResponse.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/workflowSchemes/all")
    public Response getWorkflowSchemes (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("workflowSchemes", search, maxResults, toolsHelper.getGenericValuesAnd("WorkflowScheme"));
    }

    // Lists screens from the "FieldScreen" entity, mapping screen names to ids through the default
    // branch.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/screens/all")
    public Response getScreens (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("screens", search, maxResults, toolsHelper.getGenericValuesAnd("FieldScreen"));
    }

    // Lists project categories from the "ProjectCategory" entity through the default branch.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/projectCategories/all")
    public Response getProjectCategories (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("projectCategories", search, maxResults, toolsHelper.getGenericValuesAnd("ProjectCategory"));
    }

    // Lists issue security schemes. With an empty search, the response also carries the
    // archived-project keys and their label.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/issueSecurityScheme/all")
    public Response getIssueSecurityScheme (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("issueSecurityScheme", search, maxResults, toolsHelper.getGenericValuesAnd("IssueSecurityScheme"));
    }

    // Lists notification schemes. With an empty search, the archived-project data is added as
    // well.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/notificationScheme/all")
    public Response getNotificationScheme (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("notificationScheme", search, maxResults, toolsHelper.getGenericValuesAnd("NotificationScheme"));
    }

    // Lists project roles from the "ProjectRole" entity. The config type "projectRole" falls
    // through to the default branch.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/projectRoles/all")
    public Response getProjectRoles (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("projectRole", search, maxResults, toolsHelper.getGenericValuesAnd ("ProjectRole"));
    }


    // Lists issue type screen schemes. With an empty search, the archived-project data is added.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/issueTypeScreenScheme/all")
    public Response getIssueTypeScreenScheme (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("issueTypeScreenScheme", search, maxResults, toolsHelper.getGenericValuesAnd ("IssueTypeScreenScheme"));
    }

    // Lists field configurations, which are stored in the "FieldLayout" entity, through the
    // default branch.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/fieldConfigurations/all")
    public Response getFieldConfigurations (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("fieldConfigurations", search, maxResults, toolsHelper.getGenericValuesAnd ("FieldLayout"));
    }


    // Priority schemes are FieldConfigScheme rows whose fieldid equals "priority". The same entity
    // filtered on "issuetype" gives the issue type schemes below.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/priorityScheme/all")
    public Response getPriorityScheme (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("priorityScheme", search, maxResults,
            toolsHelper.getGenericValuesAnd ("FieldConfigScheme",
                    UtilMisc.toList (
                            toolsHelper.getEntityExpr ("fieldid", EntityOperator.EQUALS, "priority"))));
    }

    // Issue type schemes are FieldConfigScheme rows with fieldid "issuetype". With an empty
    // search, the archived-project data is added.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/issueTypeSchemes/all")
    public Response getIssueTypeSchemes (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("issueTypeSchemes", search, maxResults,
                toolsHelper.getGenericValuesAnd ("FieldConfigScheme",
                        UtilMisc.toList (
                                toolsHelper.getEntityExpr ("fieldid", EntityOperator.EQUALS, "issuetype"))));
    }


    // Lists groups from the "Group" entity. Entries are name-only and deduplicated by the group
    // branch of findAndReturnScheme.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/group/all")
    public Response getGroups (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("group", search, maxResults, toolsHelper.getGenericValuesAnd ("Group"));
    }


    // Lists field configuration schemes from the "FieldLayoutScheme" entity. With an empty search,
    // the archived-project data is added.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/fieldConfigurationSchemes/all")
    public Response getFieldConfigurationSchemes (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("fieldConfigurationSchemes", search, maxResults, toolsHelper.getGenericValuesAnd ("FieldLayoutScheme"));
    }

    // Lists workflows from the "Workflow" entity. A search can also match the description stored
    // in each workflow's XML descriptor.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/workflow/all")
    public Response getWorkflow (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("workflow", search, maxResults, toolsHelper.getGenericValuesAnd ("Workflow"));
    }

    // Lists screen schemes from the "FieldScreenScheme" entity through the default branch.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/screenSchemes/all")
    public Response getScreenSchemes (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return findAndReturnScheme("screenSchemes", search, maxResults, toolsHelper.getGenericValuesAnd ("FieldScreenScheme"));
    }

    // Searches projects with its own loop so that archived projects can be left out. Unlike the
    // generic listings, an empty search returns an empty "results" map, and no archived-project
    // keys are added.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/project/all")
    public Response getProjects (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        if (log.isDebugEnabled ()) {
            log.debug ("direct - START project");
        }
        Map<String, Object> response = new HashMap<> ();
        // Archived project ids are kept as text so they can be compared directly with the id text
        // read from each project row.
        Set<String> archivedProjects = new HashSet<> ();

        /* Search for archived projects */
        List<GenericValue> archivedProjectIds = toolsHelper.getGenericValuesAnd ("OSPropertyEntry",
                UtilMisc.toList (
                        toolsHelper.getEntityExpr ("propertyKey", EntityOperator.EQUALS, "jira.archiving.projects")));
        // Property entries with the key "jira.archiving.projects" name archived projects through
        // their entityId column. Entries whose entityId is empty after getNotNullValue are
        // ignored.
        for (GenericValue archivedProjectId : archivedProjectIds) {
            String projectId = getNotNullValue (archivedProjectId.get ("entityId"));
            if (!projectId.equals ("")) {
                if (log.isDebugEnabled ()) {
                    log.debug ("direct - project archived: " + projectId);
                }
                archivedProjects.add (projectId);
            }
        }
        if (!search.equals ("")) {
            int addedObjects = 0;
            int maxLimit = getGlobalSearchLimit (maxResults);
            for (GenericValue value : toolsHelper.getGenericValuesAnd ("Project")) {
                // The cap is tested before the archived check, but addedObjects grows only for
                // matched projects that are not archived. Archived projects therefore never use up
                // the limit.
                if (maxLimit <= 0 || addedObjects < maxLimit) {

                    String projectId = getNotNullValue(value.get("id"));
                    if (!archivedProjects.contains(projectId)) {
                        if (passContainsCondition(projectId + " " +
                                        getNotNullValue(value.get("key")),
                                getNotNullValue(value.get("name")),
                                getNotNullValue(value.get("description")),
                                search)) {
                            // The value has the form "id | key", the same form as the generic
                            // project branch of findAndReturnScheme.
                            response.put(value.get("name").toString().trim(), projectId + " | " + getNotNullValue(value.get("key")));
                            addedObjects++;
                        }
                    }

                } else
                    break;
            }
        }

        if (log.isDebugEnabled ()) {
            log.debug ("direct - DONE project");
        }

        return Response.ok (transformResponse (response)).build ();


    }

    // Lists permission schemes and also reports which schemes have extended project administration
    // enabled. The extendedAdministration list is built in the same loop as the results, so when
    // the cap triggers the break, the schemes after that point are missing from both.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/permissionScheme/all")
    public Response getPermissionScheme (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        if (log.isDebugEnabled ()) {
            log.debug ("direct - START permissionScheme");
        }


        // Reads every permission-scheme attribute with the key
        // "ADMINISTER_PROJECTS.extended.enabled". Each row links a scheme id to a text value.
        List<GenericValue> adminSchemes = toolsHelper.getGenericValuesAnd ("PermissionSchemeAttribute",
            UtilMisc.toList (
                toolsHelper.getEntityExpr ("attributeKey", EntityOperator.EQUALS, "ADMINISTER_PROJECTS.extended.enabled")));

        Map<String, String> adminProjectMap = new HashMap<>();
        List extendedAdministrationList = new ArrayList();
        Map<String, Object> objectMap = new HashMap<>();

        for (GenericValue genericValue : adminSchemes) {
            // The scheme column is concatenated with "" so a numeric id becomes its decimal text
            // and matches element.get("id").toString() in the loop below.
            String schemeId = genericValue.get ("scheme") + "";
            adminProjectMap.put (schemeId, getNotNullValue (genericValue.get ("attributeValue")));
        }

        List<GenericValue> schemes = toolsHelper.getGenericValuesAnd ("PermissionScheme");
        String adminValueForScheme;
        int addedObjects = 0;
        int maxLimit = getGlobalSearchLimit (maxResults);
        for (GenericValue element : schemes) {
            String schemeId = element.get ("id").toString ();

            adminValueForScheme = adminProjectMap.get (schemeId);
            // A scheme with no attribute row counts as enabled, as does a value of "true" or "1"
            // in any case. For example, a scheme stored with "false" is left out, and a scheme
            // with no row is added.
            if (adminValueForScheme == null  || adminValueForScheme.equalsIgnoreCase ("true") || adminValueForScheme.equalsIgnoreCase("1")) {
                extendedAdministrationList.add (schemeId);
            }

            // With an empty search, every scheme is listed with no cap. The name is trimmed and
            // the id comes through getNotNullValue.
            if (search.equals ("")) {
                objectMap.put(getNotNullValue(element.get("name")).trim(),getNotNullValue(element.get ("id")));
            }
            else {
                if (maxLimit <= 0 || addedObjects < maxLimit) {
                    if (passContainsCondition(getNotNullValue(element.get("id")), getNotNullValue(element.get("name")), getNotNullValue(element.get("description")), search)) {
                        objectMap.put(element.get("name").toString().trim(), element.get("id").toString());
                        addedObjects++;
                    }
                } else
                    break;
            }
        }

        //ARCHIVED
        Map<String, Object> response = new HashMap<> ();
        response.put ("extendedAdministration", extendedAdministrationList);

        // Archived-project data is attached only to unfiltered listings, matching the behavior of
        // the six scheme types in transformResponse.
        if (search.equals ("")) {
            response.put ("i18nArchivedProject", toolsHelper.getI18nHelper ().getText ("admin.common.words.archived"));
            response.put ("archivedProjects", getArchivedProjectsList ());
        }
        //END ARCHIVED

        response.put ("results", objectMap);
        if (log.isDebugEnabled ()) {
            log.debug ("direct - END permissionScheme");
        }
        return Response.ok (response).build ();
    }

    // Collects the keys of archived projects. It reads the "jira.archiving.projects" property
    // entries, parses each entityId as an int and then loads the matching project rows through
    // toolsHelper.getGenericProjectsValuesOr. The order of the list follows the order in which
    // those rows are returned.
    private List getArchivedProjectsList () {
        List archivedProjectList = new ArrayList ();
        Set<Integer> archivedProjects = new HashSet<> ();
        List<GenericValue> archivedProjectIds = toolsHelper.getGenericValuesAnd ("OSPropertyEntry",
                UtilMisc.toList (
                        toolsHelper.getEntityExpr ("propertyKey", EntityOperator.EQUALS, "jira.archiving.projects")));
        for (GenericValue archivedProjectId : archivedProjectIds) {
            // An entityId that is empty, not numeric or beyond the int range makes
            // Integer.parseInt throw, and the catch below drops that entry. Valid ids are stored
            // in a set, so repeated entries collapse.
            try {
                int projectId = Integer.parseInt (getNotNullValue (archivedProjectId.get ("entityId")));
                if (log.isDebugEnabled ()) {
                    log.debug ("direct - project archived: " + projectId);
                }
                archivedProjects.add (projectId);
            } catch (Exception ignored) {
                // entries without a numeric project id are skipped
            }
        }

        for (GenericValue value : toolsHelper.getGenericProjectsValuesOr (archivedProjects)) {
            // Only the "key" column of each project row is returned.
            archivedProjectList.add (value.get ("key"));
        }

        return archivedProjectList;
    }

    // Lists custom fields. A search matches a field when any of its select options contains the
    // text, or when its id, type key, name or description matches in the default form or in any
    // installed locale's translation. Fields whose managed configuration is LOCKED are also
    // reported in a separate "locked" list of ids. An empty search instead returns every field
    // under several name keys.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/customFields/all")
    public Response getCustomFields (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }
        if (log.isDebugEnabled ()) {
            log.debug ("direct - START customFields");
        }

        /* Options search add */
        Set<String> customFieldOptionsPass = new HashSet<  > ();
        // The two true flags of the ofbiz EntityExpr upper-case both the column and the pattern,
        // so the LIKE match on option values ignores case. With an empty search, the pattern is
        // "%%" and matches every option, but the set is read only in the search branch.
        List<GenericValue> customFieldOptions = toolsHelper.getGenericValuesAnd ("CustomFieldOption", UtilMisc.toList ( new EntityExpr ("value", true, EntityOperator.LIKE, "%" + search + "%", true)));

        for (GenericValue customFieldOption : customFieldOptions) {
            // Holds the customfield column of each matching option as text. This lines up with the
            // numeric part of a field id, such as "10100" from "customfield_10100".
            customFieldOptionsPass.add (getNotNullValue (customFieldOption.get ("customfield")));
        }
        /* Options search add */

        Map<String, Object> objectMap = new HashMap<> ();
        List locked = new ArrayList ();

        CustomFieldManager manager = ComponentAccessor.getCustomFieldManager ();

        LocaleManager localeManager = ComponentAccessor.getComponent (LocaleManager.class);
        TranslationManager translationManager = ComponentAccessor.getComponent (TranslationManager.class);

        ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext ().getLoggedInUser ();

        // The managed-configuration service decides the locked state checked for each field
        // examined in the search loop.
        ManagedConfigurationItemService managedConfigurationItemService = ComponentAccessor.getComponent (ManagedConfigurationItemService.class);

        int addedObjects = 0;
        int maxLimit = getGlobalSearchLimit (maxResults);
        if (!search.equals ("")) {
            String fieldNameTranslation;
            Set<Locale> installedLocales = ComponentAccessor.getLocaleManager ().getInstalledLocales ();
            for (CustomField element : manager.getCustomFieldObjects ()) {
                if (maxLimit <= 0 || addedObjects < maxLimit) {
                    String fieldName = element.getUntranslatedName ().trim ();
                    // Removes the "customfield_" prefix, so "customfield_10100" becomes "10100",
                    // which is the form used in the option set and in the response values.
                    String fieldId = element.getId ().replaceAll ("customfield_", "");
                    // The type key is joined to the id, so a search for part of a type key also
                    // finds fields of that type.
                    String fieldIdAndKey = fieldId + " " + element.getCustomFieldType ().getKey ();
                    boolean isLocked = managedConfigurationItemService.getManagedCustomField (element).getConfigurationItemAccessLevel ().equals (ConfigurationItemAccessLevel.LOCKED);
                    // A field that has a matching option is added right away, in the else branch,
                    // without any text matching.
                    if (!customFieldOptionsPass.contains (fieldId)) {
                        if (passContainsCondition (fieldIdAndKey, fieldName, element.getUntranslatedDescription (), search)) {
                            // The key is the field name shown to the current user, HTML-unescaped,
                            // even when the match was made on the untranslated name.
                            objectMap.put (StringEscapeUtils.unescapeHtml (element.getFieldName ().trim ()), fieldId);
                            addedObjects++;
                            if (isLocked) {
                                locked.add (fieldId);
                            }
                        } else {
                            // Tries each installed locale's translated name and description. The
                            // first locale that matches adds the field once and stops, so a field
                            // never counts twice toward the cap.
                            for (Locale locale : installedLocales) {
                                fieldNameTranslation = translationManager.getCustomFieldNameTranslation (element, locale);
                                if (passContainsCondition (fieldIdAndKey, fieldNameTranslation, translationManager.getCustomFieldDescriptionTranslation (element, locale), search)) {
                                    objectMap.put (StringEscapeUtils.unescapeHtml (element.getFieldName ()).trim (), fieldId);
                                    addedObjects++;
                                    if (isLocked) {
                                        locked.add (fieldId);
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        objectMap.put (StringEscapeUtils.unescapeHtml (element.getFieldName ().trim ()), fieldId);
                        addedObjects++;
                        if (isLocked) {
                            locked.add (fieldId);
                        }
                    }
                } else
                    break;
            }
        } else {
            String fieldName;
            String fieldType;
            // Uses the current user's locale. When none is set, it falls back to
            // localeManager.getLocale("-1"). The locale is used only for the translated-name key
            // below.
            Locale locale = localeManager.getLocaleFor (applicationUser) == null ? localeManager.getLocale ("-1") : localeManager.getLocaleFor (applicationUser);

            for (CustomField element : manager.getCustomFieldObjects ()) {
                fieldName = translationManager.getCustomFieldNameTranslation (element, locale);
                fieldType = element.getCustomFieldType ().getName ();
                String fieldId = element.getId ().replaceAll ("customfield_", "");
                // Each field is put under three keys: the translated name (or the field name when
                // no translation exists), the untranslated name, and the field name, each followed
                // by "@@" and the type name. For example, "Team@@Select List" maps to "10100".
                // Identical keys collapse into one entry.
                objectMap.put ((fieldName == null ? element.getFieldName ().trim () : fieldName.trim ()) + "@@" + fieldType, fieldId);
                objectMap.put (element.getUntranslatedName ().trim () + "@@" + fieldType, fieldId);
                objectMap.put (element.getFieldName ().trim () + "@@" + fieldType, fieldId);
            }
        }
        Map<String, Object> response = new HashMap<> ();
        response.put ("results", objectMap);
        response.put ("locked", locked);
        if (log.isDebugEnabled ()) {
            log.debug ("direct - END customFields");
        }
        return Response.ok (response).build ();
    }

    // Searches saved workflow function templates. A templateType of "postFunction" selects
    // post-function templates, "condition" selects condition templates, and any other value
    // selects validator templates. An empty search returns an empty "results" map.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/template/{templateType}/all")
    public Response getFunctionTemplate (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @PathParam ( "templateType" ) String templateType,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        if (log.isDebugEnabled ()) {
            log.debug ("direct - START template-" + templateType);
        }

        Map<String, Object> response = new HashMap<> ();

        FunctionTemplateContainer functionTemplateContainer = toolsHelper.getSavedTemplates ();
        // The template lists come from the saved container, and each match maps the trimmed
        // template name to the template id.
        List<Template> templates = templateType.equals ("postFunction") ? functionTemplateContainer.getPostFunctionsTemplates () :
            (templateType.equals ("condition") ? functionTemplateContainer.getConditionsTemplates () : functionTemplateContainer.getValidatorsTemplates ());
        if (!search.equals ("")) {
            int addedObjects = 0;
            int maxLimit = getGlobalSearchLimit (maxResults);
            for (Template element : templates) {
                if (maxLimit <= 0 || addedObjects < maxLimit) {
                    if (passContainsCondition (element.getId (), element.getName (), element.getDescription (), search)) {
                        response.put (element.getName ().trim (), element.getId ());
                        addedObjects++;
                    }
                } else
                    break;

            }
        }
        if (log.isDebugEnabled ()) {
            log.debug ("direct - END template-" + templateType);
        }
        return Response.ok (transformResponse (response)).build ();
    }

    // Searches saved tokens by label, limitTo and ip, mapping the trimmed label to a number. An
    // empty search returns an empty "results" map.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/token/all")
    public Response getToken (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        if (log.isDebugEnabled ()) {
            log.debug ("direct - START token");
        }

        Map<String, Object> response = new HashMap<> ();
        TokenContainer tokenContainer = toolsHelper.getSavedTokens ();
        List<Token> tokens = tokenContainer.getTokens ();

        int addedObjects = 0;
        int maxLimit = getGlobalSearchLimit (maxResults);
        if (!search.equals ("")) {
            int i = 0;
            for (Token element : tokens) {
                if (maxLimit <= 0 || addedObjects < maxLimit) {
                    if (passContainsCondition (element.getLabel (), element.getLimitTo (), element.getIp (), search)) {
                        // The stored number is how many matches came before this one, not the
                        // token's position in the list. If only the second token matches, it maps
                        // to 0.
                        response.put (element.getLabel ().trim (), i);
                        addedObjects++;
                        i++;
                    }
                } else
                    break;
            }
        }
        if (log.isDebugEnabled ()) {
            log.debug ("direct - END token");
        }
        return Response.ok (transformResponse (response)).build ();
    }

    // Lists resolutions by default name. A search is tried against the default name and
    // description first, then against each installed locale's translation, and a resolution is
    // added at most once.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/resolutions/all")
    public Response getResolutions (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        if (log.isDebugEnabled ()) {
            log.debug ("direct - START resolutions");
        }

        Map<String, Object> response = new HashMap<> ();

        ResolutionManager manager = ComponentAccessor.getComponent (ResolutionManager.class);

        Set<Locale> installedLocales = ComponentAccessor.getLocaleManager ().getInstalledLocales ();

        int addedObjects = 0;
        int maxLimit = getGlobalSearchLimit (maxResults);
        for (Resolution element : manager.getResolutions ()) {
            // An empty search lists every resolution with no cap.
            if (search.equals ("")) {
                response.put (element.getName ().trim (), element.getId ());
            }
            else {
                if (maxLimit <= 0 || addedObjects < maxLimit) {
                    String elementName = element.getName ();
                    if (passContainsCondition (element.getId (), elementName, element.getDescription (), search)) {
                        response.put (element.getName ().trim (), element.getId ());
                        addedObjects++;
                    } else {

                        for (Locale locale : installedLocales) {
                            if (passContainsCondition (element.getId (), element.getNameTranslation (locale.toString ()), element.getDescTranslation (locale.toString ()), search)) {

                                response.put (element.getName ().trim (), element.getId ());
                                addedObjects++;
                                break;
                            }
                        }
                    }
                } else
                    break;
            }
        }

        if (log.isDebugEnabled ()) {
            log.debug ("direct - END resolutions");
        }
        return Response.ok (transformResponse (response)).build ();
    }

    // Lists issue types. With an empty search, both the default name and the translated name point
    // to the id. With a search, it also returns an "icons" map from id to an img tag for each
    // matched type.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/issueTypes/all")
    public Response getIssueTypesAll (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        if (log.isDebugEnabled ()) {
            log.debug ("direct - START issueTypes");
        }

        Map<String, Object> objectMap = new HashMap<> ();
        Map<String, String> icons = new HashMap<> ();
        IssueTypeManager manager = ComponentAccessor.getComponent (IssueTypeManager.class);

        Set<Locale> installedLocales = ComponentAccessor.getLocaleManager ().getInstalledLocales ();

        int addedObjects = 0;
        int maxLimit = getGlobalSearchLimit (maxResults);
        for (IssueType element : manager.getIssueTypes ()) {
            if (search.equals ("")) {
                objectMap.put (element.getName ().trim (), element.getId ());
                // A type whose translated name equals its default name produces one entry, because
                // the second put replaces the first.
                objectMap.put (element.getNameTranslation ().trim (), element.getId ());
            }
            else {
                if (maxLimit <= 0 || addedObjects < maxLimit) {


                    // The first match test uses the translated name for the current user, while
                    // the locale loop below tests each installed locale's translation.
                    String elementName = element.getNameTranslation();


                    // The icon URL is the configured jira.baseurl followed by the type's relative
                    // icon path. The tag is built for every examined type but stored only for
                    // matches.
                    String issueTypeIcon = "<img class=\"extender-element-icon\" src=\"" + ComponentAccessor.getApplicationProperties ().getString ("jira.baseurl") + element.getIconUrl () + "\">";

                    if (passContainsCondition (element.getId (), elementName, element.getDescription (), search)) {

                        // A match on the default fields is keyed by the default name, and a match
                        // through the locale loop is keyed by the translated name, so the key
                        // shape depends on which test succeeded.
                        objectMap.put(element.getName ().trim (), element.getId ());
                        addedObjects++;
                        icons.put(element.getId(), issueTypeIcon);
                    } else {

                        for (Locale locale : installedLocales) {
                            if (passContainsCondition (element.getId (), element.getNameTranslation (locale.toString ()), element.getDescTranslation (locale.toString ()), search)) {

                                objectMap.put(element.getNameTranslation ().trim (), element.getId ());
                                addedObjects++;
                                icons.put(element.getId(), issueTypeIcon);
                                break;
                            }
                        }
                    }
                } else
                    break;
            }
        }

        Map<String, Object> response = new HashMap<> ();
        response.put ("icons", icons);
        response.put ("results", objectMap);
        if (log.isDebugEnabled ()) {
            log.debug ("direct - END issueTypes");
        }
        return Response.ok (response).build ();


    }

    // Lists priorities by default name, with id-to-icon img tags for search matches and the
    // plugin-removed text in "pluginRemoved".
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/priority/all")
    public Response getPriorities (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        if (log.isDebugEnabled ()) {
            log.debug ("direct - START priority");
        }

        Map<String, Object> objectMap = new HashMap<> ();
        Map<String, String> icons = new HashMap<> ();
        PriorityManager manager = ComponentAccessor.getComponent (PriorityManager.class);

        int addedObjects = 0;
        int maxLimit = getGlobalSearchLimit (maxResults);
        Set<Locale> installedLocales = ComponentAccessor.getLocaleManager ().getInstalledLocales ();
        for (Priority element : manager.getPriorities ()) {
            if (search.equals ("")) {
                objectMap.put (element.getName ().trim (), element.getId ());
            } else {
                if (maxLimit <= 0 || addedObjects < maxLimit) {
                    String elementName = element.getName ();
                    // getCompleteIconUrl is used as the image source as-is, and the tag fixes the
                    // size at 16 by 16 pixels.
                    String priorityIcon = "<img class=\"extender-element-icon\" src=\"" + element.getCompleteIconUrl () + "\" height=\"16\" width=\"16\">";
                    if (passContainsCondition (element.getId (), elementName, element.getDescription (), search)) {

                        objectMap.put (element.getName ().trim (), element.getId ());
                        addedObjects++;
                        icons.put(element.getId(), priorityIcon);
                    } else {

                        for (Locale locale : installedLocales) {
                            if (passContainsCondition (element.getId (), element.getNameTranslation (locale.toString ()), element.getDescTranslation (locale.toString ()), search)) {

                                objectMap.put (element.getName ().trim (), element.getId ());
                                addedObjects++;
                                icons.put(element.getId(), priorityIcon);
                                break;
                            }
                        }
                    }
                } else
                    break;
            }
        }

        Map<String, Object> response = new HashMap<> ();
        response.put ("icons", icons);
        response.put ("results", objectMap);
        response.put ("pluginRemoved", toolsHelper.getPluginRemovedText ());
        if (log.isDebugEnabled ()) {
            log.debug ("direct - END priority");
        }
        return Response.ok (response).build ();
    }

    // Lists statuses with HTML badges for search matches, plus a "statusCategory" map from
    // translated category name to category name. The category map is filled on every call,
    // whatever the search.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/statuses/all")
    public Response getStatuses (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        if (log.isDebugEnabled ()) {
            log.debug ("direct - START statuses");
        }

        Map<String, Object> objectMap = new HashMap<> ();
        Map<String, String> icons = new HashMap<> ();
        StatusManager manager = ComponentAccessor.getComponent (StatusManager.class);
        StatusCategoryManager statusCategoryManager = ComponentAccessor.getComponent (StatusCategoryManager.class);

        int addedObjects = 0;
        int maxLimit = getGlobalSearchLimit (maxResults);
        Set<Locale> installedLocales = ComponentAccessor.getLocaleManager ().getInstalledLocales ();
        for (Status element : manager.getStatuses ()) {
            if (search.equals ("")) {
                // With an empty search, the keys are translated names. With a search, a match on
                // the default fields is keyed by getName, while a locale match is keyed by the
                // translated name.
                objectMap.put (element.getNameTranslation ().trim (), element.getId ());
            }
            else {
                if (maxLimit <= 0 || addedObjects < maxLimit) {
                    String elementName = element.getNameTranslation ();
                    // The badge comes from textHelper with "&nbsp;&nbsp;" and false as its extra
                    // arguments, and is stored only for matched statuses.
                    String statusIcon = textHelper.getStatusHtmlBadge (element, "&nbsp;&nbsp;", false);

                    if (passContainsCondition (element.getId (), elementName, element.getDescription (), search)) {

                        objectMap.put (element.getName ().trim (), element.getId ());
                        addedObjects++;
                        icons.put(element.getId(), statusIcon);
                    } else {

                        for (Locale locale : installedLocales) {
                            if (passContainsCondition (element.getId (), element.getNameTranslation (locale.toString ()), element.getDescTranslation (locale.toString ()), search)) {

                                objectMap.put (element.getNameTranslation ().trim (), element.getId ());
                                addedObjects++;
                                icons.put(element.getId(), statusIcon);
                                break;
                            }
                        }
                    }
                } else
                    break;
            }
        }

        Map<String, String> statusCategoryMap = new HashMap<> ();
        for (StatusCategory statusCategory : statusCategoryManager.getStatusCategories ()) {

            // The key is trimmed and the value is the category's untranslated name.
            statusCategoryMap.put (statusCategory.getTranslatedName ().trim (), statusCategory.getName ());
        }

        Map<String, Object> response = new HashMap<> ();
        response.put ("icons", icons);
        response.put ("statusCategory", statusCategoryMap);
        response.put ("results", objectMap);
        if (log.isDebugEnabled ()) {
            log.debug ("direct - END statuses");
        }
        return Response.ok (response).build ();
    }

    // Searches a fixed list of 17 system field ids. This happens only when the Jira version is
    // 8.16 or later and the license is a Data Center license. Otherwise, and for an empty search,
    // the "results" map is empty.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/systemFields/all")
    public Response getSystemFields (
            @DefaultValue ("") @QueryParam ("search") String search,
            @DefaultValue ("") @QueryParam ( "maxResults" ) String maxResults,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        if (log.isDebugEnabled ()) {
            log.debug ("direct - START systemFields");
        }

        Map<String, Object> objectMap;

        Map<String, Object> response = new HashMap<>();
        if (toolsHelper.jiraVersionIsGreaterThanOrEqualTo(8, 16) && toolsHelper.isDataCenterLicense()) {

            // The order of this list decides which fields are kept when maxResults cuts the search
            // short.
            ImmutableList<String> AVAILABLE_SYSTEM_FIELD_IDS = ImmutableList.of(
                    "description",
                    "summary",
                    "issuetype",
                    "priority",
                    "resolution",
                    "versions",
                    "fixVersions",
                    "components",
                    "labels",
                    "environment",
                    "issuelinks"
                    , "attachment",
                    "assignee",
                    "reporter",
                    "duedate",
                    "timetracking",
                    "security"
            );

            objectMap = new HashMap<>();


            if (!search.equals("")) {

                int addedObjects = 0;
                int maxLimit = getGlobalSearchLimit(maxResults);

                for (String elementId : AVAILABLE_SYSTEM_FIELD_IDS) {
                    if (maxLimit <= 0 || addedObjects < maxLimit) {


                        // Each id is looked up through the field manager, and the field's trimmed
                        // name is matched together with the id. No description is used.
                        Field element = this.fieldManager.getField(elementId);

                        String fieldName = element.getName().trim();
                        String fieldId = elementId;
                        if (passContainsCondition(fieldId, fieldName, "", search)) {
                            // Matches go straight into the map that transformResponse wraps, so
                            // the output shape is {"results": {name: id}}.
                            response.put(fieldName.trim(), fieldId);
                            addedObjects++;
                        }
                    } else
                        break;
                }
            }
        }

        if (log.isDebugEnabled ()) {
            log.debug ("direct - END systemFields");
        }
        return Response.ok (transformResponse (response)).build ();
    }

    // Reports which transitions of the issue's workflow apply from the issue's current status, for
    // the user named in the JSON body. For each one it appends the helper's details and the result
    // of its block conditions to an HTML "summary". An unknown issue or a null userName returns an
    // empty map. Any exception, including a body without "userName", returns status "error" with
    // the message, still with HTTP 200.
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/conditions/{issueId}")
    public Response conditions (
            String jsonString,
            @PathParam ("issueId") Long issueId,
            @Context HttpServletRequest request) {
        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }
        Map<String, Object> response = new HashMap<> ();
        try {
            JSONObject jsonObject = new JSONObject (jsonString);
            String userName = jsonObject.getString ("userName");

            Issue issue = issueManager.getIssueObject (issueId);
            if (issue != null && userName != null) {
                response.put("issueKey", issue.getKey());

                JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(issue);
                // The user is looked up by name first. An empty userName then switches to the
                // logged-in user, and a user that cannot be found ends the call with status
                // "user".
                ApplicationUser applicationUser = toolsHelper.getUserByName(userName);
                if (userName.equals ("")) {
                    applicationUser = ComponentAccessor.getJiraAuthenticationContext ().getLoggedInUser ();
                }
                if (applicationUser == null) {
                    response.put("status", "user");
                    return Response.ok(response).build();
                }

                String summary = "";
                // Transition permission is computed once for this user and passed into each
                // transition summary.
                boolean userHasTransitionPermission = workflowFunctionHelper.userHasTransitionPermission(issue, applicationUser);
                for (ActionDescriptor actionDescriptor : jiraWorkflow.getAllActions()) {

                    //skip initial action
                    if (!jiraWorkflow.isInitialAction(actionDescriptor)) {

                        boolean addedAsSource = false;
                        // A transition is added once for each of its steps whose linked status
                        // equals the issue's current status, and it is then marked as seen from a
                        // source step.
                        for (StepDescriptor stepDescriptor : jiraWorkflow.getStepsForTransition(actionDescriptor)) {

                            Status status = jiraWorkflow.getLinkedStatus(stepDescriptor);

                            //check source step
                            if (status.equals(issue.getStatus())) {

                                addedAsSource = true;

                                boolean blockPassed = workflowFunctionHelper.getBlockConditionsPass(jiraWorkflow, issue, actionDescriptor.getId(), applicationUser);
                                summary = summary + workflowFunctionHelper.buildTransitionDetailsWithPass(false, "", actionDescriptor.getName(), blockPassed, jiraWorkflow, actionDescriptor, userHasTransitionPermission);

                            }
                        }

                        // A transition with no source step at the current status is checked
                        // through its destination step.
                        if (!addedAsSource) {
                            int destinationStep = workflowFunctionHelper.getDestinationStepId(actionDescriptor);

                            StepDescriptor stepDescriptor = workflowFunctionHelper.getStepDescriptor(jiraWorkflow, destinationStep);

                            // When the destination step carries a "jira.status.id" meta attribute,
                            // the transition is included only if that status equals the issue's
                            // status while the status linked to the same step differs from it.
                            // When the step or the attribute is missing, the transition is
                            // included unconditionally.
                            if (stepDescriptor != null && stepDescriptor.getMetaAttributes() != null && stepDescriptor.getMetaAttributes().get("jira.status.id") != null) {
                                //check current status with transition destination status

                                Status destinationStatus = workflowFunctionHelper.getStatus(stepDescriptor.getMetaAttributes().get("jira.status.id") + "");

                                Status sourceStatus = jiraWorkflow.getLinkedStatus(stepDescriptor);

                                if (destinationStatus.equals(issue.getStatus()) && !sourceStatus.equals(issue.getStatus())) {
                                    boolean blockPassed = workflowFunctionHelper.getBlockConditionsPass(jiraWorkflow, issue, actionDescriptor.getId(), applicationUser);
                                    summary = summary + workflowFunctionHelper.buildTransitionDetailsWithPass(false, "", actionDescriptor.getName(), blockPassed, jiraWorkflow, actionDescriptor, userHasTransitionPermission);

                                }
                            } else {
                                boolean blockPassed = workflowFunctionHelper.getBlockConditionsPass(jiraWorkflow, issue, actionDescriptor.getId(), applicationUser);
                                summary = summary + workflowFunctionHelper.buildTransitionDetailsWithPass(false, "", actionDescriptor.getName(), blockPassed, jiraWorkflow, actionDescriptor, userHasTransitionPermission);

                            }
                        }
                    }
                }

                response.put("status", "done");


                // The badge shows the current status, with its CSS class taken from the status
                // category's color.
                response.put ("statusHtml", getStatusBadge (issue.getStatus ()));

                // Reports the caller's key separately from the evaluated user, who may be someone
                // else named in the body.
                response.put ("currentUserKey", ComponentAccessor.getJiraAuthenticationContext ().getLoggedInUser ().getKey ());
                response.put ("userName", applicationUser.getName ());
                // The display name is HTML-escaped before it goes into the response.
                response.put ("userDisplayName", org.apache.commons.lang.StringEscapeUtils.escapeHtml (applicationUser.getDisplayName ()));
                response.put ("userKey", applicationUser.getKey ());
                response.put ("transitionPermission", workflowFunctionHelper.getUserTransitionPermissionData (issue, applicationUser));


                response.put("summary", summary);
            }

        } catch (Exception e) {
            log.debug ("fieldRequired error: " + e);

            response.put ("status", "error");
            response.put ("message", e.getMessage ());
            return Response.ok (response).build ();
        }
        return Response.ok (response).build ();
    }

    // Builds an HTML lozenge for a status. The lower-cased category color name selects the color
    // class; for example, "green" gives "jira-issue-status-lozenge-green". The status name is
    // HTML-escaped inside the span.
    private String getStatusBadge (Status status) {
        String classStyle = "jira-issue-status-lozenge-" + status.getStatusCategory ().getColorName ().toLowerCase () + " jira-issue-status-lozenge aui-lozenge jira-issue-status-lozenge-indeterminate jira-issue-status-lozenge-max-width-medium";
        return "<span class=\"" + classStyle + "\">" + org.apache.commons.lang.StringEscapeUtils.escapeHtml (status.getName ()) + "</span>";
    }

    // Collects the names of the configuration objects that apply to the issue's project and issue
    // type, and builds admin page URLs for each from jira.baseurl: issue type scheme, issue type,
    // workflow scheme and workflow, issue type screen scheme, screen scheme with its screens,
    // field configuration scheme and field configuration, priority, permission, issue security and
    // notification schemes. An unknown issue id returns an empty map.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/issueLink/{issueId}")
    public Response getIssueLinks (
            @PathParam ("issueId") Long issueId,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        Map<String, Object> response = new HashMap<> ();

        Issue issue = issueManager.getIssueObject (issueId);
        if (issue != null) {
            String baseUrl = ComponentAccessor.getApplicationProperties ().getString ("jira.baseurl");


            //ISSUE TYPE SCHEME
            response.put ("issueKey", issue.getKey ());
            response.put ("pluginRemoved", toolsHelper.getPluginRemovedText ());

            IssueTypeSchemeManager issueTypeSchemeManager = ComponentAccessor.getIssueTypeSchemeManager ();
            FieldConfigScheme fieldConfigScheme = issueTypeSchemeManager.getConfigScheme (issue.getProjectObject ());

            response.put ("issueTypeSchemeName", fieldConfigScheme.getName ());
            // The scheme link carries the field id, the scheme id and the project id as query
            // parameters.
            response.put ("issueTypeSchemeLink", baseUrl + "/secure/admin/ConfigureOptionSchemes!default.jspa?fieldId=issuetype&schemeId=" + fieldConfigScheme.getId () + "&projectId=" + issue.getProjectId ());

            //ISSUE TYPE
            IssueType issueType = issue.getIssueType ();
            response.put ("issueTypeName", issueType.getName ());
            response.put ("issueTypeImageLink", baseUrl + issueType.getIconUrl ());
            response.put ("issueTypeLink", baseUrl + "/secure/admin/EditIssueType!default.jspa?id=" + issue.getIssueTypeId ());

            //WORKFLOW
            WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager ();
            WorkflowSchemeManager workflowSchemeManager = ComponentAccessor.getWorkflowSchemeManager ();

            AssignableWorkflowScheme assignableWorkflowScheme = workflowSchemeManager.getWorkflowSchemeObj (issue.getProjectObject ());

            response.put ("workflowSchemeName", assignableWorkflowScheme.getName ());
            response.put ("workflowSchemeLink", baseUrl + "/secure/admin/EditWorkflowScheme.jspa?schemeId=" + assignableWorkflowScheme.getId ());

            JiraWorkflow jiraWorkflow = workflowManager.getWorkflow (issue);
            String wfName = jiraWorkflow.getName ();
            response.put ("workflowName", wfName);

            Date updatedDate = jiraWorkflow.getUpdatedDate ();
            // A missing workflow update date or author is reported as an empty string.
            response.put ("workflowUpdatedDateIso8601", updatedDate != null ?  textHelper.getTimePerformedIso8601Html (updatedDate) : "");
            response.put ("workflowUpdatedDateComplete", updatedDate != null ? textHelper.getTimePerformedCompleteHtml (updatedDate) : "");
            ApplicationUser updateAuthor = jiraWorkflow.getUpdateAuthor ();
            response.put ("workflowUpdateAuthor", updateAuthor != null ? org.apache.commons.lang.StringEscapeUtils.escapeHtml (updateAuthor.getDisplayName ()) + " (" + updateAuthor.getUsername () + ")" : "");

            // The edit link includes an XSRF token from toolsHelper and the URL-encoded workflow
            // name, so names with spaces produce a valid query string.
            response.put ("workflowLink", baseUrl + "/secure/admin/workflows/EditWorkflowDispatcher.jspa?atl_token=" + toolsHelper.getXrfsToken (true) + "&wfName=" + toolsHelper.encodeURIComponent (wfName) + "&project=" + issue.getProjectId ());

            //ISSUE TYPE SCREEN SCHEME
            IssueTypeScreenSchemeManager issueTypeScreenSchemeManager = ComponentAccessor.getComponent (IssueTypeScreenSchemeManager.class);
            IssueTypeScreenScheme issueTypeScreenScheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme (issue.getProjectObject ());

            response.put ("issueTypeScreenSchemeLink", baseUrl + "/secure/admin/ConfigureIssueTypeScreenScheme.jspa?id=" + issueTypeScreenScheme.getId ());
            response.put ("issueTypeScreenSchemeName", issueTypeScreenScheme.getName ());

            //FIELD SCREEN SCHEME
            FieldScreenScheme fieldScreenScheme = issueTypeScreenSchemeManager.getFieldScreenScheme(issue);
            response.put ("screenSchemeLink", baseUrl + "/secure/admin/ConfigureFieldScreenScheme.jspa?id=" + fieldScreenScheme.getId ());
            response.put ("screenSchemeName", fieldScreenScheme.getName ());

            if (fieldScreenScheme != null) {
                ArrayList screensList = new ArrayList ();
                for (FieldScreenSchemeItem fieldScreenSchemeItem : fieldScreenScheme.getFieldScreenSchemeItems ()) {
                    Map screens = new HashMap ();

                    IssueOperation issueOperation = fieldScreenSchemeItem.getIssueOperation ();

                    // A scheme item with no issue operation is the default entry for operations
                    // that have no screen of their own.
                    boolean isDefaultIssueOperation = issueOperation == null;

                    String operationName = "";
                    if (isDefaultIssueOperation) {
                        operationName = "Default";
                    }
                    else {

                        Long operationId = fieldScreenSchemeItem.getIssueOperation ().getId ();

                        operationName = "Create Issue";
                        // Operation id 1 is labeled "Edit Issue" and id 2 "View issue", and any
                        // other id keeps the label "Create Issue".
                        if (operationId == 1L) {
                            operationName = "Edit Issue";
                        } else if (operationId == 2L) {
                            operationName = "View issue";
                        }
                    }

                    screens.put ("operationName", operationName);

                    screens.put ("screenId",  fieldScreenSchemeItem.getFieldScreenId () );
                    screens.put ("screenUrl", baseUrl + "/secure/admin/ConfigureFieldScreen.jspa?id=" + fieldScreenSchemeItem.getFieldScreenId () );
                    // Each entry records the screen id, the URL of its configuration page and the
                    // screen name.
                    screens.put ("screenName", fieldScreenSchemeItem.getFieldScreen () .getName () );

                    screensList.add(screens);
                }

                response.put ("screenSchemeScreens", screensList);
            }

            //FIELD CONFIGURATION
            FieldLayoutManager fieldLayoutManager = ComponentAccessor.getComponent (FieldLayoutManager.class);
            FieldConfigurationScheme fieldConfigurationScheme = fieldLayoutManager.getFieldConfigurationScheme (issue.getProjectObject ());
            // A project with no field configuration scheme links to the system default field
            // configuration page.
            if (fieldConfigurationScheme == null) {

                response.put("fieldConfigurationSchemeLink", baseUrl + "/secure/admin/ViewIssueFields.jspa");
                response.put("fieldConfigurationSchemeName", "System Default Field Configuration");
            }
            else {
                response.put ("fieldConfigurationSchemeLink", baseUrl + "/secure/admin/ConfigureFieldLayoutScheme.jspa?id=" + fieldConfigurationScheme.getId ());
                response.put ("fieldConfigurationSchemeName", fieldConfigurationScheme.getName ());
            }

            FieldLayout fieldLayout =  fieldLayoutManager.getFieldLayout (issue);

            // A missing layout, or one whose id is 10000, links to the default field configuration
            // page instead of a specific layout.
            if (fieldLayout == null || fieldLayout.getId () == 10000) {
                response.put("fieldConfigurationLink", baseUrl + "/secure/admin/ViewIssueFields.jspa");
                response.put("fieldConfigurationName", "Default Field Configuration");
            }
            else {
                response.put ("fieldConfigurationLink", baseUrl + "/secure/admin/ConfigureFieldLayout!default.jspa?id=" + fieldLayout.getId ());
                response.put ("fieldConfigurationName", fieldLayout.getName ());
            }



            //PRIORITY
            PrioritySchemeManager prioritySchemeManager = ComponentAccessor.getComponent (PrioritySchemeManager.class);
            fieldConfigScheme = prioritySchemeManager.getScheme (issue.getProjectObject ());
            response.put ("prioritySchemeLink", baseUrl + "/secure/admin/EditPriorityScheme!default.jspa?schemeId=" + fieldConfigScheme.getId ());
            response.put ("prioritySchemeName", fieldConfigScheme.getName ());

            //PERMISSION
            PermissionSchemeManager permissionSchemeManager = ComponentAccessor.getComponent (PermissionSchemeManager.class);

            Scheme scheme = permissionSchemeManager.getSchemeFor (issue.getProjectObject ());

            response.put ("permissionSchemeLink", baseUrl + "/secure/admin/EditPermissions!default.jspa?schemeId=" + scheme.getId ());
            response.put ("permissionSchemeName", scheme.getName ());

            //SECURITY
            IssueSecuritySchemeManager issueSecuritySchemeManager = ComponentAccessor.getComponent (IssueSecuritySchemeManager.class);

            scheme = issueSecuritySchemeManager.getSchemeFor (issue.getProjectObject ());

            // Defaults are set first so the four security keys are always present. They are
            // replaced only when the project has a security scheme and, for the level, only when
            // the issue has a security level.
            response.put ("issueSecuritySchemeLink", "");
            response.put ("issueSecuritySchemeName", "None");
            response.put ("issueSecurityLink", "");
            response.put ("issueSecurityName", "");

            if (scheme != null) {
                response.put ("issueSecuritySchemeLink", baseUrl + "/secure/admin/EditIssueSecurities!default.jspa?schemeId=" + scheme.getId ());
                response.put ("issueSecuritySchemeName", scheme.getName ());

                if (issue.getSecurityLevelId () != null) {
                    IssueSecurityLevelManager issueSecurityLevelManager = ComponentAccessor.getComponent (IssueSecurityLevelManager.class);
                    IssueSecurityLevel issueSecurityLevel = issueSecurityLevelManager.getSecurityLevel (issue.getSecurityLevelId ());

                    if (issueSecurityLevel != null) {
                        // The level link points to the scheme page with an anchor of "#add_"
                        // followed by the level name.
                        response.put("issueSecurityLink", baseUrl + "/secure/admin/EditIssueSecurities!default.jspa?schemeId=" + scheme.getId () + "#add_" + issueSecurityLevel.getName ());
                        response.put("issueSecurityName", issueSecurityLevel.getName ());
                    }
                }
            }


            //NOTIFICATION
            NotificationSchemeManager notificationSchemeManager = ComponentAccessor.getComponent (NotificationSchemeManager.class);
            scheme = notificationSchemeManager.getSchemeFor (issue.getProjectObject ());

            // A project without a notification scheme reports an empty link and the name "None".
            if (scheme != null) {
                response.put ("notificationSchemeLink", baseUrl + "/secure/admin/EditNotifications!default.jspa?schemeId=" + scheme.getId ());
                response.put ("notificationSchemeName", scheme.getName ());

            }
            else {
                response.put ("notificationSchemeLink", "");
                response.put ("notificationSchemeName", "None");
            }

        }
        return Response.ok (response).build ();

    }

    // Lists fields that have a value on the issue but are hidden from it: not on the view screen,
    // hidden in the field configuration, or custom fields whose context does not cover the issue's
    // project and issue type. Each field's view HTML is rendered and then cleaned. Empty Service
    // Management fields and the empty development panel are skipped, and $i18n.getText
    // placeholders are resolved. The response also names the screen scheme, the view screen and
    // the field configuration involved.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/hiddenFields/{issueId}")
    public Response getHiddenFields (
            @PathParam ("issueId") Long issueId,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        Map<String, Object> response = new HashMap<> ();

        ArrayList<Map<String, Object>> fields = new ArrayList<>();

        Issue issue = issueManager.getIssueObject (issueId);
        if (issue != null) {


            response.put ("issueKey", issue.getKey ());
            response.put ("pluginRemoved", toolsHelper.getPluginRemovedText ());
            FieldScreenScheme fieldScreenScheme = issueTypeScreenSchemeManager.getFieldScreenScheme(issue);
            FieldLayoutManager fieldLayoutManager = ComponentAccessor.getFieldLayoutManager();

            // getFieldScreen picks the View operation's screen and falls back to the Default one.
            // The ids on its tabs become the list of visible fields.
            FieldScreen fieldScreen = getFieldScreen (fieldScreenScheme); /* View Screen */
            List<String> fieldsOnViewScreen = getScreenFields (fieldScreen);


            FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout (issue);



            //get hidden field configuration
            List<String>  hiddenInFieldConfiguration  = getHiddenFieldsOnFieldConfiguration (fieldLayout, issue.getProjectObject (), issue.getIssueTypeId ());


            /* Check hidden fields configuration not in context */
            List<String> fieldNotInProjectContextList = new ArrayList<> ();
            // Hidden custom fields are checked against the issue's project and issue type. Those
            // out of scope move into a separate list, so each such field is reported as out of
            // context rather than as hidden.
            for (String fieldId : hiddenInFieldConfiguration) {
                if (fieldService.isCustomField (fieldId)) {
                    // The cast depends on fieldService.getFieldById returning a CustomField
                    // whenever isCustomField accepts the id.
                    CustomField customField = (CustomField) fieldService.getFieldById (fieldId);
                    if (!customField.isInScopeForSearch (issue.getProjectObject (), Arrays.asList (issue.getIssueTypeId ()))) {


                        fieldNotInProjectContextList.add (fieldId);
                    }
                }
            }
            if (!fieldNotInProjectContextList.isEmpty ()) {
                // The hidden list is a new ArrayList built by getHiddenFieldsOnFieldConfiguration,
                // so removing ids from it does not change the field layout.
                hiddenInFieldConfiguration.removeAll (fieldNotInProjectContextList);
            }
            /* Check hidden fields configuration not in context */

            if (log.isDebugEnabled ()) {
                log.debug ("fieldsOnViewScreen: " + fieldsOnViewScreen);
                log.debug ("hiddenInFieldConfiguration: " + hiddenInFieldConfiguration);
                log.debug ("fieldNotInProjectContextList: " + fieldNotInProjectContextList);
            }

            //get all fields (orderable aka fields with screens)
            List<OrderableField> allFields = new ArrayList<> (fieldManager.getOrderableFields ());



            for (OrderableField field : allFields) {
                if (log.isDebugEnabled ()) {
                    log.debug ("field: " + field.getId ());
                    log.debug ("field hasValue: " + field.hasValue (issue));
                }
                // Only fields that hold a value on this issue are considered. Empty fields are
                // never reported, whatever their visibility.
                if (field.hasValue (issue)) {

                    boolean fieldNotOnViewScreen = !fieldsOnViewScreen.contains (field.getId ());
                    boolean fieldHiddenOnFieldConfiguration = hiddenInFieldConfiguration.contains (field.getId ());
                    boolean fieldNotInProjectContext = fieldNotInProjectContextList.contains (field.getId ());

                    if (log.isDebugEnabled ()) {
                        log.debug ("fieldNotOnViewScreen: " + fieldNotOnViewScreen);
                        log.debug ("fieldNotInProjectContext: " + fieldNotInProjectContext);
                        log.debug ("fieldHiddenOnFieldConfiguration: " + fieldHiddenOnFieldConfiguration);
                    }



                    //check field is not on view field screen or hidden on field configuration
                    if (fieldNotOnViewScreen || fieldHiddenOnFieldConfiguration || fieldNotInProjectContext) {

                        String htmlString = "";
                        //get field value html
                        try {
                            // Rendering errors are caught below and leave htmlString empty, so a
                            // field that cannot render is skipped instead of failing the request.
                            FieldLayoutItem fieldLayoutItem = fieldLayout.getFieldLayoutItem (field);
                            htmlString = field.getViewHtml (fieldLayoutItem, null, issue);

                            if (log.isDebugEnabled ()) {
                                log.debug (field.getId () + " ---- " + field.getNameKey () + " ---- " + field.getClass () + " --- " + htmlString);
                            }

                        } catch (Exception ignored) {
                            if (log.isDebugEnabled ()) {
                                log.debug (field.getId () + " EXCEPTION ");
                            }
                        }

                       if (!htmlString.equals ("")) {
                            boolean skipField = false;
                            if (log.isDebugEnabled ()) {
                                log.debug ("Field " + field.getId () + " : " + htmlString);
                            }

                            // Tabs and line breaks are removed and runs of spaces are collapsed,
                            // so the exact-text checks below compare normalized markup. For
                            // example, "<div  class='x'>\n" becomes "<div class='x'>".
                            htmlString = htmlString
                                    .replaceAll ("\t", "")
                                    .replaceAll ("\n", "")
                                    .replaceAll ("\r", "")
                                    .replaceAll (" +", " ")
                                    .trim ();


                            // The skip rules are tried in order. Request-type fields are always
                            // skipped. The empty development status wrapper is skipped by exact
                            // text. SLA fields are skipped when isEmptySlaField reports this
                            // issue's agent marker. Participant and organization fields are
                            // skipped when their content element is missing.
                            if (fieldService.isCustomerRequestTypeField (field)) {
                                skipField = true;
                            }
                            else if (htmlString.equals ("<div class='dev-status-column-view-wrapper'></div>")) {
                                skipField = true;
                            }
                            else if (fieldService.isSlaField (field) && isEmptySlaField (htmlString, issue)) {
                                skipField = true;
                            }
                            else if ((fieldService.isParticipantsField (field) || fieldService.isOrganizationsField (field)) && isEmptyParticipantsOrOrganizationsField (htmlString)) {
                                skipField = true;
                            }
                            else if (field.getId ().equals ("issuetype")) {
                                // A non-breaking space is added after each self-closing tag, so
                                // "<img src=x/>Bug" becomes "<img src=x/>&nbsp;Bug".
                                htmlString = htmlString.replaceAll ("/>", "/>&nbsp;");
                            }

                            if (!skipField) {
                                //create field map and add fields
                                Map<String, Object> fieldMap = new HashMap<>();
                                fieldMap.put("name", field.getName());
                                fieldMap.put("id", field.getId());
                                fieldMap.put("notOnViewScreen", fieldNotOnViewScreen);
                                fieldMap.put("hiddenOnFieldConfiguration", fieldHiddenOnFieldConfiguration);
                                fieldMap.put("notInProjectContext", fieldNotInProjectContext);

                                String i18nPrefix = "$i18n.getText(";

                                I18nHelper i18n = toolsHelper.getI18nHelper();
                                String htmlOut = "";

                                // resolve unrendered $i18n.getText('key') placeholders in the field html
                                if (htmlString.contains(i18nPrefix)) {

                                    // The HTML is split on the placeholder prefix. Each piece
                                    // after the first starts with a quote, the key and then "')"
                                    // or "\")". substring(1, …) drops the opening quote, the key
                                    // is translated, and the text after the closing pair is
                                    // appended. For example, "A $i18n.getText('x.y') B" becomes "A
                                    // " + text of x.y + " B".
                                    String[] words = htmlString.split("\\$i18n.getText\\(");
                                    for (int i = 0; i < words.length; i++) {
                                        String modifiedHtml = words[i];
                                        if (words[i].contains("')")) {
                                            modifiedHtml = i18n.getText(words[i].substring(1, words[i].indexOf("')"))) + words[i].substring(words[i].indexOf("')") + 2);
                                        }
                                        else if (words[i].contains("\")")) {
                                            modifiedHtml = i18n.getText(words[i].substring(1, words[i].indexOf("\")"))) + words[i].substring(words[i].indexOf("\")") + 2);
                                        }
                                        htmlOut = htmlOut + modifiedHtml;
                                    }
                                }
                                // htmlOut stays empty when no placeholder was found, and the
                                // normalized HTML is used instead.
                                fieldMap.put("html", htmlOut.equals("") ? htmlString : htmlOut);
                                fields.add(fieldMap);
                            }
                        }
                    }
                }
            }

            // The field configuration links below follow the same rules as in getIssueLinks.
            String baseUrl = ComponentAccessor.getApplicationProperties ().getString ("jira.baseurl");

            //FIELD CONFIGURATION
            FieldConfigurationScheme fieldConfigurationScheme = fieldLayoutManager.getFieldConfigurationScheme (issue.getProjectObject ());
            if (fieldConfigurationScheme == null) {

                response.put ("fieldConfigurationSchemeLink", baseUrl + "/secure/admin/ViewIssueFields.jspa");
                response.put ("fieldConfigurationSchemeName", "System Default Field Configuration");
            }
            else {
                response.put ("fieldConfigurationSchemeLink", baseUrl + "/secure/admin/ConfigureFieldLayoutScheme.jspa?id=" + fieldConfigurationScheme.getId ());
                response.put ("fieldConfigurationSchemeName", fieldConfigurationScheme.getName ());
            }

            if (fieldLayout == null || fieldLayout.getId () == 10000) {
                response.put("fieldConfigurationLink", baseUrl + "/secure/admin/ViewIssueFields.jspa");
                response.put("fieldConfigurationName", "Default Field Configuration");
            }
            else {
                response.put ("fieldConfigurationLink", baseUrl + "/secure/admin/ConfigureFieldLayout!default.jspa?id=" + fieldLayout.getId ());
                response.put ("fieldConfigurationName", fieldLayout.getName ());
            }

            // These entries read the scheme, the view screen and the layout found at the start of
            // the request.
            response.put ("screenSchemeId", fieldScreenScheme.getId ());
            response.put ("screenSchemeName", fieldScreenScheme.getName ());
            response.put ("viewScreenId", fieldScreen.getId ());
            response.put ("viewScreenName", fieldScreen.getName ());
            response.put ("fieldLayoutId", fieldLayout.getId ());
            response.put ("fieldLayoutName", fieldLayout.getName ());
        }





        response.put ("fields", fields);
        return Response.ok (response).build ();

    }

    // Removes every space and then looks for the markup of the organizations element or the
    // request-participants element. If either is present, the field has content and the method
    // returns false. Otherwise it returns true. Because spaces are removed,
    // "<sd-customer-organizations data-organisations" is matched in its joined form.
    public boolean isEmptyParticipantsOrOrganizationsField(String fieldHtml) {


        fieldHtml = fieldHtml.replaceAll (" ", "");

        if (
                fieldHtml.contains ("<sd-customer-organizationsdata-organisations") ||
                        fieldHtml.contains ("<request-participants")
        ) {
            return false;
        }
        return true;
    }

    // Returns true when the escaped JSON in the field HTML contains the isAgent flag, either true
    // or false, directly followed by this issue's key. Any other HTML returns false.
    private boolean isEmptySlaField (String fieldHtml, Issue issue) {

        if (fieldHtml.contains ("isAgent&quot;:true,&quot;issueKey&quot;:&quot;" + issue.getKey ())) {
            return true;
        }

        if (fieldHtml.contains ("isAgent&quot;:false,&quot;issueKey&quot;:&quot;" + issue.getKey ())) {
            return true;
        }

        return false;
    }

    // Asks the layout which fields are hidden for the given project and a one-item list holding
    // the issue type, and returns their ids in a new list that callers may change.
    private List<String> getHiddenFieldsOnFieldConfiguration (FieldLayout fieldLayout, Project projectObject, String issueTypeId) {
        List<String> hiddenField = new ArrayList<>();
        List<String> issueTypeIds = new ArrayList<>();
        issueTypeIds.add (issueTypeId);
        List<Field> hiddenInFieldConfiguration = fieldLayout.getHiddenFields (projectObject, issueTypeIds);

        for (Field field : hiddenInFieldConfiguration) {
            hiddenField.add(field.getId());

        }

        return hiddenField;

    }

    // Returns the ids behind the issue's values as text: project, issue type, status, resolution,
    // priority, security level and parent, plus versions, components, labels and supported custom
    // fields. Multiple values are joined with "@@", so fix versions 10 and 12 give "10@@12".
    // Missing single values become "". The response also carries the epic link and, when the
    // service desk plugin is enabled, SLA fields and the request type.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/issueId/{issueId}")
    public Response getIssueElementId (
            @PathParam ("issueId") Long issueId,
            @Context HttpServletRequest request) {

        // A user who is not an administrator is admitted only when the share setting equals "true"
        // in any case. Administrators always pass.
        if (!configuration.getShareIssueIdHelperWithUsers ().equalsIgnoreCase ("true") && !toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        Map<String, Object> response = new HashMap<> ();

        Issue issue = issueManager.getIssueObject (issueId);
        // A user who is not an administrator also needs Browse Projects permission on this issue.
        // An unknown issue id skips this check and returns an empty map.
        if (issue != null && !toolsHelper.isJiraAdministrator () && !ComponentAccessor.getPermissionManager ().hasPermission (ProjectPermissions.BROWSE_PROJECTS, issue, ComponentAccessor.getJiraAuthenticationContext ().getLoggedInUser ()))
            return toolsHelper.permissionViolation ();
        if (issue != null) {
            response.put ("issueId", issue.getId ().toString ());
            response.put ("pluginRemoved", toolsHelper.getPluginRemovedText ());
            response.put ("projectId", issue.getProjectId () != null ? issue.getProjectId ().toString () : "");
            response.put ("issueTypeId", issue.getIssueType () != null ? issue.getIssueType ().getId () : "");
            response.put ("statusId", issue.getStatusId ());
            response.put ("resolutionId", issue.getResolutionId () != null ? issue.getResolutionId () : "");
            response.put ("priorityId", issue.getPriority () != null ? issue.getPriority ().getId () : "");
            response.put ("securityId", issue.getSecurityLevelId () != null ? issue.getSecurityLevelId ().toString () : "");
            if (issue.isSubTask()) {
                // Only subtasks report a parent issue id.
                response.put ("parentIssueId", issue.getParentId ().toString ());

            }


            // The separator is added only when the builder already holds an id, so there is no
            // leading or trailing "@@". The same pattern is used for every list below.
            StringBuilder fixVersion = new StringBuilder();
            for (Version version : issue.getFixVersions()) {
                if (!fixVersion.toString().equals("")) {
                    fixVersion.append("@@");
                }
                fixVersion.append(version.getId().toString());
            }
            response.put("fixVersionId", fixVersion.toString());

            StringBuilder affectsVersion = new StringBuilder();
            for (Version version : issue.getAffectedVersions()) {
                if (!affectsVersion.toString().equals("")) {
                    affectsVersion.append("@@");
                }
                affectsVersion.append(version.getId().toString());
            }
            response.put("affectsVersionId", affectsVersion.toString());


            StringBuilder components = new StringBuilder();
            for (ProjectComponent component : issue.getComponents()) {
                if (!components.toString().equals("")) {
                    components.append("@@");
                }
                components.append(component.getId().toString());
            }
            response.put("componentsId", components.toString());

            StringBuilder labels = new StringBuilder();
            for (Label label : issue.getLabels()) {
                if (!labels.toString().equals("")) {
                    labels.append("@@");
                }
                labels.append(label.getId().toString());
            }
            response.put("labelsId", labels.toString());

            Map<String, Object> customFieldsMap = new HashMap<>();
            CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
            // Only custom fields that apply to this issue are visited, and a field whose value is
            // null or an empty string is skipped before its type is examined.
            for (CustomField customField : customFieldManager.getCustomFieldObjects(issue)) {
                StringBuilder customFieldIds = new StringBuilder ();

                CustomFieldType customFieldType = customField.getCustomFieldType();

                if (issue.getCustomFieldValue (customField) == null || issue.getCustomFieldValue (customField).equals ("")) {
                    continue;
                }

                boolean addToResponse = false;

                // The first type test that matches decides how the value is read. A custom field
                // of a type not listed here is left out of customFields.
                if (customFieldType instanceof CascadingSelectCFType) {
                    HashMap<Object, LazyLoadedOption> cfValue = (HashMap)(issue.getCustomFieldValue(customField));
                    // A cascading value is a map holding the parent option under the null key and
                    // the child under "1". A parent 100 with child 101 gives "100@@101", and a
                    // value without a child gives just "100".
                    customFieldIds.append(cfValue.get(null).getOptionId().toString());
                    if (cfValue.get("1") != null && !cfValue.get("1").equals ("")) {
                        customFieldIds.append("@@");
                        customFieldIds.append(cfValue.get("1").getOptionId().toString());
                    }
                    addToResponse = true;
                }
                else if (customFieldType instanceof MultiSelectCFType) {
                    ArrayList<LazyLoadedOption> cfValue = (ArrayList) (issue.getCustomFieldValue(customField));
                    for (LazyLoadedOption lazyLoadedOption : cfValue) {
                        if (!customFieldIds.toString().equals("")) {
                            customFieldIds.append("@@");
                        }
                        customFieldIds.append(lazyLoadedOption.getOptionId().toString());
                    }
                    addToResponse = true;
                }
                else if (customFieldType instanceof SelectCFType) {
                    LazyLoadedOption cfValue = (LazyLoadedOption)(issue.getCustomFieldValue(customField));
                    customFieldIds.append(cfValue.getOptionId().toString());

                    addToResponse = true;
                }
                else if (customFieldType instanceof ProjectCFType) {
                    Project cfValue = (Project) (issue.getCustomFieldValue(customField));
                    customFieldIds.append(cfValue.getId().toString());
                    addToResponse = true;
                }
                else if (customFieldType.getKey ().equalsIgnoreCase ("com.atlassian.jira.plugin.system.customfieldtypes:multiversion")) {
                    ArrayList<Version> cfValue = (ArrayList) (issue.getCustomFieldValue(customField));
                    for (Version version : cfValue) {
                        if (!customFieldIds.toString().equals("")) {
                            customFieldIds.append("@@");
                        }
                        customFieldIds.append(version.getId().toString());
                    }
                    addToResponse = true;
                }
                else if (customFieldType.getKey ().equalsIgnoreCase ("com.atlassian.jira.plugin.system.customfieldtypes:version")) {
                    Version cfValue = (Version) (issue.getCustomFieldValue(customField));
                    customFieldIds.append(cfValue.getId().toString());
                    addToResponse = true;
                }
                else if (customFieldType instanceof LabelsCFType) {
                    Set<Label> cfValue = (Set)(issue.getCustomFieldValue(customField));
                    for (Label label : cfValue) {
                        if (!customFieldIds.toString().equals("")) {
                            customFieldIds.append("@@");
                        }
                        customFieldIds.append(label.getId().toString());
                    }
                    addToResponse = true;
                }
                if (addToResponse) {
                    // Keys are full custom field ids such as "customfield_10100", unlike
                    // getCustomFields, which removes the prefix.
                    customFieldsMap.put(customField.getId(), customFieldIds.toString());
                }
            }
            response.put("customFields", customFieldsMap);


            CustomField epicLink = fieldService.getEpicLinkTypeField();

            // Both epic keys default to "", and are filled only when an epic link field exists,
            // the issue has a value in it, and that value's text finds an issue by key.
            response.put("epicLinkId", "");
            response.put("epicLinkKey", "");

            if (epicLink != null) {

                Object epicLinkValue = issue.getCustomFieldValue(epicLink);

                if (epicLinkValue != null) {
                    String epicLinkValueStr = epicLinkValue.toString();
                    Issue epicLinkIssue = issueManager.getIssueObject(epicLinkValueStr);

                    if (epicLinkIssue != null) {
                        response.put("epicLinkId", epicLinkIssue.getId().toString());
                        response.put("epicLinkKey", epicLinkIssue.getKey());
                    }


                }


            }

            // The SLA and request type entries are added only when the service desk plugin is
            // enabled. Without SLA fields, the "slaFields" key is left out.
            if (ComponentAccessor.getComponent (PluginAccessor.class).getEnabledPlugin ("com.atlassian.servicedesk") != null) {

                List<Field> slaFields = fieldService.getAllSlaFields ();
                if (!slaFields.isEmpty ()) {
                    Map<String, Object> slaFieldsMap = new HashMap<> ();

                    for (final Field field : slaFields) {
                        slaFieldsMap.put (field.getName (), field.getId ());
                    }

                    response.put ("slaFields", slaFieldsMap);
                }

                CustomField requestType = fieldService.getRequestTypeField ();

                if (requestType != null) {
                    if (log.isDebugEnabled ()) {
                        log.debug ("CustomField - Request type :: exist");
                    }
                    // The request type is reported as the text of the value, or "not found" when
                    // the field exists but is empty on this issue. Without the field, no
                    // "requestType" key is added.
                    if (issue.getCustomFieldValue (requestType) != null) {
                        response.put ("requestType", issue.getCustomFieldValue (requestType) + "");
                        if (log.isDebugEnabled ()) {
                            log.debug ("CustomField - Request type :: " + issue.getCustomFieldValue (requestType).toString ());
                        }
                    } else {
                        response.put ("requestType", "not found");
                    }
                } else {
                    if (log.isDebugEnabled ()) {
                        log.debug ("CustomField - Request type :: not exist");
                    }
                }
            }

        }

        return Response.ok (response).build ();

    }

    // Lists options under a parent. The path value is passed to getOptions in "parent" mode, which
    // hands it to OptionsManager.findByParentId.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/options/{fieldConfigId}/parent")
    public Response getOptionsParent (
            @PathParam ("fieldConfigId") Long fieldConfigId,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return getOptions (fieldConfigId, "parent");

    }

    // Lists the top-level options of the field configuration identified by the path value.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/options/{fieldConfigId}/root")
    public Response getOptionsRoot (
            @PathParam ("fieldConfigId") Long fieldConfigId,
            @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        return getOptions (fieldConfigId, "root");

    }



    // Maps trimmed option values to option ids. In "root" mode it reads the root options of the
    // given field configuration. In any other mode it reads the children of the option whose id is
    // fieldConfigId. Duplicate values keep the option seen last.
    private Response getOptions (Long fieldConfigId, String option) {

        Map<String, Object> response = new HashMap<> ();

        OptionsManager manager = ComponentAccessor.getOptionsManager ();
        FieldConfigManager fieldConfigManager = ComponentAccessor.getComponent (FieldConfigManager.class);

        FieldConfig fieldConfig = fieldConfigManager.getFieldConfig (fieldConfigId);

        // An unknown field configuration in "root" mode produces an empty "results" map and only a
        // debug log entry.
        if (option.equals ("root")) {
            if (fieldConfig != null) {
                Options options = manager.getOptions(fieldConfig);
                for (Option element : options.getRootOptions()) {
                    response.put(element.getValue().trim(), element.getOptionId());

                }
            }
            else
                if (log.isDebugEnabled ())
                    log.debug ("fieldConfig not exist: " + fieldConfig);
        }
        else {
            for (Option element : manager.findByParentId (fieldConfigId)) {
                response.put (element.getValue ().trim (), element.getOptionId ());
            }
        }



        return Response.ok (transformResponse (response)).build ();
    }

    // Lists only issue types that are subtasks, mapping each trimmed name to its id.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/issueTypes/subTask")
    public Response getIssueTypesSubTask (@Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();


        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        Map<String, Object> response = new HashMap<> ();
        IssueTypeManager manager = ComponentAccessor.getComponent (IssueTypeManager.class);
        for (IssueType element : manager.getIssueTypes()) {
            if (element.isSubTask ())
                response.put(element.getName ().trim (), element.getId ());
        }
        return Response.ok (transformResponse (response)).build ();
    }

    // Returns every orderable and navigable field by name. It also returns, per field id, where
    // the description shown in the chosen field configuration comes from. The id query parameter
    // selects an editable field configuration, an empty or missing id selects the editable
    // default, and a non-numeric id makes Long.parseLong throw.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path ("/fields/all")
    public Response getFields (@QueryParam ("id") String fieldConfiguration, @Context HttpServletRequest request) {

        if (!toolsHelper.isJiraAdministrator ())
            return toolsHelper.permissionViolation ();

        if (!toolsHelper.isLicenseIsValid ()) {
            return toolsHelper.licenseIsInvalid ();
        }

        Map<String, Object> objectMap = new HashMap<> ();
        Map<String, String> description = new HashMap<> ();
        FieldLayoutManager manager = ComponentAccessor.getFieldLayoutManager ();
        FieldLayout fieldLayout = null;
        if (fieldConfiguration == null || fieldConfiguration.equals ("")) {
            fieldLayout = manager.getEditableDefaultFieldLayout ();
        }
        else {
            fieldLayout = manager.getEditableFieldLayout (Long.parseLong (fieldConfiguration));
        }

        for (FieldLayoutItem fieldLayoutItem : (fieldLayout).getFieldLayoutItems()) {
            // A field with a non-empty description in the layout is marked "fieldLayout". A custom
            // field whose raw layout description equals the custom field's own description is then
            // marked "customField" instead.
            if (fieldLayoutItem.getFieldDescription () != null && !fieldLayoutItem.getFieldDescription ().equals ("")) {
                description.put (fieldLayoutItem.getOrderableField ().getId ().trim (), "fieldLayout");
                if (fieldService.isCustomField (fieldLayoutItem.getOrderableField ())) {
                    CustomField customField = (CustomField) fieldLayoutItem.getOrderableField ();
                    if (fieldLayoutItem.getRawFieldDescription ().equals (customField.getDescription ()))
                        description.put (fieldLayoutItem.getOrderableField ().getId ().trim (), "customField");
                }

            }
        }


        //get all fields (orderable aka fields with screens)
        FieldManager fieldManager = ComponentAccessor.getFieldManager ();
        List<Field> allFields = new ArrayList<> (fieldManager.getOrderableFields ());

        //found fields deleted from screen (navigable used hidden and deleted)
        try {
            // Navigable fields not already in the orderable list are added, so fields missing from
            // every screen are also listed. If loading them throws FieldException, only the
            // orderable fields are returned.
            for (Field field : fieldManager.getAllAvailableNavigableFields()) {

                if (!allFields.contains (field)) {
                    allFields.add(field);
                }
            }
        } catch (FieldException e) {
            if (log.isDebugEnabled ()) {
                log.debug ("Unable to load fields", e);
            }
        }


        for (Field field : allFields) {
            // Fields with the same trimmed name collapse into one entry, and the later field wins.
            objectMap.put (field.getName ().trim (), field.getId ());
        }

        Map<String, Object> response = new HashMap<> ();
        response.put ("descriptionElement", description);

        response.put ("results", objectMap);

        return Response.ok (response).build ();

    }

    //get field screen on view operation
    private FieldScreen getFieldScreen (FieldScreenScheme fieldScreenScheme) {

        // Prefers the item of the View operation and falls back to the Default item. Two separate
        // passes make View win whatever the order of the items. Returns null when neither exists.
        Collection<FieldScreenSchemeItem> fieldScreenSchemeItems = fieldScreenScheme.getFieldScreenSchemeItems();

        for (FieldScreenSchemeItem fieldScreenSchemeItem : fieldScreenSchemeItems) {
            if (fieldScreenSchemeItem.getIssueOperationName().equals("admin.issue.operations.view")) {

                return fieldScreenSchemeItem.getFieldScreen();
            }
        }
        for (FieldScreenSchemeItem fieldScreenSchemeItem : fieldScreenSchemeItems) {
            if (fieldScreenSchemeItem.getIssueOperationName().equals("admin.common.words.default")) {

                return fieldScreenSchemeItem.getFieldScreen();
            }
        }

        return null;
    }



    //get all fields ids on field screen
    private List<String> getScreenFields (FieldScreen fieldScreen) {

        // Collects the field ids on every tab of the screen, in tab order. Null layout items and
        // null or empty ids are skipped.
        List<String> fieldsOnScreen = new ArrayList<>();

        for (FieldScreenTab fieldScreenTab : fieldScreen.getTabs()) {
            List<FieldScreenLayoutItem> fieldScreenLayoutItems = fieldScreenTab.getFieldScreenLayoutItems();
            for (int j = 0, sizeFSLI = fieldScreenLayoutItems.size() ; j < sizeFSLI; j++) {
                FieldScreenLayoutItem fieldScreenLayoutItem = fieldScreenLayoutItems.get(j);
                if (fieldScreenLayoutItem != null) {
                    String fieldId = fieldScreenLayoutItem.getFieldId();
                    if (fieldId != null && !fieldId.equals("")) {
                        fieldsOnScreen.add(fieldId);
                    }
                }
            }
        }
        return fieldsOnScreen;
    }
}
