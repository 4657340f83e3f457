/*
 * Removes talks from page bodies once they are resolved. updatePage saves a new version in which
 * every talk macro carrying the given comment id is replaced by nothing. resolveSuggestion handles
 * suggestion markers: a declined suggestion has its marker tags stripped, otherwise the marked
 * text is replaced with the first reply's text. updatePage and the accept path both follow the
 * space's revisions setting for version comment, last-modifier update and event suppression.
 */
package com.norvonex.confluence.talk.manager;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.highlight.SelectionStorageFormatModifier;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.message.I18nResolver;
import com.norvonex.confluence.talk.ao.service.DefaultTalkCommentService;
import com.norvonex.confluence.talk.ao.service.TalkSettingsService;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.Reply;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

@Component
public class ResolveTalkManager {
    /**
     * Regex for a marker with the given ref and any content. The lazy .*? stops at the first
     * closing tag, so adjacent markers for the same id match separately.
     */
    public static final String MARKER = "<ac:inline-comment-marker ac:ref=\"%s\">.*?</ac:inline-comment-marker>";
    private PageManager pageManager;
    private XhtmlContent xhtmlContent;
    private I18nResolver i18n;
    private SelectionStorageFormatModifier selectionStorageFormatModifier;
    private TalkSettingsService talkSettingsService;

    public ResolveTalkManager(PageManager pageManager,
                              XhtmlContent xhtmlContent,
                              I18nResolver i18n,
                              SelectionStorageFormatModifier selectionStorageFormatModifier, TalkSettingsService talkSettingsService) {
        this.pageManager = pageManager;
        this.xhtmlContent = xhtmlContent;
        this.i18n = i18n;
        this.selectionStorageFormatModifier = selectionStorageFormatModifier;
        this.talkSettingsService = talkSettingsService;
    }

    public void updatePage(AbstractPage page, final String commentId) {
        boolean isRevisionsEnabled = talkSettingsService.isRevisionsEnabled(page.getSpaceKey());
        // Kept so the version comment can be restored when revisions are disabled.
        String prevComment = page.getVersionComment();
        DefaultSaveContext saveContext = DefaultSaveContext.builder()
                .suppressNotifications(true)
                .updateLastModifier(isRevisionsEnabled)
                .suppressEvents(!isRevisionsEnabled)
                .build();

        // saveNewVersion hands the content to modify, so the macro removal is applied to the body
        // that is actually saved.
        pageManager.saveNewVersion(page, new Modification<AbstractPage>() {
            @Override
            public void modify(AbstractPage content) {
                try {
                    ConversionContext context = new DefaultConversionContext(content.toPageContext());
                    // Every macro definition in the body is passed through the replacer, and the
                    // string it returns takes the macro's place.
                    content.setBodyAsString(xhtmlContent.replaceMacroDefinitionsWithString(content.getBodyAsString(), context,
                            new TalkMacroDefinitionReplacer(commentId, context)));
                } catch (XhtmlException e) {
                    e.printStackTrace();
                }
            }
        }, saveContext);

        if (isRevisionsEnabled) {
            page.setVersionComment(i18n.getText("com.norvonex.confluence.talk.resolve.page.version.comment"));
        } else {
            page.setVersionComment(prevComment);
        }
    }

    /**
     * Only a status equal to SUGGESTION_DECLINED strips the marker. Any other value, null
     * included, takes the accept path.
     */
    public void resolveSuggestion(AbstractPage page, final Comment comment, Integer suggestionStatus) {
        if (DefaultTalkCommentService.SUGGESTION_DECLINED.equals(suggestionStatus)) {
            try {
                String prevComment = page.getVersionComment();
                // The current time is given as the fetch time. The filter accepts only element
                // nodes whose ac:ref equals the comment id, so other talks' markers are rejected
                // and stay in place.
                selectionStorageFormatModifier.stripTags(page.getId(), System.currentTimeMillis(), new NodeFilter() {
                    @Override
                    public short acceptNode(Node n) {
                        if (n.getNodeType() == Node.ELEMENT_NODE && n.hasAttributes() && n.getAttributes().getNamedItem("ac:ref") != null) {
                            String ref = n.getAttributes().getNamedItem("ac:ref").getNodeValue();
                            return ref.equals(comment.getId()) ? NodeFilter.FILTER_ACCEPT : NodeFilter.FILTER_REJECT;
                        }
                        return NodeFilter.FILTER_REJECT;
                    }
                });
                page.setVersionComment(prevComment);
            } catch (Exception e) {
                // Any failure while stripping becomes an unchecked exception that names the page
                // id.
                throw new RuntimeException("Could not remove the suggestion marker from page " + page.getId(), e);
            }
        } else {
            // DOTALL lets the marked text span line breaks.
            Pattern pattern = Pattern.compile(String.format(MARKER, comment.getId()), Pattern.DOTALL);
            String storage = page.getBodyAsString();

            Matcher matcher = pattern.matcher(storage);
            // The first reply holds the suggested text, so the replies list must not be empty
            // here.
            String suggestion = comment.getReplies().get(0).getText();
            int i = 0;
            // The first match is replaced by the suggestion and any later ones by empty strings.
            // For example, two markers for one id leave the suggestion once, where the first
            // marker was.
            while (matcher.find()) {
                storage = storage.replace(matcher.group(0), i == 0 ? suggestion : "");
                i++;
            }
            // Cloned before the body changes, so it holds the previous body as the original for
            // saveContentEntity.
            AbstractPage newContent = (AbstractPage) page.clone();
            page.setBodyAsString(storage);
            boolean isRevisionsEnabled = talkSettingsService.isRevisionsEnabled(page.getSpaceKey());
            if (isRevisionsEnabled) {
                page.setVersionComment(i18n.getText("com.norvonex.confluence.talk.suggestion.accepted.page.version.comment"));
            } else {
                page.setVersionComment(page.getVersionComment());
            }
            // Unlike the other saves in this class, notifications are left on here.
            DefaultSaveContext saveContext = DefaultSaveContext.builder()
                    .suppressNotifications(false)
                    .updateLastModifier(isRevisionsEnabled)
                    .suppressEvents(!isRevisionsEnabled)
                    .build();
            pageManager.saveContentEntity(page, newContent, saveContext);
        }
    }

    protected AbstractPage getPage(Long pageId) {
        return pageManager.getAbstractPage(pageId);
    }

    private class TalkMacroDefinitionReplacer implements MacroDefinitionReplacer {
        private String commentId;
        private ConversionContext context;

        public TalkMacroDefinitionReplacer(String commentId, ConversionContext context) {
            this.commentId = commentId;
            this.context = context;
        }

        /**
         * Only a talk macro whose id parameter equals the resolved id is dropped. Every other
         * macro is converted back to storage format.
         */
        public String replace(MacroDefinition macroDefinition) throws XhtmlException {
            if ("talk".equals(macroDefinition.getName()) && macroDefinition.getParameters().get("id").equals(commentId)) {
                return "";
            }
            return xhtmlContent.convertMacroDefinitionToStorage(macroDefinition, context);
        }
    }
}
