// Stand-in for the workflow engine's InvalidInputException: field errors and generic errors of a transition.
package com.opensymphony.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InvalidInputException extends WorkflowException {
    private final Map<String, String> errors = new LinkedHashMap<>();
    private final List<String> genericErrors = new ArrayList<>();

    public InvalidInputException() {
        super("Invalid input");
    }

    /** A generic error with this message. */
    public InvalidInputException(String message) {
        super(message);
        genericErrors.add(message);
    }

    /** Carries on the errors gathered in another exception. */
    public InvalidInputException(InvalidInputException errors) {
        super("Invalid input: " + errors.getGenericErrors() + " " + errors.getErrors());
        this.errors.putAll(errors.getErrors());
        this.genericErrors.addAll(errors.getGenericErrors());
    }

    public void addError(String error) {
        genericErrors.add(error);
    }

    public void addError(String field, String error) {
        errors.put(field, error);
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public List<String> getGenericErrors() {
        return genericErrors;
    }
}
