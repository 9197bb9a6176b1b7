// Stand-in for Seraph's Authenticator: the authenticator the security configuration names.
package com.atlassian.seraph.auth;

public interface Authenticator {
}
