// Stand-in for Jira's Issue.
package com.atlassian.jira.issue;

import java.util.Collection;

public interface Issue {
    boolean isSubTask();

    Issue getParentObject();

    Collection<Issue> getSubTaskObjects();
}
