/*
 * Connects the editor-side unmarshaller to the storage-side marshaller, so a suggestion read from
 * editor HTML is written back out as a storage marker element.
 */
package com.norvonex.confluence.talk.transformer;

import com.atlassian.confluence.content.render.xhtml.UnmarshalMarshalFragmentTransformer;

import org.springframework.stereotype.Component;

@Component
public class EditorToStorageSuggestionTransformer extends UnmarshalMarshalFragmentTransformer<SuggestionMarker> {
    public EditorToStorageSuggestionTransformer(
            EditorSuggestionMarkerUnmarshaller unmarshaller,
            StorageSuggestionMarkerMarshaller marshaller
    ) {
        super(unmarshaller, marshaller);
    }
}
