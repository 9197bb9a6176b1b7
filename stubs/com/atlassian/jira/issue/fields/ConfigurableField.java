// Stand-in for Jira's ConfigurableField: a field that field configuration schemes are made for.
package com.atlassian.jira.issue.fields;

public interface ConfigurableField extends OrderableField {
}
