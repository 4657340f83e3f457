package com.norvonex.confluence.evernote.managers.notebook;

import com.atlassian.user.User;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Notebook;
import com.norvonex.confluence.evernote.managers.AuthAccessManager;

import java.util.List;

/**
 * Lists the notebooks of the personal or business account and checks that a notebook is among them.
 */
public class NotebookManager {

	private AuthAccessManager authAccessManager;

	public NotebookManager(AuthAccessManager authAccessManager) {
		this.authAccessManager = authAccessManager;
	}

	public List<Notebook> listNotebooks(User user, boolean isBusiness) throws Exception {
		// The token and the note store are picked by the same isBusiness flag, so both come from
		// the same account.
		String authentication = authAccessManager.getAuthentication(user, isBusiness);
		NoteStore.Client noteStore = authAccessManager.getNoteStore(user, isBusiness);
		return noteStore.listNotebooks(authentication);
	}

	/**
	 * The GUID when a notebook in the list has it, otherwise an empty string, which stands for all
	 * notebooks.
	 */
	public String getNotebook(List<Notebook> notebooks, String notebookGuid) {
		for (Notebook notebook : notebooks) {
			// A null or unknown GUID matches nothing and falls through to the empty string.
			if (notebook.getGuid().equals(notebookGuid)) {
				return notebookGuid;
			}
		}
		return "";
	}

	/**
	 * Fetches the notebook list from Evernote on every call; nothing is cached here.
	 */
	public String existsNotebook(User user, String notebookGuid, boolean isBusiness) throws Exception {
		return getNotebook(listNotebooks(user, isBusiness), notebookGuid);
	}
}
