// Stand-in for Crowd's DirectoryInstantiationException.
package com.atlassian.crowd.exception;

/**
 * Crowd's own class extends CrowdException, not Exception.
 */
public class DirectoryInstantiationException extends Exception {
    public DirectoryInstantiationException(String message) {
        super(message);
    }
}
