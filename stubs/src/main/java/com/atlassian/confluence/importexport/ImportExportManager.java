// Stand-in for Confluence: imports and exports of the site.
package com.atlassian.confluence.importexport;

import com.atlassian.core.util.ProgressMeter;

public interface ImportExportManager {
    /** Writes the export and answers the path of the file written. */
    String exportAs(ExportContext context, ProgressMeter progress) throws ImportExportException;
}
