// Stand-in for Confluence's highlight plugin: marks and unmarks selected text in a page's storage, saving a new version.
package standin;

import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.highlight.SelectionModificationException;
import com.atlassian.confluence.plugins.highlight.SelectionStorageFormatModifier;
import com.atlassian.confluence.plugins.highlight.model.TextSearch;
import com.atlassian.confluence.plugins.highlight.model.XMLModification;
import com.atlassian.confluence.plugins.highlight.service.MarkSelectionModifier;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.w3c.dom.traversal.NodeFilter;

public class Highlights implements MarkSelectionModifier, SelectionStorageFormatModifier {
    /**
     * Wraps the selected occurrence of the text (matchIndex of numMatches, counted over the page's text
     * outside macro parameters) in the modification's element. A selection must lie in one text node;
     * when the page no longer has numMatches occurrences (it changed since lastFetchTime), nothing is marked.
     */
    public boolean modify(long pageId, long lastFetchTime, TextSearch textSearch, XMLModification modification)
            throws SelectionModificationException {
        AbstractPage page = page(pageId);
        Document storage = Storage.parse(page.getBodyAsString());
        String selected = textSearch.getSelectedText();
        if (selected == null || selected.isEmpty()) {
            return false;
        }
        List<TextNode> nodes = new ArrayList<>();
        List<Integer> offsets = new ArrayList<>();
        for (TextNode text : textNodes(storage)) {
            for (int at = text.getWholeText().indexOf(selected); at >= 0; at = text.getWholeText().indexOf(selected, at + selected.length())) {
                nodes.add(text);
                offsets.add(at);
            }
        }
        if (nodes.size() != textSearch.getNumMatches() || textSearch.getMatchIndex() < 0 || textSearch.getMatchIndex() >= nodes.size()) {
            return false;
        }
        Element mark = Storage.parse(modification.getXml()).children().first();
        if (mark == null) {
            throw new SelectionModificationException("No element to mark with: " + modification.getXml());
        }
        TextNode text = nodes.get(textSearch.getMatchIndex());
        int at = offsets.get(textSearch.getMatchIndex());
        TextNode selection = at == 0 ? text : text.splitText(at);
        if (selection.getWholeText().length() > selected.length()) {
            selection.splitText(selected.length());
        }
        selection.before(mark);
        mark.appendChild(selection);
        save(page, storage);
        return true;
    }

    /** Removes the elements the filter accepts (it sees each element with its tag name and attributes), keeping their content. */
    public boolean stripTags(long pageId, long lastFetchTime, NodeFilter filter) throws SelectionModificationException {
        AbstractPage page = page(pageId);
        Document storage = Storage.parse(page.getBodyAsString());
        org.w3c.dom.Document dom;
        try {
            dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        List<Element> accepted = new ArrayList<>();
        for (Element element : storage.getAllElements()) {
            if (element == storage) {
                continue;
            }
            org.w3c.dom.Element seen = dom.createElement(element.tagName());
            for (Attribute attribute : element.attributes()) {
                seen.setAttribute(attribute.getKey(), attribute.getValue());
            }
            if (filter.acceptNode(seen) == NodeFilter.FILTER_ACCEPT) {
                accepted.add(element);
            }
        }
        if (accepted.isEmpty()) {
            return false;
        }
        accepted.forEach(Element::unwrap);
        save(page, storage);
        return true;
    }

    private static AbstractPage page(long pageId) throws SelectionModificationException {
        AbstractPage page = Host.get().contents().getAbstractPage(pageId);
        if (page == null) {
            throw new SelectionModificationException("No page " + pageId);
        }
        return page.getLatestVersion();
    }

    private static List<TextNode> textNodes(Node node) {
        List<TextNode> texts = new ArrayList<>();
        for (Node child : node.childNodes()) {
            if (child instanceof TextNode) {
                texts.add((TextNode) child);
            } else if (!(child instanceof Element) || !((Element) child).tagName().equals("ac:parameter")) {
                texts.addAll(textNodes(child));
            }
        }
        return texts;
    }

    /** Saves the changed storage as the page's next version, by the current user. */
    private static void save(AbstractPage page, Document storage) {
        Host.get().contents().saveNewVersion(page, p -> p.setBodyAsString(Storage.inner(storage)), DefaultSaveContext.DEFAULT);
    }
}
