/*
 * Backs the plugin's administration page. The constructor loads every stored setting from
 * ExtenderConfiguration into fields, and the page reads them through the getters. On submission,
 * request parameters are bound through the setters, then doExecute writes every field back to the
 * same ExtenderConfiguration. Scalar settings are strings taken straight from the setter argument,
 * while group and project selections are rebuilt from all values of the matching multi-valued
 * request parameter. It also supplies read-only lookups of groups, projects, the user's filters,
 * resolutions and link types, and hands login, license, version and token checks to ToolsHelper.
 */
package com.telberia.jira.plugins.extender.config;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.telberia.jira.plugins.extender.helper.ToolsHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

//Contains admin console logic
@WebSudoRequired
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class ExtenderAdminAction extends JiraWebActionSupport {
    // Read in the constructor and written in doExecute; the action keeps no other copy of the
    // stored settings, so a setting not copied into a field is neither shown nor saved.
    private final ExtenderConfiguration configuration;  //plugin configuration
    // Stored under the empty group type; groupsListAll below is the same kind of list stored under
    // "allRestApiGroup", and getGroupsList picks between the two by that type string.
    private List<String> groupsList; //related groups, if empty - all groups
    private List<String> groupsListAll;
    // Filled once in the constructor and never written back; this list and the project list below
    // only feed the page's choice lists.
    private final List<Group> allGroupsList;  //list of all groups available in jira
    private final List<Project> allProjectsList;  //list of all projects available in jira
    private String restBehalfUseCurrentUserIfContextNotExist;  //plugin configuration
    private String linkTargetConfiguration;  //plugin configuration
    private String pacConfiguration;  //plugin configuration
    private String deleteIssueConfiguration;  //plugin configuration
    private String restBehalfOfAnotherUserConfiguration;  //plugin configuration
    private String conditionsValidatorTabConfiguration;  //plugin configuration
    private String transitionsTabConfiguration;  //plugin configuration
    private String bulkMailConfiguration;  //plugin configuration
    private String configurationHelperConfiguration;  //plugin configuration
    private String adminConfigurationObjectExpander; //plugin configuration
    private String adminConfigurationObjectExpanderSize; //plugin configuration
    private String jiraGlobalSearchLimitMaxResults; //plugin configuration
    private String configurationIssueIdHelperConfiguration;  //plugin configuration
    private String configurationIssueViewOldTransitionsConfiguration;  //plugin configuration
    private String configurationTablesSortable;  //plugin configuration
    private String switchSchemePreviewConfiguration; //plugin configuration
    private String issueTransitionsQuickLinks;
    // These eight values are loaded and saved through getNumberConfiguration and
    // setNumberConfiguration under a key string equal to the field name, and the action's own
    // getNumberConfiguration maps the same strings back to the fields.
    private String screensFields;
    private String notificationSchemesEvent;
    private String notificationSchemesNotifications;
    private String permissionSchemesPermission;
    private String permissionSchemesGrantedTo;
    private String workflowsCompareDrafts;
    private String issueSecuritySchemesSecurityLevel;
    private String issueSecuritySchemesGrantedTo;
    private String projectAdministratorsCanViewWorkflowDocumentation;
    private String projectAdministratorsCanViewProjectDocumentation;
    // Each of the five list fields is replaced wholesale by its setter with a list built from
    // request parameter values, and doExecute saves whatever list the field holds at that point.
    private List<String> conditionsValidatorTabGroup;  //related groups, if empty - all groups
    private List<String> conditionsValidatorTabProject;  //related projects, if empty - all projects
    private List<String> transitionsTabGroup;  //related groups, if empty - all groups
    private List<String> transitionsTabProject;  //related projects, if empty - all projects
    private List<String> issueViewOldTransitionProject; //related project, if empty - none
    private final ToolsHelper toolsHelper;

    // Every field starts from its stored value, so if a setter is not invoked for a request the
    // field keeps the stored value and doExecute writes that same value back rather than clearing
    // it.
    public ExtenderAdminAction(ToolsHelper toolsHelper, ExtenderConfiguration configuration) {
        this.configuration = configuration;
        transitionsTabGroup = configuration.getTransitionsTabGroup();
        transitionsTabProject = configuration.getTransitionsTabProject();
        conditionsValidatorTabGroup = configuration.getConditionsValidatorTabGroup();
        conditionsValidatorTabProject = configuration.getConditionsValidatorTabProject();
        issueViewOldTransitionProject = configuration.getIssueViewOldTransitionProject();
        // The empty string and "allRestApiGroup" select two separate stored group lists; doExecute
        // saves them back under the same two strings, which must stay in step with getGroupsList.
        groupsList = configuration.getGroupsList("");
        groupsListAll = configuration.getGroupsList("allRestApiGroup");
        // Snapshot taken when the action instance is built; groups or projects added in Jira
        // afterwards appear only in a later instance.
        allGroupsList = configuration.getAllGroups();
        allProjectsList = configuration.getAllProjects();
        linkTargetConfiguration = configuration.getLinkTargetConfiguration();
        pacConfiguration = configuration.getPacConfiguration();
        deleteIssueConfiguration = configuration.getDeleteIssueConfiguration();
        restBehalfOfAnotherUserConfiguration = configuration.getRestBehalfOfAnotherUserConfiguration();
        transitionsTabConfiguration = configuration.getTransitionsTabConfiguration();
        conditionsValidatorTabConfiguration = configuration.getConditionsValidatorTabConfiguration();
        bulkMailConfiguration = configuration.getBulkMailConfiguration();
        configurationHelperConfiguration = configuration.getConfigurationHelperConfiguration();
        configurationIssueIdHelperConfiguration = configuration.getConfigurationIssueIdHelperConfiguration();
        configurationIssueViewOldTransitionsConfiguration = configuration.getConfigurationIssueViewOldTransitionsConfiguration();
        configurationTablesSortable = configuration.getConfigurationTablesSortable();
        switchSchemePreviewConfiguration = configuration.getSwitchSchemePreviewConfiguration();
        issueTransitionsQuickLinks = configuration.getIssueTransitionsQuickLinks();
        projectAdministratorsCanViewWorkflowDocumentation = configuration.getProjectAdministratorsCanViewWorkflowDocumentation();
        projectAdministratorsCanViewProjectDocumentation = configuration.getProjectAdministratorsCanViewProjectDocumentation();
        adminConfigurationObjectExpander = configuration.getAdminConfigurationObjectExpander();
        adminConfigurationObjectExpanderSize = configuration.getAdminConfigurationObjectExpanderSize();
        jiraGlobalSearchLimitMaxResults = configuration.getJiraGlobalSearchLimitMaxResults();
        this.toolsHelper = toolsHelper;
        // Each key string here is repeated in doExecute and in getNumberConfiguration; renaming
        // one copy without the others makes a setting load from one key and save to another, or
        // makes the getter fall back to "0".
        screensFields = configuration.getNumberConfiguration("screensFields");
        notificationSchemesEvent = configuration.getNumberConfiguration("notificationSchemesEvent");
        notificationSchemesNotifications = configuration.getNumberConfiguration("notificationSchemesNotifications");
        permissionSchemesPermission = configuration.getNumberConfiguration("permissionSchemesPermission");
        permissionSchemesGrantedTo = configuration.getNumberConfiguration("permissionSchemesGrantedTo");
        workflowsCompareDrafts = configuration.getNumberConfiguration("workflowsCompareDrafts");
        issueSecuritySchemesSecurityLevel = configuration.getNumberConfiguration("issueSecuritySchemesSecurityLevel");
        issueSecuritySchemesGrantedTo = configuration.getNumberConfiguration("issueSecuritySchemesGrantedTo");
        restBehalfUseCurrentUserIfContextNotExist = configuration.getRestBehalfUseCurrentUserIfContextNotExist();
    }

    //Saves the current values into the plugin configuration
    public String doExecute() throws Exception {
        // The login check runs before any write, so a request without a logged-in user is
        // redirected and leaves the stored configuration untouched.
        if (!toolsHelper.isLoggedInUser()) {
            toolsHelper.redirectToLogin(getHttpRequest(), getHttpResponse());
            // NONE tells the framework not to render a view, since the response has already been
            // sent as a redirect.
            return NONE;
        }
        // All fields are saved, not only those changed in this request; fields no setter touched
        // still hold the values the constructor loaded, so for them this rewrites the same value.
        configuration.setTransitionsTabGroup(transitionsTabGroup);
        configuration.setTransitionsTabProject(transitionsTabProject);
        configuration.setConditionsValidatorTabGroup(conditionsValidatorTabGroup);
        configuration.setConditionsValidatorTabProject(conditionsValidatorTabProject);
        configuration.setIssueViewOldTransitionProject(issueViewOldTransitionProject);
        configuration.setConditionsValidatorTabConfiguration(conditionsValidatorTabConfiguration);
        configuration.setTransitionsTabConfiguration(transitionsTabConfiguration);
        // For example, a form posting groupsList=a and groupsList=b stores ["a","b"] under the
        // empty type, while groupsListAll is saved separately under "allRestApiGroup".
        configuration.setGroupsList(groupsList, "");
        configuration.setGroupsList(groupsListAll, "allRestApiGroup");
        configuration.setLinkTargetConfiguration(linkTargetConfiguration);
        configuration.setPacConfiguration(pacConfiguration);
        configuration.setDeleteIssueConfiguration(deleteIssueConfiguration);
        configuration.setRestBehalfOfAnotherUserConfiguration(restBehalfOfAnotherUserConfiguration);
        configuration.setBulkMailConfiguration(bulkMailConfiguration);
        configuration.setConfigurationHelperConfiguration(configurationHelperConfiguration);
        configuration.setSwitchSchemePreviewConfiguration(switchSchemePreviewConfiguration);
        configuration.setIssueTransitionsQuickLinks(issueTransitionsQuickLinks);
        configuration.setConfigurationIssueIdHelperConfiguration(configurationIssueIdHelperConfiguration);
        configuration.setConfigurationIssueViewOldTransitionsConfiguration(configurationIssueViewOldTransitionsConfiguration);
        configuration.setConfigurationTablesSortable(configurationTablesSortable);
        configuration.setProjectAdministratorsCanViewWorkflowDocumentation(projectAdministratorsCanViewWorkflowDocumentation);
        configuration.setProjectAdministratorsCanViewProjectDocumentation(projectAdministratorsCanViewProjectDocumentation);
        configuration.setAdminConfigurationObjectExpander(adminConfigurationObjectExpander);
        configuration.setAdminConfigurationObjectExpanderSize(adminConfigurationObjectExpanderSize);
        configuration.setJiraGlobalSearchLimitMaxResults(jiraGlobalSearchLimitMaxResults);
        // Same eight key strings as in the constructor; the order of these calls does not matter
        // because each writes an independent key.
        configuration.setNumberConfiguration("screensFields", screensFields);
        configuration.setNumberConfiguration("notificationSchemesEvent", notificationSchemesEvent);
        configuration.setNumberConfiguration("notificationSchemesNotifications", notificationSchemesNotifications);
        configuration.setNumberConfiguration("permissionSchemesPermission", permissionSchemesPermission);
        configuration.setNumberConfiguration("permissionSchemesGrantedTo", permissionSchemesGrantedTo);
        configuration.setNumberConfiguration("workflowsCompareDrafts", workflowsCompareDrafts);
        configuration.setNumberConfiguration("issueSecuritySchemesSecurityLevel", issueSecuritySchemesSecurityLevel);
        configuration.setNumberConfiguration("issueSecuritySchemesGrantedTo", issueSecuritySchemesGrantedTo);
        configuration.setRestBehalfUseCurrentUserIfContextNotExist(restBehalfUseCurrentUserIfContextNotExist);
        // Returned only after every setting has been written; the framework uses this result name
        // to choose the view.
        return "success";
    }

    //Returns license details for plugin
    public Map<String, Object> getLicenseDetails() {
        // The map comes straight from ToolsHelper; this action adds nothing to it.
        return toolsHelper.getLicenseDetails();
    }

    //Returns true if Jira version is 9.0 or later
    public boolean jiraVersionIsGreaterThanOrEqualTo9() {
        // Passes major 9 and minor 0; the comparison itself is done by ToolsHelper.
        return toolsHelper.jiraVersionIsGreaterThanOrEqualTo(9, 0);
    }

    //Returns XRFS authorization token
    public String getXrfsToken() {
        return toolsHelper.getXrfsToken();
    }

    //Returns configuration number for each of the listed category, "0" for unknown ones
    public String getNumberConfiguration(String numberConfigurationType) {
        // Matching is exact and case-sensitive, so "screensFields" returns the current field while
        // "ScreensFields" falls through to "0". A null argument throws NullPointerException
        // because equals is called on it. The value reflects setter changes made earlier in the
        // same request, not necessarily what is stored.
        if (numberConfigurationType.equals("screensFields")) {
            return screensFields;
        } else if (numberConfigurationType.equals("notificationSchemesEvent")) {
            return notificationSchemesEvent;
        } else if (numberConfigurationType.equals("notificationSchemesNotifications")) {
            return notificationSchemesNotifications;
        } else if (numberConfigurationType.equals("permissionSchemesPermission")) {
            return permissionSchemesPermission;
        } else if (numberConfigurationType.equals("permissionSchemesGrantedTo")) {
            return permissionSchemesGrantedTo;
        } else if (numberConfigurationType.equals("workflowsCompareDrafts")) {
            return workflowsCompareDrafts;
        } else if (numberConfigurationType.equals("issueSecuritySchemesSecurityLevel")) {
            return issueSecuritySchemesSecurityLevel;
        } else if (numberConfigurationType.equals("issueSecuritySchemesGrantedTo")) {
            return issueSecuritySchemesGrantedTo;
        }
        // Reached by any key outside the eight listed.
        return "0";
    }

    // Bound from the request parameter of the same name; no parsing or range check happens here,
    // so the string that arrives is saved as is by doExecute.
    public void setScreensFields(String screensFields) {
        this.screensFields = screensFields;
    }

    public void setNotificationSchemesEvent(String notificationSchemesEvent) {
        this.notificationSchemesEvent = notificationSchemesEvent;
    }

    public void setNotificationSchemesNotifications(String notificationSchemesNotifications) {
        this.notificationSchemesNotifications = notificationSchemesNotifications;
    }

    public void setPermissionSchemesPermission(String permissionSchemesPermission) {
        this.permissionSchemesPermission = permissionSchemesPermission;
    }

    public void setPermissionSchemesGrantedTo(String permissionSchemesGrantedTo) {
        this.permissionSchemesGrantedTo = permissionSchemesGrantedTo;
    }

    public void setIssueSecuritySchemesSecurityLevel(String issueSecuritySchemesSecurityLevel) {
        this.issueSecuritySchemesSecurityLevel = issueSecuritySchemesSecurityLevel;
    }

    public void setIssueSecuritySchemesGrantedTo(String issueSecuritySchemesGrantedTo) {
        this.issueSecuritySchemesGrantedTo = issueSecuritySchemesGrantedTo;
    }

    public void setWorkflowsCompareDrafts(String workflowsCompareDrafts) {
        this.workflowsCompareDrafts = workflowsCompareDrafts;
    }

    //Returns true if plugin license is valid
    public boolean isLicenseIsValid() {
        // Asks ToolsHelper on each call; the action caches no license state.
        return toolsHelper.isLicenseIsValid();
    }

    //Returns true if plugin was removed from Jira
    public boolean isPluginRemoved() {
        return toolsHelper.isPluginRemoved();
    }

    //Reads all selected projects from the request parameters
    public void setTransitionsTabProject(String transitionsTabProject) {
        // The String argument is ignored because it carries only one value. The method reads every
        // value of "transitionsTabProject" itself, so two selected project ids "10000" and "10001"
        // give a two-element list. Arrays.asList returns a fixed-size list backed by the array, so
        // later add or remove calls on it throw UnsupportedOperationException.
        HttpServletRequest httpServletRequest = getHttpRequest();
        String[] values = httpServletRequest.getParameterValues("transitionsTabProject");
        this.transitionsTabProject = Arrays.asList(values);
    }

    //Reads all selected groups from the request parameters
    public void setTransitionsTabGroup(String transitionsTabGroup) {
        HttpServletRequest httpServletRequest = getHttpRequest();
        // Same pattern with parameter "transitionsTabGroup"; the literal must match the form field
        // name, since the argument is not used.
        String[] values = httpServletRequest.getParameterValues("transitionsTabGroup");
        this.transitionsTabGroup = Arrays.asList(values);
    }

    //Reads all selected projects from the request parameters
    public void setIssueViewOldTransitionProject(String issueViewOldTransitionProject) {
        HttpServletRequest httpServletRequest = getHttpRequest();
        // Same pattern with parameter "issueViewOldTransitionProject"; the resulting list replaces
        // the stored one when doExecute runs.
        String[] values = httpServletRequest.getParameterValues("issueViewOldTransitionProject");
        this.issueViewOldTransitionProject = Arrays.asList(values);
    }

    //Reads all selected projects from the request parameters
    public void setConditionsValidatorTabProject(String conditionsValidatorTabProject) {
        HttpServletRequest httpServletRequest = getHttpRequest();
        // Same pattern with parameter "conditionsValidatorTabProject"; the argument is not used.
        String[] values = httpServletRequest.getParameterValues("conditionsValidatorTabProject");
        this.conditionsValidatorTabProject = Arrays.asList(values);
    }

    //Reads all selected groups from the request parameters
    public void setConditionsValidatorTabGroup(String conditionsValidatorTabGroup) {
        HttpServletRequest httpServletRequest = getHttpRequest();
        // Same pattern with parameter "conditionsValidatorTabGroup"; the argument is not used.
        String[] values = httpServletRequest.getParameterValues("conditionsValidatorTabGroup");
        this.conditionsValidatorTabGroup = Arrays.asList(values);
    }

    //Reads all selected groups from the request parameters
    public void setGroupsListAll(String groupsListAll) {
        HttpServletRequest httpServletRequest = getHttpRequest();
        // Reads "groupsListAll", the list doExecute saves under the "allRestApiGroup" type.
        String[] values = httpServletRequest.getParameterValues("groupsListAll");
        this.groupsListAll = Arrays.asList(values);
    }

    //Reads all selected groups from the request parameters
    public void setGroupsList(String groupsList) {
        HttpServletRequest httpServletRequest = getHttpRequest();
        // Reads "groupsList", the list doExecute saves under the empty group type.
        String[] values = httpServletRequest.getParameterValues("groupsList");
        this.groupsList = Arrays.asList(values);
    }

    //Returns saved list with projects ids
    public List<String> getSavedIssueViewOldTransitionProject() {
        // Before any setter runs this is the stored list; once setIssueViewOldTransitionProject
        // has run it is the submitted list, which the page then shows.
        return issueViewOldTransitionProject;
    }

    //Returns saved list with projects ids
    public List<String> getSavedConditionsValidatorTabProject() {
        // Holds the stored list until setConditionsValidatorTabProject replaces it in a request.
        return conditionsValidatorTabProject;
    }

    //Returns saved list with groups ids
    public List<String> getSavedConditionsValidatorTabGroup() {
        return conditionsValidatorTabGroup;
    }

    //Returns saved list with projects ids
    public List<String> getSavedTransitionsTabProject() {
        // Holds the stored list until setTransitionsTabProject replaces it in a request.
        return transitionsTabProject;
    }

    //Returns saved list with groups ids
    public List<String> getSavedTransitionsTabGroup() {
        return transitionsTabGroup;
    }

    //Returns all groups
    public List<Group> getAllGroupsList() {
        // Returns the same list instance built in the constructor on every call.
        return allGroupsList;
    }

    //Returns all projects
    public List<Project> getAllProjectsList() {
        return allProjectsList;
    }

    //Returns filters owned by the logged in user
    public Collection<SearchRequest> getUserFilters() {
        // Resolves the user at call time from the authentication context, then returns the filters
        // that SearchRequestManager reports as owned by that user.
        ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        SearchRequestManager searchRequestManager = ComponentAccessor.getComponent(SearchRequestManager.class);
        return searchRequestManager.getAllOwnedSearchRequests(applicationUser);
    }

    //Returns all resolutions
    public List<Resolution> getJiraResolutions() {
        // Looked up through ComponentAccessor on every call rather than injected or cached, so the
        // page sees Jira's current resolutions.
        ResolutionManager resolutionManager = ComponentAccessor.getComponent(ResolutionManager.class);
        return resolutionManager.getResolutions();
    }

    //Returns all issue link types
    public Collection<IssueLinkType> getJiraLinkTypes() {
        // Fetched fresh on each call through ComponentAccessor, like the other Jira lookups here.
        IssueLinkTypeManager manager = ComponentAccessor.getComponent(IssueLinkTypeManager.class);
        return manager.getIssueLinkTypes();
    }

    //Returns is issue linking is on
    public boolean isJiraLinkActivated() {
        // Reflects Jira's global issue-linking switch at the moment of the call.
        IssueLinkManager manager = ComponentAccessor.getComponent(IssueLinkManager.class);
        return manager.isLinkingEnabled();
    }

    //Returns selected groups for the given group type
    public List<String> getGroupsList(String groupType) {
        // The comparison ignores case, so "ALLRESTAPIGROUP" also returns groupsListAll. Every
        // other value, including the empty string used by doExecute, returns groupsList. A null
        // groupType throws NullPointerException.
        if (groupType.equalsIgnoreCase("allRestApiGroup")) {
            return groupsListAll;
        } else {
            return groupsList;
        }
    }

    //Returns selected target for links to Jira issues (same tab or new tab)
    public String getLinkTargetConfiguration() {
        // This and the following plain getter and setter pairs are read by the page and bound from
        // request parameters of the same names; doExecute saves each value unchanged.
        return linkTargetConfiguration;
    }

    public void setLinkTargetConfiguration(String linkTargetConfiguration) {
        this.linkTargetConfiguration = linkTargetConfiguration;
    }

    // Loaded in the constructor and saved last in doExecute; the value stays a string and is not
    // interpreted by this action.
    public String getRestBehalfUseCurrentUserIfContextNotExist() {
        return restBehalfUseCurrentUserIfContextNotExist;
    }

    public void setRestBehalfUseCurrentUserIfContextNotExist(String restBehalfUseCurrentUserIfContextNotExist) {
        this.restBehalfUseCurrentUserIfContextNotExist = restBehalfUseCurrentUserIfContextNotExist;
    }

    // Held as a string exactly as read from or submitted to the configuration.
    public String getPacConfiguration() {
        return pacConfiguration;
    }

    public void setPacConfiguration(String pacConfiguration) {
        this.pacConfiguration = pacConfiguration;
    }

    // Held as a string; any meaning of the value is decided outside this action.
    public String getDeleteIssueConfiguration() {
        return deleteIssueConfiguration;
    }

    public void setDeleteIssueConfiguration(String deleteIssueConfiguration) {
        this.deleteIssueConfiguration = deleteIssueConfiguration;
    }

    public String getRestBehalfOfAnotherUserConfiguration() {
        return restBehalfOfAnotherUserConfiguration;
    }

    public void setRestBehalfOfAnotherUserConfiguration(String restBehalfOfAnotherUserConfiguration) {
        this.restBehalfOfAnotherUserConfiguration = restBehalfOfAnotherUserConfiguration;
    }

    public String getBulkMailConfiguration() {
        return bulkMailConfiguration;
    }

    public void setBulkMailConfiguration(String bulkMailConfiguration) {
        this.bulkMailConfiguration = bulkMailConfiguration;
    }

    public String getConfigurationHelperConfiguration() {
        return configurationHelperConfiguration;
    }

    public void setConfigurationHelperConfiguration(String configurationHelperConfiguration) {
        this.configurationHelperConfiguration = configurationHelperConfiguration;
    }

    public String getConfigurationTablesSortable() {
        return configurationTablesSortable;
    }

    public void setConfigurationTablesSortable(String configurationTablesSortable) {
        this.configurationTablesSortable = configurationTablesSortable;
    }

    public String getIssueTransitionsQuickLinks() {
        return issueTransitionsQuickLinks;
    }

    public void setIssueTransitionsQuickLinks(String issueTransitionsQuickLinks) {
        this.issueTransitionsQuickLinks = issueTransitionsQuickLinks;
    }

    public String getSwitchSchemePreviewConfiguration() {
        return switchSchemePreviewConfiguration;
    }

    public void setSwitchSchemePreviewConfiguration(String switchSchemePreviewConfiguration) {
        this.switchSchemePreviewConfiguration = switchSchemePreviewConfiguration;
    }

    public String getConfigurationIssueViewOldTransitionsConfiguration() {
        return configurationIssueViewOldTransitionsConfiguration;
    }

    public void setConfigurationIssueViewOldTransitionsConfiguration(String configurationIssueViewOldTransitionsConfiguration) {
        this.configurationIssueViewOldTransitionsConfiguration = configurationIssueViewOldTransitionsConfiguration;
    }

    public String getConfigurationIssueIdHelperConfiguration() {
        return configurationIssueIdHelperConfiguration;
    }

    public void setConfigurationIssueIdHelperConfiguration(String configurationIssueIdHelperConfiguration) {
        this.configurationIssueIdHelperConfiguration = configurationIssueIdHelperConfiguration;
    }

    public String getConditionsValidatorTabConfiguration() {
        return conditionsValidatorTabConfiguration;
    }

    public void setConditionsValidatorTabConfiguration(String conditionsValidatorTabConfiguration) {
        this.conditionsValidatorTabConfiguration = conditionsValidatorTabConfiguration;
    }

    public String getTransitionsTabConfiguration() {
        return transitionsTabConfiguration;
    }

    public void setTransitionsTabConfiguration(String transitionsTabConfiguration) {
        this.transitionsTabConfiguration = transitionsTabConfiguration;
    }

    //Returns whether 'project administrator' can view the workflow documentation
    public String getProjectAdministratorsCanViewWorkflowDocumentation() {
        // The value stays a string as stored; no conversion to boolean happens here.
        return projectAdministratorsCanViewWorkflowDocumentation;
    }

    //Returns whether 'project administrator' can view the project documentation
    public String getProjectAdministratorsCanViewProjectDocumentation() {
        return projectAdministratorsCanViewProjectDocumentation;
    }

    //Sets if 'project administrator' can view the workflow documentation
    public void setProjectAdministratorsCanViewWorkflowDocumentation(String projectAdministratorsCanViewWorkflowDocumentation) {
        this.projectAdministratorsCanViewWorkflowDocumentation = projectAdministratorsCanViewWorkflowDocumentation;
    }

    //Sets if 'project administrator' can view the project documentation
    public void setProjectAdministratorsCanViewProjectDocumentation(String projectAdministratorsCanViewProjectDocumentation) {
        this.projectAdministratorsCanViewProjectDocumentation = projectAdministratorsCanViewProjectDocumentation;
    }

    // Read and saved as a string, separately from the size setting below.
    public String getAdminConfigurationObjectExpander() {
        return adminConfigurationObjectExpander;
    }

    public void setAdminConfigurationObjectExpander(String adminConfigurationObjectExpander) {
        this.adminConfigurationObjectExpander = adminConfigurationObjectExpander;
    }

    // Kept as a string; this action does not parse or bound the limit before doExecute saves it.
    public String getJiraGlobalSearchLimitMaxResults() {
        return jiraGlobalSearchLimitMaxResults;
    }

    // Paired with adminConfigurationObjectExpander; both are loaded and saved independently as
    // strings.
    public String getAdminConfigurationObjectExpanderSize() {
        return adminConfigurationObjectExpanderSize;
    }

    public void setJiraGlobalSearchLimitMaxResults(String jiraGlobalSearchLimitMaxResults) {
        this.jiraGlobalSearchLimitMaxResults = jiraGlobalSearchLimitMaxResults;
    }

    // Accepts any string, including non-numeric text, and doExecute stores it as given.
    public void setAdminConfigurationObjectExpanderSize(String adminConfigurationObjectExpanderSize) {
        this.adminConfigurationObjectExpanderSize = adminConfigurationObjectExpanderSize;
    }
}
