// Stand-in for Jira's AbstractWorkflowModuleDescriptor: a workflow module of a plugin with its implementation class,
// its factory (made through the plugin's wiring) and its velocity resources, rendered with the factory's parameters.
package com.atlassian.jira.plugin.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public abstract class AbstractWorkflowModuleDescriptor extends AbstractModuleDescriptor {
    private static VelocityEngine velocity;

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
        VelocityContext context = new VelocityContext();
        if (factory != null) {
            for (Map.Entry<String, ?> param : factory.getVelocityParams(resourceName, descriptor).entrySet()) {
                context.put(param.getKey(), param.getValue());
            }
        }
        StringWriter html = new StringWriter();
        engine().mergeTemplate(location, "UTF-8", context, html);
        return html.toString();
    }

    private static synchronized VelocityEngine engine() {
        if (velocity == null) {
            Properties properties = new Properties();
            properties.setProperty("resource.loader", "class");
            properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            properties.setProperty("input.encoding", "UTF-8");
            properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
            properties.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
            VelocityEngine engine = new VelocityEngine();
            engine.init(properties);
            velocity = engine;
        }
        return velocity;
    }
}
