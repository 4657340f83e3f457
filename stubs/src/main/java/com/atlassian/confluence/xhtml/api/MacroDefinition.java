// Stand-in for Confluence: a macro as it stands in storage format.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroDefinition {
    private String name;
    private MacroBody body;
    private String defaultParameterValue;
    private Map<String, String> parameters;
    private String macroId;

    public MacroDefinition() {
        this(null, null, null, new LinkedHashMap<>());
    }

    public MacroDefinition(String name, MacroBody body, String defaultParameterValue, Map<String, String> parameters) {
        this.name = name;
        this.body = body;
        this.defaultParameterValue = defaultParameterValue;
        this.parameters = parameters == null ? new LinkedHashMap<>() : parameters;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MacroBody getBody() {
        return body;
    }

    public void setBody(MacroBody body) {
        this.body = body;
    }

    public String getBodyText() {
        return body == null ? "" : Streamables.writeToString(body.getStorageBodyStream());
    }

    public String getDefaultParameterValue() {
        return defaultParameterValue;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /** A macro with a name is valid. */
    public boolean isValid() {
        return name != null && !name.isEmpty();
    }

    /** Sets a parameter from its typed value, written back as its text. */
    public void setTypedParameter(String name, Object value) {
        parameters.put(name, value == null ? null : String.valueOf(value));
    }

    public com.atlassian.fugue.Option<MacroId> getMacroId() {
        return com.atlassian.fugue.Option.option(macroId == null ? null : MacroId.fromString(macroId));
    }

    public void setMacroId(String macroId) {
        this.macroId = macroId;
    }
}
