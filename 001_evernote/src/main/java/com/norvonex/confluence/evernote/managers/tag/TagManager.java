/*
 * Fetches the tag list of a user's personal or business Evernote account. The shared
 * AuthAccessManager supplies both the authentication string and the note store client for the
 * chosen account, and the note store returns the tags for that authentication.
 */
package com.norvonex.confluence.evernote.managers.tag;

import com.atlassian.user.User;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Tag;
import com.norvonex.confluence.evernote.managers.AuthAccessManager;

import java.util.List;

/**
 * Lists the tags of the personal or business account.
 */
public class TagManager {

	private AuthAccessManager authAccessManager;

	public TagManager(AuthAccessManager authAccessManager) {
		this.authAccessManager = authAccessManager;
	}

	public List<Tag> listTags(User user, Boolean isBusiness) throws Exception {
		String authentication = authAccessManager.getAuthentication(user, isBusiness);
		NoteStore.Client noteStore = authAccessManager.getNoteStore(user, isBusiness);
		return noteStore.listTags(authentication);
	}
}
