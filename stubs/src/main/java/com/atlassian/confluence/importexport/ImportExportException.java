// Stand-in for Confluence: a failed import or export.
package com.atlassian.confluence.importexport;

public class ImportExportException extends Exception {
    public ImportExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
