/*
 * Refreshes the business token held in a token wrapper. It does this when the Evernote account has
 * a business id and the stored business token expires within 30 seconds. The UserStore endpoint
 * comes from the evernote.url system property, falling back to the public Evernote host.
 */
package com.norvonex.confluence.evernote.managers;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.AuthenticationResult;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.norvonex.confluence.evernote.managers.user.UserTokenManager;

public class BusinessManager {

	public static void updateTokenToBusiness(UserTokenManager.TokenWrapper wrapper) throws TException, EDAMUserException, EDAMSystemException {
		
		// Without a verifier the wrapper is left unchanged, and callers read whatever business
		// values it already holds.
		if (wrapper.getVerifier() == null) return;
		
		THttpClient userStoreTrans = new THttpClient(System.getProperty("evernote.url", "https://www.evernote.com") + "/edam/user");
		TBinaryProtocol userStoreProt = new TBinaryProtocol(userStoreTrans);
		UserStore.Client userStore = new UserStore.Client(userStoreProt);
		
		User evernoteUser = userStore.getUser(wrapper.getAccessToken());
		
		long currentTime = System.currentTimeMillis();
		
		// The 30000 ms margin refreshes early: a token expiring at now+20000 gives 20000 < 30000,
		// so it is renewed.
		if (evernoteUser.getAccounting().getBusinessId() > 0 && wrapper.getBusinessExpiration() < currentTime + 30000) {
			
			AuthenticationResult result = userStore.authenticateToBusiness(wrapper.getAccessToken());
			
			wrapper.setBusinessAccessToken(result.getAuthenticationToken());
			wrapper.setBusinessNoteStoreUrl(result.getNoteStoreUrl());
			// Converts the server's expiry to the local clock. Server expiration 5,000,000 with
			// server time 1,000,000 leaves 4,000,000 ms, which is added to local now.
			wrapper.setBusinessExpiration(result.getExpiration() - result.getCurrentTime() + currentTime);
		}
	}
}
