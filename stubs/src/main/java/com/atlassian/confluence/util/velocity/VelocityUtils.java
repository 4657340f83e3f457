// Stand-in for Confluence: renders the calling plugin's velocity templates.
package com.atlassian.confluence.util.velocity;

import java.util.Map;

import standin.Velocity;

public class VelocityUtils {
    public static String getRenderedTemplate(String templateName, Map<?, ?> context) {
        return Velocity.render(templateName, context);
    }
}
