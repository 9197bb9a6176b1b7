// Stand-in for Jira's JiraServiceContextImpl: the user and the errors of a service call.
package com.atlassian.jira.bc;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

public class JiraServiceContextImpl {
    private final ApplicationUser user;
    private final ErrorCollection errorCollection;

    public JiraServiceContextImpl(ApplicationUser user, ErrorCollection errorCollection) {
        this.user = user;
        this.errorCollection = errorCollection;
    }

    /** The texts in the user's locale. */
    public I18nHelper getI18nBean() {
        return ComponentAccessor.getI18nHelperFactory().getInstance(user);
    }
}
