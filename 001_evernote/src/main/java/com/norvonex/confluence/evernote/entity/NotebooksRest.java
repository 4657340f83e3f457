/*
 * JAXB root element returned over REST, holding rendered notebook HTML and the current notebook
 * value.
 */
package com.norvonex.confluence.evernote.entity;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "notebooksRest")
public class NotebooksRest {

	@XmlElement(name = "htmlView")
	private String htmlView;
	@XmlElement(name = "currentNotebook")
	private String currentNotebook;
	
	public NotebooksRest(String htmlView, String currentNotebook) {
		super();
		this.htmlView = htmlView;
		this.currentNotebook = currentNotebook;
	}
}
