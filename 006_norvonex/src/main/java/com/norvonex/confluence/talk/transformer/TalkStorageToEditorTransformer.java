/*
 * Transforms storage markup into editor markup by running the whole string through the
 * storage-to-editor fragment transformer, returning the input unchanged on failure.
 */
package com.norvonex.confluence.talk.transformer;

import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;

public class TalkStorageToEditorTransformer extends TalkAbstractTransformer {
    public TalkStorageToEditorTransformer(XmlEventReaderFactory xmlEventReaderFactory,
                                          StorageToEditorFragmentTransformer fragmentTransformer){
        super(xmlEventReaderFactory, fragmentTransformer);
    }
}
