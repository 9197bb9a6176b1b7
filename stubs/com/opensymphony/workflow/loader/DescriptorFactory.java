// Stand-in for the workflow engine's DescriptorFactory: makes new, empty descriptors.
package com.opensymphony.workflow.loader;

public class DescriptorFactory {
    private static final DescriptorFactory FACTORY = new DescriptorFactory();

    public static DescriptorFactory getFactory() {
        return FACTORY;
    }

    public ConditionDescriptor createConditionDescriptor() {
        return new ConditionDescriptor();
    }

    public ConditionsDescriptor createConditionsDescriptor() {
        return new ConditionsDescriptor();
    }

    public FunctionDescriptor createFunctionDescriptor() {
        return new FunctionDescriptor();
    }

    public ValidatorDescriptor createValidatorDescriptor() {
        return new ValidatorDescriptor();
    }
}
