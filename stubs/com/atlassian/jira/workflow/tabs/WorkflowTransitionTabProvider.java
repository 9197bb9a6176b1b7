// Stand-in for Jira's WorkflowTransitionTabProvider: the tabs of a transition in the workflow editor (conditions,
// validators, post functions, from Jira's own module of transition tabs, and the bundled triggers plugin's tab),
// each with the count of its entries.
package com.atlassian.jira.workflow.tabs;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the same four tabs for every transition. Jira instead collects the enabled transition-tab
 * modules from its plugin system, so a plugin's own tab can appear there but never here.
 */
public class WorkflowTransitionTabProvider {
    private static final Plugin TABS = new Plugin("com.atlassian.jira.plugin.system.workfloweditor.transition.tabs",
            "Workflow transition tabs", null);
    private static final Plugin TRIGGERS = new Plugin("com.atlassian.jira.plugins.jira-transition-triggers-plugin",
            "Transition triggers", null);

    public List<WorkflowTransitionTab> getTabs(ActionDescriptor action, JiraWorkflow workflow) {
        List<WorkflowTransitionTab> tabs = new ArrayList<>();
        int conditions = action.getRestriction() == null || action.getRestriction().getConditionsDescriptor() == null ? 0
                : countConditions(action.getRestriction().getConditionsDescriptor());
        tabs.add(new WorkflowTransitionTab("conditions", conditions));
        tabs.add(new WorkflowTransitionTab("validators", action.getValidators().size()));
        int postFunctions = action.getUnconditionalResult() == null ? 0 : action.getUnconditionalResult().getPostFunctions().size();
        tabs.add(new WorkflowTransitionTab("postfunctions", postFunctions));
        String triggers = action.getMetaAttributes().get("jira.autotransitions.triggerdefinitions");
        tabs.add(new WorkflowTransitionTab(TRIGGERS, "triggers-transitions-tab",
                triggers == null ? 0 : new JSONObject(triggers).optJSONArray("triggerDefinitions", new JSONArray()).length()));
        return tabs;
    }

    private static int countConditions(ConditionsDescriptor block) {
        int count = 0;
        for (Object entry : block.getConditions()) {
            count += entry instanceof ConditionsDescriptor ? countConditions((ConditionsDescriptor) entry) : 1;
        }
        return count;
    }

    public static class WorkflowTransitionTab {
        private final ModuleDescriptor module;
        private final String count;

        WorkflowTransitionTab(String moduleKey, int count) {
            this(TABS, moduleKey, count);
        }

        WorkflowTransitionTab(Plugin plugin, String moduleKey, int count) {
            this.module = new AbstractModuleDescriptor(plugin, moduleKey) {
            };
            this.count = Integer.toString(count);
        }

        public ModuleDescriptor getModule() {
            return module;
        }

        public String getCount() {
            return count;
        }
    }
}
