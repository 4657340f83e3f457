/*
 * Transforms editor markup into storage markup by running the whole string through the
 * editor-to-storage fragment transformer, returning the input unchanged on failure.
 */
package com.norvonex.confluence.talk.transformer;

import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;

public class TalkEditorToStorageTransformer extends TalkAbstractTransformer {
    public TalkEditorToStorageTransformer(XmlEventReaderFactory xmlEventReaderFactory,
                                          EditorToStorageFragmentTransformer fragmentTransformer){
        super(xmlEventReaderFactory, fragmentTransformer);
    }
}
