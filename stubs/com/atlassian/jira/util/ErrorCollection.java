// Stand-in for Jira's ErrorCollection: field errors, general error messages and the reasons of a failed operation.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is a concrete class here, whereas in Jira ErrorCollection is an interface and
 * SimpleErrorCollection is its usual implementation.
 */
public class ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<>();
    private final List<String> errorMessages = new ArrayList<>();
    private final Set<Reason> reasons = EnumSet.noneOf(Reason.class);

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    /** Errors by field name. */
    public Map<String, String> getErrors() {
        return errors;
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public Set<Reason> getReasons() {
        return reasons;
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }

    /**
     * This stub has only VALIDATION_FAILED, whereas Jira's Reason enum also has other reasons such
     * as NOT_FOUND and FORBIDDEN.
     */
    public enum Reason {
        VALIDATION_FAILED
    }
}
