// Stand-in for Confluence: the rich text editor.
package com.atlassian.confluence.plugin.editor;

public interface EditorManager {
    String getCurrentEditorVersion();
}
