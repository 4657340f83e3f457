// Stand-in for Confluence: what an export writes.
package com.atlassian.confluence.importexport;

public interface ExportContext {
    String getType();

    boolean isExportAttachments();
}
