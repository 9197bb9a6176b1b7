// Stand-in for Seraph's SecurityConfig: the stand-in authenticates with a DefaultAuthenticator.
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;

public class SecurityConfig {
    private final Authenticator authenticator = new DefaultAuthenticator();

    public Authenticator getAuthenticator() {
        return authenticator;
    }
}
