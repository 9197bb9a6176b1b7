// Stand-in for Jira's ShareRights: what a share permission allows, viewing or viewing and editing.
package com.atlassian.jira.sharing.rights;

public enum ShareRights {
    VIEW, VIEW_EDIT
}
