// Stand-in for Confluence: the plain export context.
package com.atlassian.confluence.importexport;

public class DefaultExportContext implements ExportContext {
    public static final String TYPE_XML_BACKUP = "TYPE_XML";

    private final String type;
    private boolean exportAttachments;

    public DefaultExportContext(String type) {
        this.type = type;
    }

    /** A backup of the whole site as XML. */
    public static DefaultExportContext getXmlBackupInstance() {
        return new DefaultExportContext(TYPE_XML_BACKUP);
    }

    public String getType() {
        return type;
    }

    public boolean isExportAttachments() {
        return exportAttachments;
    }

    public void setExportAttachments(boolean exportAttachments) {
        this.exportAttachments = exportAttachments;
    }
}
