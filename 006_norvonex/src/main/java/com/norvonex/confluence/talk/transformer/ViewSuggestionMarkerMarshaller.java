/*
 * Writes a suggestion marker into view HTML. For an unresolved comment, the marker body is wrapped
 * in a span carrying CSS classes, a link, the page id and an icon id; for a resolved comment, only
 * the raw body is written. While rendering through a page view, it also deletes a stale draft
 * comment. All of this work waits until the returned Streamable is written.
 */
package com.norvonex.confluence.talk.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Marshaller;
import com.atlassian.confluence.content.render.xhtml.StaxUtils;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.manager.TalkManager;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;

import java.io.IOException;
import java.io.Writer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ViewSuggestionMarkerMarshaller implements Marshaller<SuggestionMarker> {
    private final XmlOutputFactory xmlOutputFactory;
    private TalkManager talkManager;
    private TalkPermissionManager talkPermissionManager;

    public ViewSuggestionMarkerMarshaller(@Qualifier("xmlOutputFactory") XmlOutputFactory xmlOutputFactory,
                                          TalkManager talkManager,
                                          TalkPermissionManager talkPermissionManager) {
        this.xmlOutputFactory = xmlOutputFactory;
        this.talkManager = talkManager;
        this.talkPermissionManager = talkPermissionManager;
    }

    @Override
    public Streamable marshal(final SuggestionMarker marker, final ConversionContext conversionContext)
            throws XhtmlException {
        return new Streamable() {
            @Override
            public void writeTo(Writer out) throws IOException {
                XMLStreamWriter xmlStreamWriter = null;
                try {
                    ContentEntityObject ceo = conversionContext.getEntity();
                    // The comment is looked up by the marker's ref on the entity being rendered.
                    Comment comment = talkManager.getComment(ceo, marker.getRef());
                    xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(out);
                    if (! comment.getResolved()) {
                        if (comment.isDraft()) {
                            // A draft counts as stale when the entity is not a draft and its
                            // version is past the page version the draft was made on. For example,
                            // a draft made on version 4 is stale once the page is at version 5.
                            if (   (ceo != null)
                                && (!"draft".equals(ceo.getType()))
                                && (ceo.getVersion() > comment.getDraftPageVersion()) ) {
                                    // Removal happens only when a ViewPageAction frame is on the
                                    // current stack, so other renders leave the draft in place;
                                    // the marker is still written afterwards.
                                    for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                                        if (element.getClassName().endsWith(".ViewPageAction")) {
                                            talkManager.removeCommentDraft(ceo, comment.getId());
                                            break;
                                        }
                                    }
                            }
                        }
                        StaxUtils.writeStartElement(xmlStreamWriter, SuggestionConstants.SUGGESTION_MARKER_HTML_TAG);
                        // Class example: with view permission and color blue, the value is
                        // "talk-suggestion visible blue"; without permission, the visible class is
                        // left out.
                        String cssClass = SuggestionConstants.SUGGESTION_MARKER_CLASS;
                        if (talkPermissionManager.hasTalkViewPermission(AuthenticatedUserThreadLocal.get(),
                                comment,
                                ceo)) {
                            cssClass += " " + SuggestionConstants.SUGGESTION_VISIBLE_MARKER_CLASS;
                        }
                        cssClass += (" " + comment.getColor());
                        StaxUtils.writeAttribute(xmlStreamWriter, new QName("class"), cssClass);
                        // For example, ref 12 on page 345 gives href link-12, data-content-id 345
                        // and id icon-12.
                        StaxUtils.writeAttribute(xmlStreamWriter, new QName("href"), ("link-" + marker.getRef()) );
                        StaxUtils.writeAttribute(xmlStreamWriter, new QName("data-content-id"), conversionContext.getEntity().getIdAsString());
                        StaxUtils.writeAttribute(xmlStreamWriter, SuggestionConstants.SUGGESTION_MARKER_HTML_REF_ATTR, ("icon-" + marker.getRef()));
                    }
                    // The body is copied as raw XML between the tags, or with no wrapper at all
                    // when the comment is resolved.
                    StaxUtils.writeRawXML(xmlStreamWriter, out, marker.getBodyStream());
                    // The end tag must be written only when the start tag was, so this repeats the
                    // same resolved test.
                    if (! comment.getResolved()) {
                        xmlStreamWriter.writeEndElement();
                    }
                    xmlStreamWriter.flush();
                } catch (XMLStreamException ex) {
                    // writeTo may only throw IOException, so stream errors are wrapped in one.
                    throw new IOException(ex);
                } finally {
                    StaxUtils.closeQuietly(xmlStreamWriter);
                }
            }
        };
    }
}
