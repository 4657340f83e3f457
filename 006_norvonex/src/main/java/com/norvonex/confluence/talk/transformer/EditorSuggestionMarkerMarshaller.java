/*
 * Renders a stored suggestion marker for the editor. Rendering is deferred into a Streamable: when
 * written, it looks up the comment the marker refers to on the content being converted. For an
 * unresolved comment, it wraps the marker body in an HTML element whose class lists the ref, a
 * talk-suggestion tag, a visibility flag from the viewer's permission and the comment's color.
 * Resolved comments get only the bare body, so their highlight does not appear in the editor.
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

import static com.norvonex.confluence.talk.transformer.SuggestionConstants.SUGGESTION_MARKER_HTML_REF_ATTR;
import static com.norvonex.confluence.talk.transformer.SuggestionConstants.SUGGESTION_MARKER_HTML_TAG;

@Component
public class EditorSuggestionMarkerMarshaller implements Marshaller<SuggestionMarker> {
    private final XmlOutputFactory xmlOutputFactory;

    private TalkManager talkManager;
    private TalkPermissionManager talkPermissionManager;

    public EditorSuggestionMarkerMarshaller(
            @Qualifier("xmlOutputFactory") XmlOutputFactory xmlOutputFactory,
            TalkManager talkManager,
            TalkPermissionManager talkPermissionManager
    ) {
        this.xmlOutputFactory = xmlOutputFactory;
        this.talkManager = talkManager;
        this.talkPermissionManager = talkPermissionManager;
    }

    @Override
    public Streamable marshal(SuggestionMarker marker, ConversionContext conversionContext) throws XhtmlException {
        // Nothing is looked up until writeTo runs, so the comment and permission checks happen at
        // output time for the current thread's user.
        return new Streamable() {
            @Override
            public void writeTo(Writer out) throws IOException {
                XMLStreamWriter xmlStreamWriter = null;
                try {
                    ContentEntityObject ceo = conversionContext.getEntity();
                    // The marker's ref is the key used to find the comment on the content being
                    // converted.
                    Comment comment = talkManager.getComment(ceo, marker.getRef());

                    xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(out);
                    // Resolved suggestions skip the wrapper; the same test guards the closing tag
                    // below, so start and end tags stay paired.
                    if(!comment.getResolved()){
                        StaxUtils.writeStartElement(xmlStreamWriter, SUGGESTION_MARKER_HTML_TAG);
                        // Example: ref talk-7, viewer allowed, color red gives class "talk-7
                        // talk-suggestion visible red"; the talk-suggestion token is what the
                        // editor unmarshaller checks to claim the element back.
                        String cssClass = marker.getRef() + " talk-suggestion";

                        // Permission is checked for the user bound to the current request thread,
                        // so the same page can render with or without the visible class depending
                        // on the viewer.
                        boolean visible = talkPermissionManager.hasTalkViewPermission(AuthenticatedUserThreadLocal.get(), comment, ceo);
                        if(visible) {
                            cssClass += " visible";
                        }
                        cssClass += " " + comment.getColor();

                        StaxUtils.writeAttribute(xmlStreamWriter, new QName("class"), cssClass);
                        StaxUtils.writeAttribute(xmlStreamWriter, new QName("data-content-id"), conversionContext.getEntity().getIdAsString());
                        // The ref goes out with an icon- prefix, which the editor unmarshaller
                        // strips when reading the element back.
                        StaxUtils.writeAttribute(xmlStreamWriter, SUGGESTION_MARKER_HTML_REF_ATTR, "icon-" + marker.getRef());
                    }
                    // The body is copied raw between the start and end tags, whether or not a
                    // wrapper was written.
                    StaxUtils.writeRawXML(xmlStreamWriter, out, marker.getBodyStream());
                    if(!comment.getResolved()){
                        xmlStreamWriter.writeEndElement();
                    }
                    xmlStreamWriter.flush();
                } catch (XMLStreamException e) {
                    throw new IOException(e);
                } finally {
                    // The writer is closed in finally, so it is released even after a stream
                    // error, which is rethrown as an IOException.
                    StaxUtils.closeQuietly(xmlStreamWriter);
                }
            }
        };
    }
}
