/*
 * Pairs the storage marker unmarshaller with the editor marker marshaller, so each suggestion
 * marker read from stored markup is written back out in its editor form.
 */
package com.norvonex.confluence.talk.transformer;

import com.atlassian.confluence.content.render.xhtml.UnmarshalMarshalFragmentTransformer;

import org.springframework.stereotype.Component;

@Component
public class StorageToEditorSuggestionTransformer extends UnmarshalMarshalFragmentTransformer<SuggestionMarker> {

    public StorageToEditorSuggestionTransformer(StorageSuggestionMarkerUnmarshaller unmarshaller,
                                               EditorSuggestionMarkerMarshaller marshaller) {
        super(unmarshaller, marshaller);
    }
}
