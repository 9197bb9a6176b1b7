// Stand-in for the workflow engine's TypeResolver: makes the condition, validator or function named by args "class.name".
package com.opensymphony.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import java.util.Map;

/**
 * Builds conditions, validators and functions from the class named in args "class.name", through
 * Spring's AutowireCapableBeanFactory when the host has one, else the no-argument constructor; any
 * failure, a wrong type included, becomes a WorkflowException.
 */
public class TypeResolver {
    private static final TypeResolver RESOLVER = new TypeResolver();

    public static TypeResolver getResolver() {
        return RESOLVER;
    }

    /** type is the module key or "class"; the class comes from args "class.name" either way. */
    public Condition getCondition(String type, Map args) throws WorkflowException {
        return create(Condition.class, args);
    }

    public Validator getValidator(String type, Map args) throws WorkflowException {
        return create(Validator.class, args);
    }

    public FunctionProvider getFunction(String type, Map args) throws WorkflowException {
        return create(FunctionProvider.class, args);
    }

    private <T> T create(Class<T> kind, Map args) throws WorkflowException {
        Object className = args == null ? null : args.get("class.name");
        if (className == null) {
            throw new WorkflowException("No class.name given for a " + kind.getSimpleName());
        }
        try {
            Class<?> cls = Class.forName(className.toString().trim(), true, loader());
            AutowireCapableBeanFactory factory = ComponentAccessor.getComponent(AutowireCapableBeanFactory.class);
            Object object = factory != null ? factory.createBean(cls) : cls.getConstructor().newInstance();
            return kind.cast(object);
        } catch (ClassCastException e) {
            throw new WorkflowException(className + " is not a " + kind.getSimpleName(), e);
        } catch (Exception e) {
            throw new WorkflowException("Cannot create " + className + ": " + e, e);
        }
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : TypeResolver.class.getClassLoader();
    }
}
