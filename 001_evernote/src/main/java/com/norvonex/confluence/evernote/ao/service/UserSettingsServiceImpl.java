/*
 * Keeps one settings row per Evernote user name through Active Objects. save first calls
 * getSettings and updates the row it returns, or creates a row when none exists, so repeated saves
 * overwrite values instead of adding rows.
 */
package com.norvonex.confluence.evernote.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;
import com.norvonex.confluence.evernote.ao.entity.UserSettings;

import net.java.ao.Query;

public class UserSettingsServiceImpl implements UserSettingsService {
	private final ActiveObjects ao;
	
	public UserSettingsServiceImpl(ActiveObjects ao) {
		this.ao = Preconditions.checkNotNull(ao);
	}

	@Override
	public void save(String evernoteUser, String notebookGuid, int sortId, 
						boolean sortAscending, boolean isBusinessSelected) {
		// An empty user name skips saving entirely; a null one throws NullPointerException here.
		if (evernoteUser.isEmpty()) return;
			
		UserSettings storedSettings = getSettings(evernoteUser);
		// getSettings returning null is the only case that creates a new row.
		UserSettings newSettings = (storedSettings == null ? ao.create(UserSettings.class) : storedSettings);
		
		newSettings.setEvernoteUser(evernoteUser);
		newSettings.setNotebookGuid(notebookGuid);
		newSettings.setSortId(sortId);
		newSettings.setSortAscending(sortAscending);
		newSettings.setBusinessSelected(isBusinessSelected);
		// The setters only change the entity in memory until save() writes them.
		newSettings.save();
	}

	@Override
	public UserSettings getSettings(String evernoteUser) {
		UserSettings[] settings = ao.find(UserSettings.class, 
								Query.select().where("EVERNOTE_USER = ?", evernoteUser));
		// With several matching rows the first is used; with none, null is returned.
		if (settings.length != 0) {
			return settings[0];
		}
		return null;
	}
}
