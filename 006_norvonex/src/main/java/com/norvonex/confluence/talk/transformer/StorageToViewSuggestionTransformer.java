/*
 * Pairs the storage marker unmarshaller with the view marker marshaller, so each suggestion marker
 * read from stored markup is rendered in its view HTML form.
 */
package com.norvonex.confluence.talk.transformer;

import com.atlassian.confluence.content.render.xhtml.UnmarshalMarshalFragmentTransformer;

import org.springframework.stereotype.Component;

@Component
public class StorageToViewSuggestionTransformer extends UnmarshalMarshalFragmentTransformer<SuggestionMarker> {

    public StorageToViewSuggestionTransformer(StorageSuggestionMarkerUnmarshaller unmarshaller,
                                              ViewSuggestionMarkerMarshaller marshaller) {
        super(unmarshaller, marshaller);
    }
}
