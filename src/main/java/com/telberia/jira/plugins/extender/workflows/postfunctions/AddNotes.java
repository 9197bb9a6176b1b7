/*
 * Workflow post-function whose execute does nothing at run time; the notes it carries are only
 * stored and shown by the factory that configures it.
 */
package com.telberia.jira.plugins.extender.workflows.postfunctions;

import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 * Post-function without any runtime action; its notes are configured and
 * displayed through {@link AddNotesFactory}.
 */
public class AddNotes extends AbstractJiraFunctionProvider {

	public void execute(Map transientVars, Map args, PropertySet ps) {
        
	}
    
	}
