// Stand-in for Jira's PortalPageManager: reads the dashboards that the DefaultPortalPageManager keeps.
package com.atlassian.jira.portal;

import com.atlassian.jira.component.ComponentAccessor;

public class PortalPageManager {
    public PortalPage getPortalPageById(Long portalPageId) {
        return ComponentAccessor.getComponent(DefaultPortalPageManager.class).getPortalPageById(portalPageId);
    }
}
