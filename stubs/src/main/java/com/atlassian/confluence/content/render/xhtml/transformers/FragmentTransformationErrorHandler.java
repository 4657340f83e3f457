// Stand-in for Confluence: handles a fragment a transformer failed on (here the failure goes to the caller).
package com.atlassian.confluence.content.render.xhtml.transformers;

public interface FragmentTransformationErrorHandler {
}
