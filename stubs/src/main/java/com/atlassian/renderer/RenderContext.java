// Stand-in for the Atlassian renderer: the context of one render.
package com.atlassian.renderer;

public class RenderContext {
    public static final String DISPLAY = "display";
    public static final String PREVIEW = "preview";
    public static final String PDF = "pdf";
    public static final String WORD = "word";
    public static final String EMAIL = "email";

    private String outputType = DISPLAY;
    private final java.util.Map<Object, Object> params = new java.util.HashMap<>();

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    /** Values the caller of a render hands on to the macros. */
    public java.util.Map<Object, Object> getParams() {
        return params;
    }

    /** A value another part of the host put in the context, e.g. "scaffoldEditAction" while a form edits the page. */
    public Object getParam(Object key) {
        return params.get(key);
    }

    public void addParam(Object key, Object value) {
        params.put(key, value);
    }
}
