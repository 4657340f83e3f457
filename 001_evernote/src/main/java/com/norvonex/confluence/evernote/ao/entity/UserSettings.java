/*
 * Active Objects entity that stores one user's saved note-list view: the notebook guid, sort id,
 * sort direction and business selection, keyed by Evernote username. NoteListAction reads it
 * through UserSettingsService. @Preload loads all columns with the row, and the indexed username
 * column supports lookup by user.
 */
package com.norvonex.confluence.evernote.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("UserSettings")
public interface UserSettings extends Entity {

	@Indexed
	String getEvernoteUser();

	void setEvernoteUser(String evernoteUser);

	String getNotebookGuid();

	void setNotebookGuid(String guid);

	Integer getSortId();

	void setSortId(int sortId);

	Boolean isSortAscending();

	void setSortAscending(boolean ascending);

	Boolean isBusinessSelected();

	void setBusinessSelected(boolean businessSelected);

}
