// Stand-in for Jira's AbstractJiraCondition: the base of a plugin's workflow conditions.
package com.atlassian.jira.workflow.condition;

import com.opensymphony.workflow.Condition;

public abstract class AbstractJiraCondition implements Condition {
}
