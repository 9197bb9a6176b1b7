// Stand-in for Jira's workflow editor model of a workflow: its name and its transitions, ordered by id.
package com.atlassian.jira.workflow.edit;

import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class Workflow {
    private final String name;
    private final List<ActionDescriptor> actions;

    public Workflow(String name, Collection<ActionDescriptor> actions) {
        this.name = name;
        this.actions = new ArrayList<>(actions);
        this.actions.sort(Comparator.comparingInt(ActionDescriptor::getId));
    }

    public String getName() {
        return name;
    }

    public Collection<ActionDescriptor> getAllActions() {
        return actions;
    }
}
