// Stand-in for Jira's Option: one option of a select field (with child options in a cascading field).
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Option {
    Long getOptionId();

    Long getSequence();

    String getValue();

    Boolean getDisabled();

    List<Option> getChildOptions();
}
