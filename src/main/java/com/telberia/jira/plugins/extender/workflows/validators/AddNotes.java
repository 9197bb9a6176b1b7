/*
 * Validator whose validate body is empty, so it never rejects a transition; AddNotesFactory
 * handles its configuration and display.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.Map;

public class AddNotes implements Validator {

	public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException {
	}

}
