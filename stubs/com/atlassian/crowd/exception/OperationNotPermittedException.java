// Stand-in for Crowd's OperationNotPermittedException.
package com.atlassian.crowd.exception;

/**
 * Crowd's own class extends CrowdException, not Exception.
 */
public class OperationNotPermittedException extends Exception {
    public OperationNotPermittedException(String message) {
        super(message);
    }
}
