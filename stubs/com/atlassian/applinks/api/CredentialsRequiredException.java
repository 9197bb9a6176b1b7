// Stand-in for the application links API's CredentialsRequiredException: the link needs credentials it lacks.
package com.atlassian.applinks.api;

public class CredentialsRequiredException extends Exception {
    public CredentialsRequiredException(String message) {
        super(message);
    }
}
