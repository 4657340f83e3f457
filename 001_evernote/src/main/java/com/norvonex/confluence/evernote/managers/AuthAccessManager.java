/*
 * Resolves per-user Evernote access. Both methods fetch the user's stored token. For business
 * requests they first let BusinessManager refresh the business token inside that wrapper, then
 * read the business or personal value. Callers pair the token from getAuthentication with the
 * client from getNoteStore on every note store call.
 */
package com.norvonex.confluence.evernote.managers;

import com.atlassian.user.User;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.norvonex.confluence.evernote.managers.user.UserTokenManager;

public class AuthAccessManager {
	
	private UserTokenManager userTokenManager;
	
	public AuthAccessManager(UserTokenManager userTokenManager) {
		this.userTokenManager = userTokenManager;
	}
	
	public NoteStore.Client getNoteStore(User user, Boolean isBusiness) throws Exception {
	
		UserTokenManager.TokenWrapper wrapper = userTokenManager.getToken(user);
		String noteStoreUrl;
		// Unboxing a null isBusiness throws NullPointerException.
		if (isBusiness) {
			// The refresh must run before the URL is read, because it may replace the business
			// values stored in the wrapper.
			BusinessManager.updateTokenToBusiness(wrapper);
			noteStoreUrl = wrapper.getBusinessNoteStoreUrl();
		} else {
			noteStoreUrl = wrapper.getNoteStoreUrl();
		}
		
		THttpClient noteStoreTrans = new THttpClient(noteStoreUrl);
		TBinaryProtocol protocol = new TBinaryProtocol(noteStoreTrans);
		// One binary protocol over the same HTTP transport serves as both input and output
		// protocol.
		NoteStore.Client noteStore = new NoteStore.Client(protocol, protocol);
		return noteStore;
	}
	
	public String getAuthentication(User user, Boolean isBusiness) throws Exception {
		UserTokenManager.TokenWrapper wrapper = userTokenManager.getToken(user);
		String authentication;
		if (isBusiness) {
			BusinessManager.updateTokenToBusiness(wrapper);
			authentication = wrapper.getBusinessAccessToken();
		} else {
			authentication = wrapper.getAccessToken();
		}
		return authentication;
	}
}
