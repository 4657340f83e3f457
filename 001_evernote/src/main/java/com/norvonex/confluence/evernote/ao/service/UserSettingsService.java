/*
 * Stores and looks up view settings per Evernote user; Active Objects runs each call in a
 * transaction.
 */
package com.norvonex.confluence.evernote.ao.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.evernote.ao.entity.UserSettings;

@Transactional
public interface UserSettingsService {
	void save(String evernoteUser, String notebookGuid, int sortId, boolean sortAscending, boolean isBusinessSelected);
	UserSettings getSettings(String evernoteUser);
}
