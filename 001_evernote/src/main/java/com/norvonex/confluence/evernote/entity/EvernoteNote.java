/*
 * Wraps Evernote note metadata for display, adding tag names that the caller has already resolved.
 * The update time is rendered as friendly, localized text using the date preferences of the given
 * Confluence user.
 */
package com.norvonex.confluence.evernote.entity;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.datetime.FriendlyDateFormatter;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.I18NSupport;
import com.atlassian.confluence.util.i18n.Message;
import com.atlassian.user.User;
import com.evernote.edam.notestore.NoteMetadata;

import java.util.Date;
import java.util.List;

public class EvernoteNote {
	
	private NoteMetadata note;
	private UserAccessor userAccessor;
	private FormatSettingsManager formatSettingsManager;
	private User user;
	private LocaleManager localeManager;
	private List<String> noteTags;
	
	public EvernoteNote(NoteMetadata note, UserAccessor userAccessor, FormatSettingsManager formatSettingsManager, 
			User user, LocaleManager localeManager, List<String> noteTags) {
		this.note = note;
		this.formatSettingsManager = formatSettingsManager;
		this.userAccessor = userAccessor;
		this.user = user;
		this.localeManager = localeManager;
		this.noteTags = noteTags;
	}
	
	public String getTitle() {
		return note.getTitle();
	}
	
	public String getUpdated() {
		return formatDate(note.getUpdated());
	}
	
	public String getGuid() {
		return note.getGuid();
	}
	
	public List<String> getTags() {
		return noteTags;
	}
	
	/**
	 * The user's preferences are looked up on every call. FriendlyDateFormatter yields a message
	 * key plus arguments rather than a finished string, and I18NSupport turns them into localized
	 * text. The long value is passed to Date, which reads it as milliseconds since the epoch.
	 */
	private String formatDate(long date) {
		ConfluenceUserPreferences userPreferences = userAccessor.getConfluenceUserPreferences(user);
		DateFormatter userDateFormatter = userPreferences.getDateFormatter(formatSettingsManager, localeManager);
		FriendlyDateFormatter dateFormatter = new FriendlyDateFormatter(userDateFormatter);
		Message formatMessage = dateFormatter.getFormatMessage(new Date(date));
		return I18NSupport.getText(formatMessage.getKey(), formatMessage.getArguments());
	}
}
