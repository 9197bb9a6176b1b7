/*
 * Stores the plugin's settings in Jira's ApplicationProperties, each under a key that starts with
 * the plugin key, so that the backup and restore tools find all of them. Switches and numbers are
 * kept as the text the callers hand over; an unset switch reads as "" and an unset number as "0".
 * Lists are kept as JSON arrays, per-user values under the user's key, and the containers as the
 * JAXB XML that ToolsHelper writes. Tokens and template bodies are stored encrypted, and every
 * "storage" string handed to a caller is the encrypted content, which getObjectFromStorage reads.
 */
package com.telberia.jira.plugins.extender.config;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telberia.jira.plugins.extender.helper.LicenseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Named;

@ExportAsService({ExtenderConfiguration.class})
@Named("extenderConfiguration")
public class ExtenderConfigurationImpl implements ExtenderConfiguration {
    // Every key read or written here starts with this text; getMessage also uses its length to
    // turn full keys back into short names.
    private static final String PREFIX = "com.telberia.jira.plugins.extender.";
    // Key part for messages: setMessage stores under "message.<messageKey>", and getMessage finds
    // them by this part.
    private static final String MESSAGE = "message.";

    private final ApplicationProperties applicationProperties;
    // One Gson instance serves every list read and write; Gson instances can be shared between
    // threads.
    private final Gson gson = new Gson();

    public ExtenderConfigurationImpl(@JiraImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    // Returns the text stored under PREFIX + name, or defaultValue when nothing is stored; a
    // stored empty string is returned as it is, not replaced by the default.
    private String get(String name, String defaultValue) {
        String value = applicationProperties.getText(PREFIX + name);
        return value == null ? defaultValue : value;
    }

    // The switch and text getters use this form, so an unset key reads as "".
    private String get(String name) {
        return get(name, "");
    }

    // Writes straight through to ApplicationProperties; nothing is cached here, so every getter
    // reads the current value.
    private void set(String name, String value) {
        applicationProperties.setText(PREFIX + name, value);
    }

    // Passes null as the default so that an unset key can be told apart from stored text; unset
    // gives "", and stored text that LicenseHelper.decrypt cannot read gives its null.
    private String getDecrypted(String name) {
        String content = get(name, null);
        return content == null ? "" : LicenseHelper.decrypt(content);
    }

    // An unset or empty key gives a new empty list; any other text must be a JSON array of
    // strings, such as ["a","b"], which Gson turns into an ArrayList.
    private ArrayList<String> getList(String name) {
        String value = get(name);
        if (value.equals("")) {
            return new ArrayList<>();
        }
        // The TypeToken keeps the String element type, which a plain ArrayList.class would lose to
        // erasure.
        return gson.fromJson(value, new TypeToken<ArrayList<String>>() { }.getType());
    }

    // Writes the list as a JSON array so getList can read it back; an empty list is stored as []
    // and read back as an empty list.
    private void setList(String name, List<String> values) {
        set(name, gson.toJson(values));
    }

    // Builds a per-user key name: favoriteFunction with user key u1 gives "favoriteFunction.u1"; a
    // null user throws NullPointerException.
    private String perUser(String name, ApplicationUser user) {
        return name + "." + user.getKey();
    }

    @Override
    public List<String> getGroupsList(String configurationName) {
        // Each configuration name gets its own list under "groupsList.<configurationName>"; a name
        // that was never saved gives an empty list.
        return getList("groupsList." + configurationName);
    }

    @Override
    public void setGroupsList(List<String> groups, String configurationName) {
        setList("groupsList." + configurationName, groups);
    }

    @Override
    public List<Group> getAllGroups() {
        // The group manager returns a collection, which is copied here into a new ArrayList.
        return new ArrayList<>(ComponentAccessor.getGroupManager().getAllGroups());
    }

    @Override
    public List<Project> getAllProjects() {
        // Returns the project manager's list as it comes, without copying it.
        return ComponentAccessor.getProjectManager().getProjectObjects();
    }

    @Override
    public String getLinkTargetConfiguration() {
        return get("linkTarget");
    }

    @Override
    public void setLinkTargetConfiguration(String target) {
        set("linkTarget", target);
    }

    @Override
    public String getPacConfiguration() {
        return get("pac");
    }

    @Override
    public void setPacConfiguration(String value) {
        set("pac", value);
    }

    @Override
    public String getDeleteIssueConfiguration() {
        return get("deleteIssue");
    }

    @Override
    public void setDeleteIssueConfiguration(String value) {
        set("deleteIssue", value);
    }

    @Override
    public String getRestBehalfOfAnotherUserConfiguration() {
        return get("restBehalfOfAnotherUser");
    }

    @Override
    public void setRestBehalfOfAnotherUserConfiguration(String value) {
        set("restBehalfOfAnotherUser", value);
    }

    @Override
    public String getBulkMailConfiguration() {
        return get("bulkMail");
    }

    @Override
    public void setBulkMailConfiguration(String value) {
        set("bulkMail", value);
    }

    @Override
    public String getRestBehalfUseCurrentUserIfContextNotExist() {
        return get("restBehalfUseCurrentUserIfContextNotExist");
    }

    @Override
    public String getCreateEditDraftKeepContext() {
        return get("createEditDraftKeepContext");
    }

    @Override
    public void setRestBehalfUseCurrentUserIfContextNotExist(String value) {
        set("restBehalfUseCurrentUserIfContextNotExist", value);
    }

    @Override
    public String getConfigurationHelperConfiguration() {
        return get("configurationHelper");
    }

    @Override
    public void setConfigurationHelperConfiguration(String value) {
        set("configurationHelper", value);
    }

    @Override
    public String getSwitchSchemePreviewConfiguration() {
        return get("switchSchemePreview");
    }

    @Override
    public void setSwitchSchemePreviewConfiguration(String value) {
        set("switchSchemePreview", value);
    }

    @Override
    public String getConfigurationTablesSortable() {
        return get("configurationTablesSortable");
    }

    @Override
    public String getArchivedProjectsLinkConfiguration() {
        return get("archivedProjectsLink");
    }

    @Override
    public void setConfigurationTablesSortable(String value) {
        set("configurationTablesSortable", value);
    }

    @Override
    public String getConfigurationIssueIdHelperConfiguration() {
        return get("issueIdHelper");
    }

    @Override
    public void setConfigurationIssueIdHelperConfiguration(String value) {
        set("issueIdHelper", value);
    }

    @Override
    public String getConfigurationIssueViewOldTransitionsConfiguration() {
        return get("issueViewOldTransitions");
    }

    @Override
    public void setConfigurationIssueViewOldTransitionsConfiguration(String value) {
        set("issueViewOldTransitions", value);
    }

    @Override
    public String getFavoriteFunction(ApplicationUser user) {
        // Reads this user's function ids joined by "@@", such as "f1@@f2"; gives "" when the user
        // has none.
        return get(perUser("favoriteFunction", user));
    }

    /**
     * Toggles the "@@" separated function ids of value in the user's list: when the list holds all
     * of them they are removed, else the missing ones are added.
     */
    @Override
    public void setFavoriteFunction(ApplicationUser user, String value) {
        // Empty pieces are dropped, so an unset value, which splits to [""], starts an empty list.
        List<String> favorites = new ArrayList<>();
        for (String id : getFavoriteFunction(user).split("@@")) {
            if (!id.equals("")) {
                favorites.add(id);
            }
        }
        // Worked example: stored "a@@b" with value "b@@c" is not fully held, so c is appended and
        // "a@@b@@c" is stored; a later value of "a@@b" is then fully held, so both are removed and
        // "c" is stored.
        List<String> ids = Arrays.asList(value.split("@@"));
        if (favorites.containsAll(ids)) {
            favorites.removeAll(ids);
        } else {
            for (String id : ids) {
                // Skips ids already in the list, so one call never appends an id twice, even when
                // value repeats it as in "x@@x".
                if (!favorites.contains(id)) {
                    favorites.add(id);
                }
            }
        }
        set(perUser("favoriteFunction", user), String.join("@@", favorites));
    }

    @Override
    public String getWorkflowDocumentationConfiguration(ApplicationUser user) {
        return get(perUser("workflowDocumentation", user));
    }

    @Override
    public void setWorkflowDocumentationConfiguration(ApplicationUser user, String value) {
        set(perUser("workflowDocumentation", user), value);
    }

    @Override
    public String getProjectDocumentationConfiguration(ApplicationUser user) {
        return get(perUser("projectDocumentation", user));
    }

    @Override
    public void setProjectDocumentationConfiguration(ApplicationUser user, String value) {
        set(perUser("projectDocumentation", user), value);
    }

    @Override
    public String getIssueTransitionsQuickLinks() {
        return get("issueTransitionsQuickLinks");
    }

    @Override
    public void setIssueTransitionsQuickLinks(String value) {
        set("issueTransitionsQuickLinks", value);
    }

    // Returns the raw clipboard text for this function type, or null when none is saved; unlike
    // the storage strings, this text is kept unencrypted.
    @Override
    public Object getWorkflowFunctionFromClipboard(String type) {
        return get("clipboard." + type, null);
    }

    @Override
    public Object getObjectFromStorage(String storageKey) {
        // storageKey is the encrypted text itself, not a key name; the result is the original
        // content, or null when the text cannot be decrypted.
        return LicenseHelper.decrypt(storageKey);
    }

    // There is only one transition clipboard, and each call overwrites it with the plain content.
    @Override
    public String trySaveWorkflowTransitionFunctionToClipboardAndReturn(String content) {
        set("transitionClipboard", content);
        // encrypt uses a fresh random IV, so saving the same content twice returns two different
        // storage strings that decrypt to the same text.
        return LicenseHelper.encrypt(content);
    }

    // Writes null, so the get with a null default in getWorkflowTransitionFromClipboard reads null
    // again.
    @Override
    public void clearWorkflowTransitionFunctionClipboard() {
        set("transitionClipboard", null);
    }

    @Override
    public Object getWorkflowTransitionFromClipboard() {
        return get("transitionClipboard", null);
    }

    @Override
    public void saveWorkflowFunctionToClipboard(String type, String content) {
        set("clipboard." + type, content);
    }

    // Each function type has its own key, "clipboard.<type>"; with saveFunction false nothing is
    // stored, but the encrypted storage string is still returned.
    @Override
    public String trySaveWorkflowFunctionToClipboardAndReturn(boolean saveFunction, String type, String content) {
        if (saveFunction) {
            saveWorkflowFunctionToClipboard(type, content);
        }
        return LicenseHelper.encrypt(content);
    }

    @Override
    public void clearWorkflowFunctionClipboard(String type) {
        set("clipboard." + type, null);
    }

    // Numeric settings are kept as text under "number.<field>"; only an unset key gives "0", while
    // a stored "" stays "".
    @Override
    public String getNumberConfiguration(String field) {
        return get("number." + field, "0");
    }

    @Override
    public void setNumberConfiguration(String field, String value) {
        set("number." + field, value);
    }

    // Only the tokens container is stored encrypted (see saveContainer), so only it is decrypted
    // here; unset gives "" and undecryptable text gives null.
    @Override
    public String getTokensContainer() {
        return getDecrypted("tokens");
    }

    // The templates container is stored as plain XML, so it is read without decrypting.
    @Override
    public String getTemplatesContainer() {
        return get("templates");
    }

    /**
     * Stores the XML of the container with this name ("tokens" or "templates").
     */
    @Override
    public void saveContainer(String content, String containerName) {
        set(containerName, containerName.equals("tokens") ? LicenseHelper.encrypt(content) : content);
    }

    /**
     * Stores the template body under its "type.id" suffix when saveFunction is set, and returns it
     * as a storage string either way.
     */
    @Override
    public String trySaveTemplateAndReturn(boolean saveFunction, String content, String suffix) {
        // Encrypted before the saveFunction check, so the stored text and the returned storage
        // string are the same value.
        String storage = LicenseHelper.encrypt(content);
        if (saveFunction) {
            set("template." + suffix, storage);
        }
        return storage;
    }

    // Reads "template.<suffix>" decrypted; a template that was deleted or never saved gives "".
    @Override
    public String getTemplate(String suffix) {
        return getDecrypted("template." + suffix);
    }

    @Override
    public void deleteTemplate(String suffix) {
        set("template." + suffix, null);
    }

    @Override
    public String getProjectAdministratorsCanViewWorkflowDocumentation() {
        return get("projectAdministratorsCanViewWorkflowDocumentation");
    }

    @Override
    public String getProjectAdministratorsCanViewProjectDocumentation() {
        return get("projectAdministratorsCanViewProjectDocumentation");
    }

    @Override
    public void setProjectAdministratorsCanViewWorkflowDocumentation(String boolAsText) {
        set("projectAdministratorsCanViewWorkflowDocumentation", boolAsText);
    }

    @Override
    public void setProjectAdministratorsCanViewProjectDocumentation(String boolAsText) {
        set("projectAdministratorsCanViewProjectDocumentation", boolAsText);
    }

    @Override
    public String getAdminConfigurationObjectExpander() {
        return get("adminConfigurationObjectExpander");
    }

    @Override
    public void setAdminConfigurationObjectExpander(String boolAsText) {
        set("adminConfigurationObjectExpander", boolAsText);
    }

    @Override
    public String getConditionsValidatorTabConfiguration() {
        return get("conditionsValidatorTab");
    }

    @Override
    public void setConditionsValidatorTabConfiguration(String boolAsText) {
        set("conditionsValidatorTab", boolAsText);
    }

    @Override
    public void setAgileBoardMessage(String message) {
        set("agileBoardMessage", message);
    }

    @Override
    public String getCustomFieldSearchFilterStatus() {
        return get("customFieldSearchFilter");
    }

    @Override
    public String getAgileBoardMessage() {
        return get("agileBoardMessage");
    }

    @Override
    public String getExtenderLabStatus() {
        return get("extenderLab");
    }

    @Override
    public String getShareIssueIdHelperWithUsers() {
        return get("shareIssueIdHelperWithUsers");
    }

    @Override
    public String getTransitionsTabConfiguration() {
        return get("transitionsTab");
    }

    @Override
    public void setTransitionsTabConfiguration(String boolAsText) {
        set("transitionsTab", boolAsText);
    }

    // Unlike the switches, this size reads as "0" when unset.
    @Override
    public String getAdminConfigurationObjectExpanderSize() {
        return get("adminConfigurationObjectExpanderSize", "0");
    }

    // Read with the plain getter, so an unset value gives "" rather than the "0" that
    // getNumberConfiguration gives.
    @Override
    public String getJiraGlobalSearchLimitMaxResults() {
        return get("jiraGlobalSearchLimitMaxResults");
    }

    @Override
    public void setJiraGlobalSearchLimitMaxResults(String value) {
        set("jiraGlobalSearchLimitMaxResults", value);
    }

    @Override
    public void setAdminConfigurationObjectExpanderSize(String value) {
        set("adminConfigurationObjectExpanderSize", value);
    }

    /**
     * Hands over, once, the messages stored for the "userKey@@issueKey" prefix; each one is the
     * list of strings that setMessage stored.
     */
    @Override
    public List<Object> getMessage(String prefix) {
        List<Object> messages = new ArrayList<>();
        for (String key : applicationProperties.getKeys()) {
            // Matches only keys where the prefix is directly followed by "@TIME@", so prefix
            // "u1@@ISS-1" finds "…message.u1@@ISS-1@TIME@…" but not "…message.u1@@ISS-10@TIME@…".
            if (key.startsWith(PREFIX + MESSAGE + prefix + "@TIME@")) {
                // Strips PREFIX because getList adds it back; each entry is that message's list of
                // strings.
                messages.add(getList(key.substring(PREFIX.length())));
                // Clears each message once it is read, so a second call with the same prefix
                // returns none of the messages the first call returned.
                applicationProperties.setText(key, null);
            }
        }
        return messages;
    }

    @Override
    public void setMessage(String messageKey, List<String> message) {
        // messageKey must be the getMessage prefix followed by "@TIME@" and more text, or
        // getMessage will never return this message.
        setList(MESSAGE + messageKey, message);
    }

    @Override
    public String getLibrariesContainer() {
        // The libraries container is stored and read as plain text, the same as the templates
        // container.
        return get("libraries");
    }

    @Override
    public void saveLibraryContainer(String value) {
        set("libraries", value);
    }

    // The tab group and project lists from here on are JSON arrays read through getList, so each
    // one is empty until it is first saved.
    @Override
    public List<String> getConditionsValidatorTabGroup() {
        return getList("conditionsValidatorTabGroup");
    }

    @Override
    public void setConditionsValidatorTabGroup(List<String> groups) {
        setList("conditionsValidatorTabGroup", groups);
    }

    @Override
    public List<String> getIssueViewOldTransitionProject() {
        return getList("issueViewOldTransitionProject");
    }

    @Override
    public void setIssueViewOldTransitionProject(List<String> projects) {
        setList("issueViewOldTransitionProject", projects);
    }

    @Override
    public List<String> getConditionsValidatorTabProject() {
        return getList("conditionsValidatorTabProject");
    }

    @Override
    public void setConditionsValidatorTabProject(List<String> projects) {
        setList("conditionsValidatorTabProject", projects);
    }

    @Override
    public List<String> getTransitionsTabGroup() {
        return getList("transitionsTabGroup");
    }

    @Override
    public void setTransitionsTabGroup(List<String> groups) {
        setList("transitionsTabGroup", groups);
    }

    @Override
    public List<String> getTransitionsTabProject() {
        return getList("transitionsTabProject");
    }

    @Override
    public void setTransitionsTabProject(List<String> projects) {
        setList("transitionsTabProject", projects);
    }
}
