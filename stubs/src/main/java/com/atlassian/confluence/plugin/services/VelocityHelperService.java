// Stand-in for Confluence: renders a velocity template of the calling plugin.
package com.atlassian.confluence.plugin.services;

import java.util.Map;

public interface VelocityHelperService {
    String getRenderedTemplate(String templateName, Map<String, Object> context);
}
