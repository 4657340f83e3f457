// Stand-in for Confluence: writes a macro definition as storage format.
package com.atlassian.confluence.content.render.xhtml.storage.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Marshaller;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import standin.Storage;

public class StorageMacroMarshaller implements Marshaller<MacroDefinition> {
    public StorageMacroMarshaller(XmlOutputFactory xmlOutputFactory) {
    }

    public Streamable marshal(MacroDefinition macro, ConversionContext conversionContext) {
        // The output factory and context are ignored here; Confluence writes the markup through
        // that factory.
        return Streamables.from(Storage.toStorage(macro));
    }
}
