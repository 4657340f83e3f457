/*
 * Holds Confluence page content, a content template, or both, and exposes each as an Optional. The
 * static factory is the only way to build one. It returns null when both arguments are null, so
 * any instance holds at least one of the two. Equality and hash code compare both fields
 * null-safely.
 */
package com.norvonex.confluence.handy.macros.macro.reminder.dto;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.template.ContentTemplate;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

public class ConfluenceContent {

    private final Content content;
    private final ContentTemplate contentTemplate;

    private ConfluenceContent(Content content, ContentTemplate contentTemplate) {
        this.content = content;
        this.contentTemplate = contentTemplate;
    }

    /**
     * Example: (null, template) gives an instance whose getContentOptional is empty. (null, null)
     * gives null itself, which callers must check before use.
     */
    public static ConfluenceContent getInstance(@Nullable Content content, @Nullable ContentTemplate contentTemplate) {
        if (Objects.isNull(content) && Objects.isNull(contentTemplate)) {
            return null;
        }

        return new ConfluenceContent(content, contentTemplate);
    }

    public Optional<Content> getContentOptional() {
        return Optional.ofNullable(content);
    }

    public Optional<ContentTemplate> getContentTemplateOptional() {
        return Optional.ofNullable(contentTemplate);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConfluenceContent)) return false;

        ConfluenceContent that = (ConfluenceContent) o;

        if (!Objects.equals(content, that.content)) return false;
        return Objects.equals(contentTemplate, that.contentTemplate);
    }

    @Override
    public int hashCode() {
        // Hash is 31 times the content hash plus the template hash, with a null field counting as
        // 0, consistent with equals.
        int result = content != null ? content.hashCode() : 0;
        result = 31 * result + (contentTemplate != null ? contentTemplate.hashCode() : 0);
        return result;
    }
}
