// Stand-in for Jira's DefaultEventTypeManager: the event type manager as its implementation class (same event types).
package com.atlassian.jira.event.type;

public class DefaultEventTypeManager extends EventTypeManager {
}
