/*
 * JAXB root element for one page of rendered notes: the HTML, the offset to request next, and
 * whether any notes exist.
 */
package com.norvonex.confluence.evernote.entity;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "notesAdderRest")
public class NotesAdderRest {
	
	@XmlElement(name = "htmlView")
	private String htmlView;
	@XmlElement(name = "nextOffset")
	private Integer nextOffset;
	@XmlElement(name = "hasNotes")
	private boolean hasNotes;
	
	public NotesAdderRest(String htmlView, Integer nextOffset, boolean hasNotes){
		super();
		this.htmlView = htmlView;
		this.nextOffset = nextOffset;
		this.hasNotes = hasNotes;
	}
}
