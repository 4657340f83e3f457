// Stand-in for the document conversion plugin: a conversion that failed.
package com.atlassian.plugins.conversion.convert;

public class ConversionException extends Exception {
    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
