// Stand-in for XWork: the base of actions, with their errors.
package com.opensymphony.xwork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActionSupport implements Action {
    private final List<String> actionErrors = new ArrayList<>();
    private final Map<String, List<String>> fieldErrors = new LinkedHashMap<>();

    public String execute() throws Exception {
        return SUCCESS;
    }

    public String doDefault() throws Exception {
        return INPUT;
    }

    public void addActionError(String message) {
        actionErrors.add(message);
    }

    public void addFieldError(String field, String message) {
        fieldErrors.computeIfAbsent(field, f -> new ArrayList<>()).add(message);
    }

    public Collection<String> getActionErrors() {
        return actionErrors;
    }

    public Map<String, List<String>> getFieldErrors() {
        return fieldErrors;
    }

    public boolean hasActionErrors() {
        return !actionErrors.isEmpty();
    }

    public boolean hasFieldErrors() {
        return !fieldErrors.isEmpty();
    }

    public boolean hasErrors() {
        return hasActionErrors() || hasFieldErrors();
    }

    /**
     * Gives the key itself in this stub, unlike XWork, which first looks the key up in the
     * action's resource bundles.
     */
    public String getText(String key) {
        return key;
    }
}
