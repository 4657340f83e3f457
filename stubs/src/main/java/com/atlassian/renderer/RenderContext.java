// Stand-in for the Atlassian renderer: the context of one render.
package com.atlassian.renderer;

public class RenderContext {
    public static final String DISPLAY = "display";
    public static final String PREVIEW = "preview";
    public static final String PDF = "pdf";
    public static final String WORD = "word";
    public static final String EMAIL = "email";

    private String outputType = DISPLAY;

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }
}
