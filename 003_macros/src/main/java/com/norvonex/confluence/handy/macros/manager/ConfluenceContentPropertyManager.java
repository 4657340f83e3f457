package com.norvonex.confluence.handy.macros.manager;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;

import java.util.Optional;

/**
 * This interface describes the interaction with content properties.
 */
public interface ConfluenceContentPropertyManager {
    /**
     * This method allows getting the {@link JsonContentProperty} object by the page ID and
     * the content property key.
     *
     * @param contentId The page id.
     * @param key       The content property key.
     * @return The content property by the page ID and the content property key.
     */
    Optional<JsonContentProperty> getContentProperty(final long contentId, final String key);

    /**
     * This method checks if the content property key is exist on the page.
     *
     * @param contentId The page id.
     * @param key       The content property key.
     * @return True or false.
     */
    boolean isContentPropertyExists(final long contentId, final String key);

    /**
     * This method allows creating the content property on the page.
     *
     * @param content The page where need to create the content property.
     * @param key     The content property key.
     * @param value   The content property value.
     */
    void createContentProperty(final Content content, final String key, final JsonString value);

    /**
     * The method updates the value of the content property within the page.
     *
     * @param content The page with content property.
     * @param key     The content property key.
     * @param value   The new value for the content property.
     */
    void updateContentProperty(final Content content, final String key, final JsonString value);

    /**
     * This method allows deleting the content property from the page.
     *
     * @param contentId The page id.
     * @param key       The content property key.
     */
    void deleteContentProperty(final long contentId, final String key);

}
