/*
 * Pairs one page of EvernoteNote objects with the total count of matching notes reported by
 * Evernote.
 */
package com.norvonex.confluence.evernote.entity;

import java.util.List;

public class NotesWrapper {

	private List<EvernoteNote> evernoteNotesList;
	private int totalNotes;
	
	public NotesWrapper(List<EvernoteNote> evernoteNotesList, int totalNotes) {
		this.evernoteNotesList = evernoteNotesList;
		this.totalNotes = totalNotes;
	}
	
	public List<EvernoteNote> getEvernoteNotesList() {
		return this.evernoteNotesList;
	}
	
	public int getTotalNotes() {
		return this.totalNotes;
	}
}
