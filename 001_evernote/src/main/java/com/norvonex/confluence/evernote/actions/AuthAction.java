/*
 * Runs the Evernote OAuth handshake for the current Confluence user and stores the results on that
 * user's token wrapper. A first visit with no verifier gets a request token and redirects to
 * Evernote's authorization page. Evernote sends the browser back with action=callbackReturn, and
 * that request stores the verifier, exchanges it for an access token and looks up the Evernote
 * username. A visit that already has a verifier clears it and reloads the page, which starts a new
 * handshake. Rate-limit errors map to RATE_LIMIT and all other failures map to ERROR.
 */
package com.norvonex.confluence.evernote.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.opensymphony.webwork.ServletActionContext;
import com.norvonex.confluence.evernote.managers.user.UserTokenManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.EvernoteApi;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthAction extends ConfluenceActionSupport {

	public static final Logger log = LoggerFactory.getLogger(AuthAction.class);

	private static final String consumerKey = "YOUR_CONSUMER_KEY";
	private static final String consumerSecret = "YOUR_CONSUMER_SECRET";

	public static final String evernoteHost = "www.evernote.com";

	public static final String userStoreUrl = System.getProperty("evernote.url", "https://" + evernoteHost) + "/edam/user";

	/**
	 * Comes from the same property as userStoreUrl, so the OAuth endpoints and the user store
	 * always point at the same host.
	 */
	private static final String urlBase = System.getProperty("evernote.url", "https://www.evernote.com");
	private static final String authorizationUrlBase = urlBase + "/OAuth.action";
	/**
	 * This is a relative path that doDefault appends to the directory of the current servlet path.
	 */
	private static final String callbackUrl = "auth.action?action=callbackReturn";


	public static final String AUTH_SUCCESSFUL = "auth-successful";
	public static final String RATE_LIMIT = "rate-limit";

	/**
	 * Per-user OAuth state fetched at the start of each request. The handshake only works if the
	 * values set here come back from getToken on the callback request.
	 */
	private UserTokenManager.TokenWrapper tokenWrapper;

    /**
     * Filled from the exception when Evernote reports a rate limit, and read by the view through
     * getRateLimitDuration.
     */
    private int rateLimitDuration;


	private UserTokenManager userTokenManager;

	private SettingsManager settingsManager;


	public String doDefault() {

        tokenWrapper = userTokenManager.getToken(getRemoteUser());

        String accessToken = tokenWrapper.getAccessToken();

        log.debug("AuthAccessToken present = " + (accessToken != null));

		HttpServletRequest request = ServletActionContext.getRequest();
		String thisUrl = settingsManager.getGlobalSettings().getBaseUrl()
				+ request.getServletPath();

		// Keeps everything up to and including the last '/'. For example, a URL ending in
		// /evernote/auth.action becomes /evernote/auth.action?action=callbackReturn, so the
		// callback returns to this same action.
		String cbUrl = thisUrl.substring(0, thisUrl.lastIndexOf('/') + 1)
				+ callbackUrl;

		log.debug("Callback url = " + cbUrl);

		// Overrides serviceUrl so that Scribe's request-token and access-token endpoints use
		// urlBase and follow the evernote.url property.
		OAuthService service = new ServiceBuilder().provider(new EvernoteApi() { protected String serviceUrl() { return urlBase; } })
				.apiKey(consumerKey).apiSecret(consumerSecret)
				.callback(cbUrl).build();

        try {

			String action = getParameter("action");

            log.debug("AuthAction parameter = "
                    + action);

			// The order matters: getAccessToken reads the verifier that processCallback stores,
			// and fetchEvernoteUsername needs the access token that getAccessToken sets.
			if ( "callbackReturn".equals(action) ) {

				processCallback();

				getAccessToken(service);

				fetchEvernoteUsername();

		        log.debug("Auth successful");

				return "auth-successful";
			}

			// When no verifier is stored, the handshake starts. A stored verifier means a
			// completed or pending authorization, so it is reset instead.
			if ( tokenWrapper.getVerifier() == null ) {

				log.debug("Start auth");
				getRequestToken(service);

			} else  {

				log.debug("Reset auth");

				resetAuthorization();
			}
        } catch(EDAMSystemException e) {

			// Only rate limiting gets its own result; any other system error is logged and returns
			// ERROR.
			if ( e.getErrorCode().equals(EDAMErrorCode.RATE_LIMIT_REACHED) ) {
				rateLimitDuration = e.getRateLimitDuration();
				return RATE_LIMIT;
			}
			log.error("Unable to authorize in Evernote", e);

			return ERROR;
		} catch (Exception e) {
			log.error("Unable to authorize in Evernote", e);

			return ERROR;
		}

		return SUCCESS;
	}



	/**
	 * A missing oauth_verifier throws a RuntimeException, which the generic catch in doDefault
	 * turns into ERROR.
	 */
	private void processCallback() throws IOException {

		HttpServletRequest request = ServletActionContext.getRequest();

		String verifier = request.getParameter("oauth_verifier");
		log.debug("Verifier = " + verifier);

		if (verifier == null) {

			throw new RuntimeException("Null verifier obtained during OAuth callback");
		}

		tokenWrapper.setVerifier(verifier);
	}



	/**
	 * Rebuilds the request token from the token and secret saved by getRequestToken on an earlier
	 * request, then copies the returned access token, note store URL and web API prefix onto the
	 * wrapper.
	 */
	private void getAccessToken(OAuthService service) {

		Token scribeRequestToken = new Token(tokenWrapper.getRequestToken(), tokenWrapper.getRequestTokenSecret());
		Verifier scribeVerifier = new Verifier(tokenWrapper.getVerifier());

		EvernoteAuthToken token = new EvernoteAuthToken(service.getAccessToken(scribeRequestToken, scribeVerifier));

		tokenWrapper.setAccessToken(token.getToken());
		tokenWrapper.setNoteStoreUrl(token.getNoteStoreUrl());
		tokenWrapper.setWebApiUrlPrefix(token.getWebApiUrlPrefix());

		// treat the token as expired 13 hours before the reported expiration
		tokenWrapper.setExpiration( token.getExpires() - 46800000 );

	}



	/**
	 * Only the token goes into the authorization URL; the secret is kept for the later
	 * access-token exchange. doDefault still returns SUCCESS after this redirect has been sent.
	 */
	private void getRequestToken(OAuthService service) throws IOException {

		Token scribeRequestToken = service.getRequestToken();

		String requestToken = scribeRequestToken.getToken();

		tokenWrapper.setRequestToken(requestToken);
		tokenWrapper.setRequestTokenSecret(scribeRequestToken.getSecret());


		String authorizationUrl = authorizationUrlBase + "?oauth_token="
				+ requestToken;

		log.debug("Authorization url = " + authorizationUrl);

		ServletActionContext.getResponse().sendRedirect(authorizationUrl);
	}


	/**
	 * Opens a Thrift binary connection to the user store and authenticates with the new access
	 * token.
	 */
	private void fetchEvernoteUsername() throws TException,
			EDAMUserException, EDAMSystemException {

		THttpClient userStoreTrans = new THttpClient(userStoreUrl);
		TBinaryProtocol userStoreProt = new TBinaryProtocol(userStoreTrans);
		UserStore.Client userStore = new UserStore.Client(userStoreProt);

		User user = userStore.getUser(tokenWrapper.getAccessToken());

        tokenWrapper.setEvernoteUsername(user.getUsername());
	}

	/**
	 * getRequestURL leaves out the query string, so the reload reaches doDefault without an action
	 * parameter.
	 */
	private void resetAuthorization() throws IOException {

		tokenWrapper.reset();

		String location = ServletActionContext.getRequest().getRequestURL().toString();

		ServletActionContext.getResponse().sendRedirect(location);

	}


	private String getParameter(String name) {
		HttpServletRequest request = ServletActionContext.getRequest();
		return request.getParameter(name);
	}

	public void setUserTokenManager(UserTokenManager userTokenManager) {
		this.userTokenManager = userTokenManager;
	}

	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}

	public int getRateLimitDuration() {
		return rateLimitDuration;
	}





}
