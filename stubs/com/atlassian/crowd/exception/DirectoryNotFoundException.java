// Stand-in for Crowd's DirectoryNotFoundException.
package com.atlassian.crowd.exception;

/**
 * Crowd's own class extends ObjectNotFoundException, not Exception.
 */
public class DirectoryNotFoundException extends Exception {
    public DirectoryNotFoundException(String message) {
        super(message);
    }
}
