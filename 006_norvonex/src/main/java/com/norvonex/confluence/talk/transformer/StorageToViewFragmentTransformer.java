/*
 * Builds the fragment transformer for converting stored page markup into view HTML, with the
 * storage-to-view suggestion transformer as its only inner transformer. The parent class walks the
 * XML events and passes suggestion markers to that inner transformer. The inner transformer turns
 * each marker into the HTML that the view marshaller writes.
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
public class StorageToViewFragmentTransformer extends DefaultFragmentTransformer {

    public StorageToViewFragmentTransformer(StorageToViewSuggestionTransformer fragmentTransformers,
                                            @Qualifier("xmlOutputFactory") XmlOutputFactory xmlFragmentOutputFactory,
                                            XmlEventReaderFactory xmlEventReaderFactory,
                                            FragmentTransformationErrorHandler fragmentTransformationErrorHandler,
                                            @Nullable EventPublisher eventPublisher
    ) {
        // The single transformer is copied into a modifiable list, because the singleton list
        // alone would reject any later add or remove.
        super(new ArrayList<>(Collections.singletonList(fragmentTransformers)),
                xmlFragmentOutputFactory,
                xmlEventReaderFactory,
                fragmentTransformationErrorHandler,
                eventPublisher);
    }

}
