// Stand-in for Confluence's highlight plugin: which occurrence of a selected text is meant.
package com.atlassian.confluence.plugins.highlight.model;

public class TextSearch {
    private final String selectedText;
    private final int numMatches;
    private final int matchIndex;

    public TextSearch(String selectedText, int numMatches, int matchIndex) {
        this.selectedText = selectedText;
        this.numMatches = numMatches;
        this.matchIndex = matchIndex;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public int getNumMatches() {
        return numMatches;
    }

    public int getMatchIndex() {
        return matchIndex;
    }
}
