// Stand-in for the document conversion plugin: thumbnails of presentations.
package com.atlassian.plugins.conversion.convert.image;

import com.atlassian.plugins.conversion.convert.ConversionException;
import com.atlassian.plugins.conversion.convert.FileFormat;

import java.io.InputStream;
import java.io.OutputStream;

public class SlidesConverter {
    public void generateThumbnailDirect(FileFormat inFormat, FileFormat outFormat, InputStream in, OutputStream out,
                                        int pageNumber, int maxWidth, int maxHeight) throws ConversionException {
        standin.Conversion.thumbnail(inFormat, outFormat, in, out, pageNumber, maxWidth, maxHeight);
    }
}
