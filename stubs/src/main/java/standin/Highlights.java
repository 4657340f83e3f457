// Stand-in for Confluence's highlight plugin: marks and unmarks selected text in a page's storage (not served yet).
package standin;

import com.atlassian.confluence.plugins.highlight.SelectionStorageFormatModifier;
import com.atlassian.confluence.plugins.highlight.model.TextSearch;
import com.atlassian.confluence.plugins.highlight.model.XMLModification;
import com.atlassian.confluence.plugins.highlight.service.MarkSelectionModifier;

import org.w3c.dom.traversal.NodeFilter;

public class Highlights implements MarkSelectionModifier, SelectionStorageFormatModifier {
    public boolean modify(long pageId, long lastFetchTime, TextSearch textSearch, XMLModification modification) {
        throw new UnsupportedOperationException("The stand-in does not mark selections yet");
    }

    public boolean stripTags(long pageId, long lastFetchTime, NodeFilter filter) {
        throw new UnsupportedOperationException("The stand-in does not strip selection marks yet");
    }
}
