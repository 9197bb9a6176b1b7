// Stand-in for Jira's TransitionOptions: how a transition runs; Jira hands them in the transient variable
// "transitionOptions" (none there: an ordinary transition by a user).
package com.atlassian.jira.workflow;

import java.util.Map;

public class TransitionOptions {
    private final boolean automaticTransition;

    public TransitionOptions(boolean automaticTransition) {
        this.automaticTransition = automaticTransition;
    }

    public boolean isAutomaticTransition() {
        return automaticTransition;
    }

    public static TransitionOptions toTransitionOptions(Map transientVars) {
        Object options = transientVars == null ? null : transientVars.get("transitionOptions");
        return options instanceof TransitionOptions ? (TransitionOptions) options : new TransitionOptions(false);
    }
}
