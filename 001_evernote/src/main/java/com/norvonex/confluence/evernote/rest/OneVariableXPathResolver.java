/*
 * Resolves the XPath variable whose local name is h to the string given at construction, and
 * returns null for every other variable.
 */
package com.norvonex.confluence.evernote.rest;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathVariableResolver;

public class OneVariableXPathResolver implements XPathVariableResolver {

    private String value;

    public OneVariableXPathResolver(String value) {
        this.value = value;
    }

    @Override
    public Object resolveVariable(QName variableName) {
        return variableName.getLocalPart().equals("h") ? value : null;
    }
}
