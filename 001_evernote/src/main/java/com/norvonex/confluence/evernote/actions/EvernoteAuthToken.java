package com.norvonex.confluence.evernote.actions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scribe.model.Token;
import org.scribe.utils.OAuthEncoder;

/**
 * An OAuth access token from Evernote, with the note store URL, the web API URL prefix and the
 * expiry that Evernote sends along in the raw response.
 */
public class EvernoteAuthToken extends Token {

	/**
	 * The three patterns read Evernote's extra parameters from the raw token response. [^&]+ stops
	 * each value at the next '&', and a parameter with an empty value does not match.
	 */
	private static final long serialVersionUID = 1L;

	private static final Pattern NOTE_STORE_URL = Pattern.compile("edam_noteStoreUrl=([^&]+)");
	private static final Pattern WEB_API_URL_PREFIX = Pattern.compile("edam_webApiUrlPrefix=([^&]+)");
	private static final Pattern EXPIRES = Pattern.compile("edam_expires=([^&]+)");

	private final String noteStoreUrl;

	private final String webApiUrlPrefix;

	/**
	 * Milliseconds since the epoch.
	 */
	private final long expires;

	public EvernoteAuthToken(Token token) {
		super(token.getToken(), token.getSecret(), token.getRawResponse());
		this.noteStoreUrl = extract(NOTE_STORE_URL);
		this.webApiUrlPrefix = extract(WEB_API_URL_PREFIX);
		// The two URLs are null when absent. A response without edam_expires makes parseLong throw
		// NumberFormatException, so the constructor fails.
		this.expires = Long.parseLong(extract(EXPIRES));
	}

	private String extract(Pattern pattern) {
		Matcher matcher = pattern.matcher(getRawResponse());
		// find() takes the first match only, and the value is URL-decoded, e.g. "a%3Ab" becomes
		// "a:b".
		return matcher.find() ? OAuthEncoder.decode(matcher.group(1)) : null;
	}

	public String getNoteStoreUrl() {
		return noteStoreUrl;
	}

	public String getWebApiUrlPrefix() {
		return webApiUrlPrefix;
	}

	public long getExpires() {
		return expires;
	}
}
