/*
 * Adds to the blueprint context a ready-made macro parameter fragment named authors that holds the
 * creating user's key, for the blueprint template to insert.
 */
package com.norvonex.confluence.quiz.blueprint;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

public class BlueprintContextProvider extends AbstractBlueprintContextProvider {
    @Override
    protected BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext) {
        // Uses the user key's string value, not the username.
        String authorUserKey = AuthenticatedUserThreadLocal.get().getKey().getStringValue();
        blueprintContext.put("parameter-authors", "<ac:parameter ac:name=\"authors\">" + authorUserKey + "</ac:parameter>");
        return blueprintContext;
    }
}
