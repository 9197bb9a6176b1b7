/*
 * Workflow validator that reads the issue and the toHtml and messageType arguments and only writes
 * them to the debug log. No path in validate throws InvalidInputException, so it never blocks a
 * transition by itself.
 */
package com.telberia.jira.plugins.extender.workflows.validators;

import com.atlassian.jira.issue.Issue;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation {@link Validator} for the workflow validator function
 * "Format Validation Message"
 */
public class FormatValidationMessage implements Validator {

    private final static Logger log = Logger.getLogger(FormatValidationMessage.class);

    public FormatValidationMessage(){

    }

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps)
            throws InvalidInputException {

        // The issue is used only for the debug message below.
        final Issue issue = (Issue) transientVars.get("issue");

        final String toHtml = (String) args.get("toHtml");

        final String messageType = (String) args.get("messageType");

        if (log.isDebugEnabled()) {
            log.debug("FormatValidationMessage issue: "+ issue.getKey() + " toHtml: "+ toHtml + " messageType: " + messageType);
        }
    }
}
