package com.norvonex.confluence.evernote.managers.user;

import com.atlassian.user.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one Evernote token record per Confluence user, so the actions, managers and REST resources
 * all read and change the same record.
 */
public class UserTokenManager {

	/**
	 * Keyed by Confluence user name. Records are never removed here; reset() clears one in place
	 * instead.
	 */
	private final Map<String, TokenWrapper> tokens = new ConcurrentHashMap<>();

	/**
	 * Never null: a user seen for the first time gets an empty record, which counts as expired.
	 */
	public TokenWrapper getToken(User user) {
		// computeIfAbsent is atomic on a ConcurrentHashMap, so two first requests from one user
		// get the same record.
		return tokens.computeIfAbsent(user.getName(), name -> new TokenWrapper());
	}

	/**
	 * The OAuth state and tokens of one user, for the personal and the business account.
	 */
	public static class TokenWrapper {

		/**
		 * requestToken, requestTokenSecret and verifier belong to the handshake in progress. The
		 * fields after them hold the result.
		 */
		private String requestToken;
		private String requestTokenSecret;
		private String verifier;
		private String accessToken;
		private String noteStoreUrl;
		private String webApiUrlPrefix;
		/**
		 * 0 until set and again after reset(). A zero expiration is what makes an empty record
		 * count as expired.
		 */
		private long expiration;
		private String evernoteUsername;
		/**
		 * The business account keeps its own token, note store URL and expiration, beside the
		 * personal ones.
		 */
		private String businessAccessToken;
		private String businessNoteStoreUrl;
		private long businessExpiration;

		/**
		 * Clears every stored value, so the next authorization starts a new handshake.
		 */
		public synchronized void reset() {
			requestToken = null;
			requestTokenSecret = null;
			verifier = null;
			accessToken = null;
			noteStoreUrl = null;
			webApiUrlPrefix = null;
			expiration = 0;
			evernoteUsername = null;
			businessAccessToken = null;
			businessNoteStoreUrl = null;
			businessExpiration = 0;
		}

		public String getRequestToken() {
			return requestToken;
		}

		public void setRequestToken(String requestToken) {
			this.requestToken = requestToken;
		}

		public String getRequestTokenSecret() {
			return requestTokenSecret;
		}

		public void setRequestTokenSecret(String requestTokenSecret) {
			this.requestTokenSecret = requestTokenSecret;
		}

		public String getVerifier() {
			return verifier;
		}

		public void setVerifier(String verifier) {
			this.verifier = verifier;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

		public String getNoteStoreUrl() {
			return noteStoreUrl;
		}

		public void setNoteStoreUrl(String noteStoreUrl) {
			this.noteStoreUrl = noteStoreUrl;
		}

		public String getWebApiUrlPrefix() {
			return webApiUrlPrefix;
		}

		public void setWebApiUrlPrefix(String webApiUrlPrefix) {
			this.webApiUrlPrefix = webApiUrlPrefix;
		}

		public long getExpiration() {
			return expiration;
		}

		public void setExpiration(long expiration) {
			this.expiration = expiration;
		}

		public String getEvernoteUsername() {
			return evernoteUsername;
		}

		public void setEvernoteUsername(String evernoteUsername) {
			this.evernoteUsername = evernoteUsername;
		}

		public String getBusinessAccessToken() {
			return businessAccessToken;
		}

		public void setBusinessAccessToken(String businessAccessToken) {
			this.businessAccessToken = businessAccessToken;
		}

		public String getBusinessNoteStoreUrl() {
			return businessNoteStoreUrl;
		}

		public void setBusinessNoteStoreUrl(String businessNoteStoreUrl) {
			this.businessNoteStoreUrl = businessNoteStoreUrl;
		}

		public long getBusinessExpiration() {
			return businessExpiration;
		}

		public void setBusinessExpiration(long businessExpiration) {
			this.businessExpiration = businessExpiration;
		}
	}
}
