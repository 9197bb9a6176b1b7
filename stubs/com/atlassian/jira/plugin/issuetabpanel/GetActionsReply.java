// Stand-in for Jira's GetActionsReply: the entries a tab shows.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class GetActionsReply {
    private final List<IssueAction> actions;

    private GetActionsReply(List<IssueAction> actions) {
        this.actions = Collections.unmodifiableList(actions);
    }

    public static GetActionsReply create(Iterable<? extends IssueAction> actions) {
        List<IssueAction> list = new ArrayList<>();
        for (IssueAction action : actions) {
            list.add(action);
        }
        return new GetActionsReply(list);
    }

    public static GetActionsReply create(IssueAction... actions) {
        return new GetActionsReply(new ArrayList<>(Arrays.asList(actions)));
    }

    public List<IssueAction> actions() {
        return actions;
    }
}
