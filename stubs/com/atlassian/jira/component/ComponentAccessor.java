// Stand-in for Jira's ComponentAccessor: one instance of each host component, made on first use.
// A test or a try may hand in its own instance of a host component (putComponent) before the start.
package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.util.UserManager;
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
        if (component == null && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
            try {
                component = type.getConstructor().newInstance();
                components.put(type, component);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return type.cast(component);
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return getComponent(type);
    }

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
}
