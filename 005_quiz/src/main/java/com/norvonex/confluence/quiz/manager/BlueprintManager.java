/*
 * Resolves the content blueprint id for a blueprint module key in a given space. It loads the
 * space, then asks the blueprint web item service for the create-content web items offered there
 * to the current thread's user, passing that user's i18n and documentation beans. It scans those
 * items for one whose module complete key equals the requested key. The first match's blueprint id
 * is returned as a string; no match, or any failure along the way, gives null.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.plugins.createcontent.rest.BlueprintWebItemService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.DocumentationBeanFactory;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlueprintManager {

    private final static Logger log = LoggerFactory.getLogger(BlueprintManager.class);

    private SpaceManager spaceManager;
    private BlueprintWebItemService blueprintWebItemService;
    private I18NBeanFactory i18NBeanFactory;
    private DocumentationBeanFactory documentationBeanFactory;

    public BlueprintManager(SpaceManager spaceManager,
                            BlueprintWebItemService blueprintWebItemService,
                            I18NBeanFactory i18NBeanFactory,
                            DocumentationBeanFactory documentationBeanFactory) {
        this.spaceManager = spaceManager;
        this.blueprintWebItemService = blueprintWebItemService;
        this.i18NBeanFactory = i18NBeanFactory;
        this.documentationBeanFactory = documentationBeanFactory;
    }

    public String getBlueprintId(String blueprintKey, String spaceKey) {
        try {
            Space space = spaceManager.getSpace(spaceKey);
            List entities = blueprintWebItemService.getCreateContentWebItems(
                    space,
                    i18NBeanFactory.getI18NBean(),
                    documentationBeanFactory.getDocumentationBean(),
                    AuthenticatedUserThreadLocal.get()
            );

            // Web items are accessed reflectively
            for (Object entity : entities) {
                // Both getters are looked up by name on each item's runtime class, so an item
                // lacking them throws. The whole lookup then ends in the catch below with null,
                // rather than skipping that item; a null blueprintKey likewise ends there.
                Object blueprintModuleCompleteKey = entity.getClass().getMethod("getBlueprintModuleCompleteKey").invoke(entity);
                if (blueprintKey.equals(blueprintModuleCompleteKey)) {
                    return entity.getClass().getMethod("getContentBlueprintId").invoke(entity).toString();
                }
            }
        } catch (Exception e) {
            log.error("Failed to get blueprint id", e);
        }

        return null;
    }

}
