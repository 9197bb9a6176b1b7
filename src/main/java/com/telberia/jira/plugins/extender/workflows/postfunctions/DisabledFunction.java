/*
 * Post function whose execute returns at once and leaves the issue, the transient variables and
 * the property set as they were.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

public class DisabledFunction extends AbstractJiraFunctionProvider {


    public void execute(Map transientVars, Map args, PropertySet ps) {
    }

}
