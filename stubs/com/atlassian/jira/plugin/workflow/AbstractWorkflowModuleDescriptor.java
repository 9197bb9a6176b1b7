// Stand-in for Jira's AbstractWorkflowModuleDescriptor: a workflow module of a plugin with its implementation class,
// its factory (made through the plugin's wiring) and its velocity resources, rendered with the factory's parameters.
package com.atlassian.jira.plugin.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import standin.VelocityViews;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public abstract class AbstractWorkflowModuleDescriptor extends AbstractModuleDescriptor {
    private final Class<?> implementationClass;
    private final Class<?> factoryClass;
    private final Map<String, String> resources;
    private WorkflowPluginFactory module;

    protected AbstractWorkflowModuleDescriptor(Plugin plugin, String key, String name, String description, Class<?> implementationClass,
            Class<?> factoryClass, Map<String, String> resources) {
        super(plugin, key, name, description);
        this.implementationClass = implementationClass;
        this.factoryClass = factoryClass;
        this.resources = resources == null ? Collections.<String, String>emptyMap() : new HashMap<>(resources);
    }

    public Class<?> getImplementationClass() {
        return implementationClass;
    }

    /** The module's factory, made once through the plugin's wiring; null for a module without one. */
    public synchronized WorkflowPluginFactory getModule() {
        if (module == null && factoryClass != null) {
            module = (WorkflowPluginFactory) ComponentAccessor.getComponent(AutowireCapableBeanFactory.class).createBean(factoryClass);
        }
        return module;
    }

    /** The velocity resource ("input-parameters", "edit-parameters" or "view") rendered with the factory's parameters; null without it. */
    public String getHtml(String resourceName, AbstractDescriptor descriptor) {
        String location = resources.get(resourceName);
        if (location == null) {
            return null;
        }
        WorkflowPluginFactory factory = getModule();
        Map<String, ?> params = factory == null ? Collections.<String, Object>emptyMap() : factory.getVelocityParams(resourceName, descriptor);
        return VelocityViews.render(location, params);
    }
}
