/*
 * Builds a fragment transformer for converting editor content to storage. The suggestion
 * transformer is the only one registered with it, so suggestion wrappers become storage markers
 * while all other markup is left to the base class.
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
public class EditorToStorageFragmentTransformer extends DefaultFragmentTransformer {
    public EditorToStorageFragmentTransformer(
            EditorToStorageSuggestionTransformer fragmentTransformers,
            @Qualifier("xmlOutputFactory") XmlOutputFactory xmlFragmentOutputFactory,
            XmlEventReaderFactory xmlEventReaderFactory,
            FragmentTransformationErrorHandler fragmentTransformationErrorHandler,
            @Nullable EventPublisher eventPublisher
    ) {
        // The single transformer is copied into an ArrayList instead of being passed as the
        // immutable singleton list, so the base class receives a modifiable list; the event
        // publisher may be null.
        super(
                new ArrayList<>(Collections.singletonList(fragmentTransformers)),
                xmlFragmentOutputFactory,
                xmlEventReaderFactory,
                fragmentTransformationErrorHandler,
                eventPublisher
        );
    }
}
