// Stand-in for the Atlassian renderer: how a macro body is rendered.
package com.atlassian.renderer.v2;

public class RenderMode {
    public static final RenderMode ALL = new RenderMode("ALL");
    public static final RenderMode NO_RENDER = new RenderMode("NO_RENDER");

    private final String name;

    private RenderMode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
