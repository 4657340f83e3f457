/*
 * Carries a note's title and content as JAXB-mapped elements for a REST response.
 */
package com.norvonex.confluence.evernote.entity;

import javax.xml.bind.annotation.XmlElement;

public class NoteRest {
	
	public NoteRest(String title, String content) {
		super();
		this.content = content;
		this.title = title;
	}
	
	@XmlElement(name = "content")
	private String content;
	
	@XmlElement(name = "title")
	private String title;
}
