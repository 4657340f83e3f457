/*
 * Fetches one page of a user's notes from Evernote. It saves the requested view settings, gets the
 * access token and note store client, then queries note metadata with the filter. Tag GUIDs are
 * mapped to names from the tag list, and each note is wrapped as an EvernoteNote together with the
 * total match count.
 */
package com.norvonex.confluence.evernote.managers.note;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Tag;
import com.norvonex.confluence.evernote.ao.service.UserSettingsService;
import com.norvonex.confluence.evernote.entity.EvernoteNote;
import com.norvonex.confluence.evernote.entity.NotesWrapper;
import com.norvonex.confluence.evernote.managers.AuthAccessManager;
import com.norvonex.confluence.evernote.managers.user.UserTokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteManager {
	
    /**
     * Offsets advance in steps of this size: offset 24 requests the third page, notes 25 to 36.
     */
    public static final int PAGE_SIZE = 12;
    
	private UserTokenManager userTokenManager;
	private UserAccessor userAccessor;
	private FormatSettingsManager formatSettingsManager;
	private LocaleManager localeManager;
	private UserSettingsService userSettingsService;
	private AuthAccessManager authAccessManager;
	
	public NoteManager(UserTokenManager userTokenManager, UserAccessor userAccessor, FormatSettingsManager formatSettingsManager, 
		 LocaleManager localeManager, UserSettingsService userSettingsService, AuthAccessManager authAccessManager) {
		this.userTokenManager = userTokenManager;
		this.formatSettingsManager = formatSettingsManager;
		this.userAccessor = userAccessor;
		this.localeManager = localeManager;
		this.userSettingsService = userSettingsService;
		this.authAccessManager = authAccessManager;
	}

	public NotesWrapper listNotes(User user, int offset, String words,
			String notebookGuid, Boolean isBusiness, int sortId, Boolean sortAscending, List<String> tags) throws Exception {
	
		String evernoteUser = userTokenManager.getToken(user).getEvernoteUsername();
		
		// Settings are saved before any remote call, so they persist even if the query fails. Null
		// sortAscending or isBusiness would fail on unboxing here.
		userSettingsService.save(evernoteUser, notebookGuid, sortId, sortAscending, isBusiness);
		
		// Each call fetches the token again and may refresh the business token; both use the same
		// isBusiness flag so the token matches the store.
		String authentication = authAccessManager.getAuthentication(user, isBusiness);
		NoteStore.Client noteStore = authAccessManager.getNoteStore(user, isBusiness);
				
		NoteFilter filter = new NoteFilter();
		// sortId is passed unchanged as Evernote's sort order value.
		filter.setOrder(sortId);
		filter.setAscending(sortAscending);
		filter.setWords(words);
		filter.setNotebookGuid(notebookGuid);
		filter.setTagGuids(tags);
			
		// Only the fields EvernoteNote reads, plus the notebook GUID and tag GUIDs, are requested.
		NotesMetadataResultSpec spec = new NotesMetadataResultSpec();
		spec.setIncludeTitle(true);
		spec.setIncludeUpdated(true);
		spec.setIncludeNotebookGuid(true);
		spec.setIncludeTagGuids(true);
		 
		NotesMetadataList notes = noteStore.findNotesMetadata(authentication, 
				filter, offset, PAGE_SIZE, spec);
		
		List<EvernoteNote> evernoteNotes = new ArrayList<EvernoteNote>();
		
		Map<String, String> tagsMap = new HashMap<>();
		List<Tag> tagList;
		// An empty notebookGuid means all notebooks, so every tag is listed; otherwise only that
		// notebook's tags are.
		if (notebookGuid.isEmpty()) {
			tagList = noteStore.listTags(authentication);
		} else {
			tagList = noteStore.listTagsByNotebook(authentication, notebookGuid);
		}
		if (tagList != null) {
			for (Tag tag: tagList) {
				tagsMap.put(tag.getGuid(), tag.getName());
			}
		}
		for (NoteMetadata note : notes.getNotes()) {
			List<String> tagsNameList = new ArrayList<String>();
			List<String> tagsGuidList = note.getTagGuids();
			if (tagsGuidList != null) {
				for (String tagGuid : tagsGuidList) {
					// A GUID missing from tagsMap adds a null entry to the name list.
					tagsNameList.add(tagsMap.get(tagGuid));
				}
			}
			evernoteNotes.add(new EvernoteNote(note, userAccessor, formatSettingsManager, user, localeManager, tagsNameList));
		}
		
		// getTotalNotes is Evernote's count of all matches, not the size of this page.
		return new NotesWrapper(evernoteNotes, notes.getTotalNotes());
	}
}
