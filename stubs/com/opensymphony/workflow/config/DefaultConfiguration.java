// Stand-in for the workflow engine's DefaultConfiguration: the one Configuration that transitions hand on.
package com.opensymphony.workflow.config;

public class DefaultConfiguration extends Configuration {
    public static final DefaultConfiguration INSTANCE = new DefaultConfiguration();
}
