// Stand-in for Seraph's SecurityConfigFactory: the host's one SecurityConfig.
package com.atlassian.seraph.config;

import com.atlassian.jira.component.ComponentAccessor;

public final class SecurityConfigFactory {
    private SecurityConfigFactory() {
    }

    public static SecurityConfig getInstance() {
        return ComponentAccessor.getComponent(SecurityConfig.class);
    }
}
