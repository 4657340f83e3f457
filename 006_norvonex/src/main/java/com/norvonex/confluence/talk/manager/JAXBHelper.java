/*
 * Converts objects of one JAXB-bound type to and from XML strings. The JAXBContext is built once
 * per helper, and a new marshaller or unmarshaller is made for each call.
 */
package com.norvonex.confluence.talk.manager;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class JAXBHelper<T> {
    private JAXBContext context;

    public JAXBHelper(Class<T> t) throws JAXBException {
        this.context = JAXBContext.newInstance(t);
    }

    public String serialize(T t) throws JAXBException {
        StringWriter sw = new StringWriter();
        // A fresh marshaller per call, since JAXB marshallers are not thread-safe while the
        // context is.
        context.createMarshaller().marshal(t, sw);
        return sw.toString();
    }

    /**
     * Null input gives null rather than an exception. StAX parse errors are wrapped in
     * JAXBException, so callers handle one exception type.
     */
    public T deserialize(String s) throws JAXBException {
        if (s == null) {
            return null;
        }
        // Parse without DTDs or external entities
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            return (T) context.createUnmarshaller().unmarshal(factory.createXMLStreamReader(new StringReader(s)));
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }
    }
}
