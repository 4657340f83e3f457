// Stand-in for Confluence: helpers for macros.
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.Map;

import standin.Velocity;

public class MacroUtils {
    public static Map<String, Object> defaultVelocityContext() {
        return Velocity.defaultContext();
    }
}
