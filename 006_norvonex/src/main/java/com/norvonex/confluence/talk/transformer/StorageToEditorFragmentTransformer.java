/*
 * Builds the fragment transformer for converting stored page markup into editor markup, with the
 * storage-to-editor suggestion transformer as its only inner transformer. The parent class reads
 * the XML events and hands suggestion markers to that inner transformer. The inner transformer
 * unmarshals each marker from storage form and marshals it back out in editor form.
 */
package com.norvonex.confluence.talk.transformer;

import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;
import com.atlassian.confluence.content.render.xhtml.transformers.DefaultFragmentTransformer;
import com.atlassian.confluence.content.render.xhtml.transformers.FragmentTransformationErrorHandler;
import com.atlassian.event.api.EventPublisher;

import java.util.ArrayList;
import java.util.Collections;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class StorageToEditorFragmentTransformer extends DefaultFragmentTransformer {

    public StorageToEditorFragmentTransformer(StorageToEditorSuggestionTransformer fragmentTransformers,
                                              @Qualifier("xmlOutputFactory") XmlOutputFactory xmlFragmentOutputFactory,
                                              XmlEventReaderFactory xmlEventReaderFactory,
                                              FragmentTransformationErrorHandler fragmentTransformationErrorHandler,
                                              @Nullable EventPublisher eventPublisher
    ) {
        // A modifiable list is passed rather than the singleton list itself, which would reject
        // any later add or remove.
        super(new ArrayList<>(Collections.singletonList(fragmentTransformers)),
                xmlFragmentOutputFactory,
                xmlEventReaderFactory,
                fragmentTransformationErrorHandler,
                eventPublisher);
    }

}
