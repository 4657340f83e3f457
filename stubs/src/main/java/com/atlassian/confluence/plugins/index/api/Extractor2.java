// Stand-in for Confluence: a plugin's index extractor, run on each indexing of content (extractor2 module or exported service).
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {
    /** Text added to the content's searchable body. */
    StringBuilder extractText(Object searchable);

    /** Fields added to the content's index document. */
    Collection<FieldDescriptor> extractFields(Object searchable);
}
