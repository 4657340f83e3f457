// Stand-in for Confluence: the base of web conditions that look at the web interface context.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public abstract class BaseConfluenceCondition implements Condition {
    public static final String CONTEXT_KEY = "webInterfaceContext";

    public void init(Map<String, String> params) {
    }

    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay((WebInterfaceContext) context.get(CONTEXT_KEY));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
