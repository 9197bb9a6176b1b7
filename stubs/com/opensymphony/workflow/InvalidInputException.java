// Stand-in for the workflow engine's InvalidInputException: field errors and generic errors of a transition.
package com.opensymphony.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InvalidInputException extends Exception {
    private final Map<String, String> errors = new LinkedHashMap<>();
    private final List<String> genericErrors = new ArrayList<>();

    public Map<String, String> getErrors() {
        return errors;
    }

    public List<String> getGenericErrors() {
        return genericErrors;
    }
}
