/*
 * Workflow condition that never blocks a transition: passesCondition ignores the issue, arguments
 * and property set and returns true in every case.
 */
package com.telberia.jira.plugins.extender.workflows.conditions;

import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

public class AddNotes extends AbstractJiraCondition {

    @Override
    public boolean passesCondition(final Map transientVars, final Map args, final PropertySet ps)
    {
        // this condition always returns true
        return true;
    }
}
