// Stand-in for Jira's LazyLoadedOption: the option object the OptionsManager hands out; its children come
// from the OptionsManager when asked for.
package com.atlassian.jira.issue.customfields.option;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;

import java.util.List;

/**
 * Keeps its values in plain fields rather than in a stored row as Jira's does, so the setters
 * change only this object and store nothing.
 */
public class LazyLoadedOption implements Option {
    private final Long optionId;
    private volatile Long sequence;
    private volatile String value;
    private volatile Boolean disabled;

    public LazyLoadedOption(Long optionId, Long sequence, String value, Boolean disabled) {
        this.optionId = optionId;
        this.sequence = sequence;
        this.value = value;
        this.disabled = disabled;
    }

    @Override
    public Long getOptionId() {
        return optionId;
    }

    @Override
    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public List<Option> getChildOptions() {
        return ComponentAccessor.getComponent(OptionsManager.class).findByParentId(optionId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Option && optionId.equals(((Option) other).getOptionId());
    }

    @Override
    public int hashCode() {
        return optionId.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
