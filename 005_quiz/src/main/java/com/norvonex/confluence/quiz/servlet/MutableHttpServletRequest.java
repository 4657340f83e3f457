/*
 * Wraps a request so that each setAttribute call also records the value's string form as a
 * parameter override. Every parameter read method checks these overrides before the wrapped
 * request. The overrides live only in this wrapper, so only code handed this object sees them.
 */
package com.norvonex.confluence.quiz.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A request whose attributes also stand as its parameters downstream, so an attribute set here
 * replaces the parameter of the same name (e.g. the real attachment id for its descriptor).
 */
public class MutableHttpServletRequest extends HttpServletRequestWrapper {
    /**
     * Keyed by attribute name; setting the same name again replaces the earlier value.
     */
    private final Map<String, String> overrides = new HashMap<>();

    public MutableHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    @Override
    public void setAttribute(String name, Object value) {
        super.setAttribute(name, value);
        // A null value is stored as the text "null" and is then returned as that parameter.
        overrides.put(name, String.valueOf(value));
    }

    @Override
    public String getParameter(String name) {
        return overrides.containsKey(name) ? overrides.get(name) : super.getParameter(name);
    }

    @Override
    public String[] getParameterValues(String name) {
        // An override always gives exactly one value, hiding every value the wrapped request had
        // under that name.
        return overrides.containsKey(name) ? new String[]{overrides.get(name)} : super.getParameterValues(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Copies the wrapped map, which may not be modifiable, and then lays the overrides over
        // it.
        Map<String, String[]> parameters = new HashMap<>(super.getParameterMap());
        for (Map.Entry<String, String> override : overrides.entrySet()) {
            parameters.put(override.getKey(), new String[]{override.getValue()});
        }
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        // Built from the merged map, so names that exist only as overrides are listed too.
        return Collections.enumeration(getParameterMap().keySet());
    }
}
