/*
 * Declares the contract for reading and writing the plugin's stored settings. It covers
 * instance-wide switches held as strings, per-user values keyed by ApplicationUser, group and
 * project lists, clipboard slots for workflow functions and transitions, and containers for
 * tokens, templates and libraries. Callers pass booleans and numbers as text and get text back, so
 * parsing and defaults are left to each caller. Only getAllGroups and getAllProjects hand back
 * Jira objects; every stored list is a list of plain strings.
 */
package com.telberia.jira.plugins.extender.config;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface ExtenderConfiguration {
    /**
     * Group lists are addressed by configurationName, so a caller must pass the same name to
     * getGroupsList and setGroupsList to read back what it wrote.
     */
    List<String> getGroupsList(String configurationName);

    void setGroupsList(List<String> groups, String configurationName);

    List<Group> getAllGroups();

    List<Project> getAllProjects();

    String getLinkTargetConfiguration();

    void setLinkTargetConfiguration(String target);

    String getPacConfiguration();

    void setPacConfiguration(String value);

    String getDeleteIssueConfiguration();

    void setDeleteIssueConfiguration(String value);

    String getRestBehalfOfAnotherUserConfiguration();

    void setRestBehalfOfAnotherUserConfiguration(String value);

    String getBulkMailConfiguration();

    void setBulkMailConfiguration(String value);

    String getRestBehalfUseCurrentUserIfContextNotExist();

    String getCreateEditDraftKeepContext();

    void setRestBehalfUseCurrentUserIfContextNotExist(String value);

    String getConfigurationHelperConfiguration();

    void setConfigurationHelperConfiguration(String value);

    String getSwitchSchemePreviewConfiguration();

    void setSwitchSchemePreviewConfiguration(String value);

    String getConfigurationTablesSortable();

    String getArchivedProjectsLinkConfiguration();

    void setConfigurationTablesSortable(String value);

    String getConfigurationIssueIdHelperConfiguration();

    void setConfigurationIssueIdHelperConfiguration(String value);

    String getConfigurationIssueViewOldTransitionsConfiguration();

    void setConfigurationIssueViewOldTransitionsConfiguration(String value);

    /**
     * These per-user settings take the ApplicationUser as part of the lookup, so two users can
     * hold different values for the same setting.
     */
    String getFavoriteFunction(ApplicationUser user);

    void setFavoriteFunction(ApplicationUser user, String value);

    String getWorkflowDocumentationConfiguration(ApplicationUser user);

    void setWorkflowDocumentationConfiguration(ApplicationUser user, String value);

    String getProjectDocumentationConfiguration(ApplicationUser user);

    void setProjectDocumentationConfiguration(ApplicationUser user, String value);

    String getIssueTransitionsQuickLinks();

    void setIssueTransitionsQuickLinks(String value);

    /**
     * Clipboard and storage reads return Object because the stored shape depends on the type or
     * key passed in, and callers must cast the result themselves.
     */
    Object getWorkflowFunctionFromClipboard(String type);

    Object getObjectFromStorage(String storageKey);

    /**
     * The trySave...AndReturn methods hand the caller a String as the outcome of the attempt
     * instead of returning nothing.
     */
    String trySaveWorkflowTransitionFunctionToClipboardAndReturn(String function);

    void clearWorkflowTransitionFunctionClipboard();

    Object getWorkflowTransitionFromClipboard();

    void saveWorkflowFunctionToClipboard(String type, String function);

    String trySaveWorkflowFunctionToClipboardAndReturn(boolean post, String functionClass, String functionName);

    void clearWorkflowFunctionClipboard(String type);

    String getNumberConfiguration(String field);

    void setNumberConfiguration(String field, String value);

    /**
     * Declares the checked exceptions of javax.crypto cipher work, so every caller must catch or
     * rethrow them even when it only reads the container.
     */
    String getTokensContainer() throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException,
            NoSuchAlgorithmException, NoSuchPaddingException;

    String getTemplatesContainer();

    void saveContainer(String container, String value);

    String trySaveTemplateAndReturn(boolean condition, String templateType, String name);

    String getTemplate(String name) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException,
            NoSuchAlgorithmException, NoSuchPaddingException;

    void deleteTemplate(String name);

    String getProjectAdministratorsCanViewWorkflowDocumentation();

    String getProjectAdministratorsCanViewProjectDocumentation();

    /**
     * boolAsText carries a boolean as text, and the matching getter returns it as a String, so
     * callers compare or parse it themselves.
     */
    void setProjectAdministratorsCanViewWorkflowDocumentation(String boolAsText);

    void setProjectAdministratorsCanViewProjectDocumentation(String boolAsText);

    String getAdminConfigurationObjectExpander();

    void setAdminConfigurationObjectExpander(String boolAsText);

    String getConditionsValidatorTabConfiguration();

    void setConditionsValidatorTabConfiguration(String boolAsText);

    void setAgileBoardMessage(String message);

    String getCustomFieldSearchFilterStatus();

    String getAgileBoardMessage();

    String getExtenderLabStatus();

    String getShareIssueIdHelperWithUsers();

    String getTransitionsTabConfiguration();

    void setTransitionsTabConfiguration(String boolAsText);

    String getAdminConfigurationObjectExpanderSize();

    String getJiraGlobalSearchLimitMaxResults();

    void setJiraGlobalSearchLimitMaxResults(String value);

    void setAdminConfigurationObjectExpanderSize(String value);

    /**
     * getMessage looks up by a user string and returns a List<Object>, while setMessage stores a
     * list of strings under messageKey.
     */
    List<Object> getMessage(String user);

    void setMessage(String messageKey, List<String> message);

    String getLibrariesContainer();

    void saveLibraryContainer(String value);

    /**
     * The tab and old-transition filters store groups and projects as string lists, not as Group
     * or Project objects.
     */
    List<String> getConditionsValidatorTabGroup();

    void setConditionsValidatorTabGroup(List<String> groups);

    List<String> getIssueViewOldTransitionProject();

    void setIssueViewOldTransitionProject(List<String> projects);

    List<String> getConditionsValidatorTabProject();

    void setConditionsValidatorTabProject(List<String> projects);

    List<String> getTransitionsTabGroup();

    void setTransitionsTabGroup(List<String> groups);

    List<String> getTransitionsTabProject();

    void setTransitionsTabProject(List<String> projects);
}
