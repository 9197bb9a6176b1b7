// Stand-in for Jira's ComponentAccessor: one instance of each host component, made on first use.
// A test or a try may hand in its own instance of a host component (putComponent) before the start.
package com.atlassian.jira.component;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.plugin.PluginAccessor;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class ComponentAccessor {
    private static final Map<Class<?>, Object> components = new HashMap<>();

    private ComponentAccessor() {
    }

    /** The registered instance of the type; a concrete stand-in class is made once, on first use. */
    public static synchronized <T> T getComponent(Class<T> type) {
        Object component = components.get(type);
        // Any concrete class with a public no-argument constructor is made and kept on first
        // request, even one Jira never registers as a component. An interface or abstract type
        // that no one handed in with putComponent gives null.
        if (component == null && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
            try {
                component = type.getConstructor().newInstance();
                components.put(type, component);
            } catch (ReflectiveOperationException e) {
                // Nothing is stored on failure, so each later call tries the constructor again and
                // gives null again.
                return null;
            }
        }
        return type.cast(component);
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return getComponent(type);
    }

    /**
     * Jira's ComponentAccessor has no such method; here it replaces any instance already made or
     * put for the type.
     */
    public static synchronized <T> void putComponent(Class<T> type, T component) {
        components.put(type, component);
    }

    /** Forgets every component, so that the next start begins with an empty host. */
    public static synchronized void reset() {
        components.clear();
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static GroupManager getGroupManager() {
        return getComponent(GroupManager.class);
    }

    public static ProjectManager getProjectManager() {
        return getComponent(ProjectManager.class);
    }

    public static GlobalPermissionManager getGlobalPermissionManager() {
        return getComponent(GlobalPermissionManager.class);
    }

    public static PluginAccessor getPluginAccessor() {
        return getComponent(PluginAccessor.class);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static CustomFieldManager getCustomFieldManager() {
        return getComponent(CustomFieldManager.class);
    }

    public static EventTypeManager getEventTypeManager() {
        return getComponent(EventTypeManager.class);
    }

    public static FieldLayoutManager getFieldLayoutManager() {
        return getComponent(FieldLayoutManager.class);
    }

    public static FieldManager getFieldManager() {
        return getComponent(FieldManager.class);
    }

    public static FieldScreenManager getFieldScreenManager() {
        return getComponent(FieldScreenManager.class);
    }

    public static IssueManager getIssueManager() {
        return getComponent(IssueManager.class);
    }

    public static IssueSecurityLevelManager getIssueSecurityLevelManager() {
        return getComponent(IssueSecurityLevelManager.class);
    }

    public static IssueTypeSchemeManager getIssueTypeSchemeManager() {
        return getComponent(IssueTypeSchemeManager.class);
    }

    public static IssueTypeScreenSchemeManager getIssueTypeScreenSchemeManager() {
        return getComponent(IssueTypeScreenSchemeManager.class);
    }

    public static LocaleManager getLocaleManager() {
        return getComponent(LocaleManager.class);
    }

    public static MailQueue getMailQueue() {
        return getComponent(MailQueue.class);
    }

    public static NotificationSchemeManager getNotificationSchemeManager() {
        return getComponent(NotificationSchemeManager.class);
    }

    public static OptionsManager getOptionsManager() {
        return getComponent(OptionsManager.class);
    }

    public static PermissionManager getPermissionManager() {
        return getComponent(PermissionManager.class);
    }

    public static PermissionSchemeManager getPermissionSchemeManager() {
        return getComponent(PermissionSchemeManager.class);
    }

    public static ProjectComponentManager getProjectComponentManager() {
        return getComponent(ProjectComponentManager.class);
    }

    public static RendererManager getRendererManager() {
        return getComponent(RendererManager.class);
    }

    public static UserPreferencesManager getUserPreferencesManager() {
        return getComponent(UserPreferencesManager.class);
    }

    public static VersionManager getVersionManager() {
        return getComponent(VersionManager.class);
    }

    public static WorkflowManager getWorkflowManager() {
        return getComponent(WorkflowManager.class);
    }

    public static WorkflowSchemeManager getWorkflowSchemeManager() {
        return getComponent(WorkflowSchemeManager.class);
    }

    public static I18nHelper.BeanFactory getI18nHelperFactory() {
        return getComponent(I18nHelper.BeanFactory.class);
    }

    /** The stand-in has no OSGi container: the host's component of the type. */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        // Jira looks this up among the plugins' OSGi services; here it is the same map as
        // getComponent.
        return getComponent(type);
    }
}
