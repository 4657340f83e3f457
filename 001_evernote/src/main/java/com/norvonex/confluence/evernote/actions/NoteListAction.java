/*
 * Prepares the note-list page for the current user: it checks the license, then the stored
 * Evernote authorization, then loads account and saved view settings. An inactive license returns
 * NO_LICENSE, and a missing verifier or expired token returns NEED_AUTH so the view can send the
 * user to AuthAction. Otherwise, action=reset clears the authorization and reloads the page.
 * Without a reset, the user store shows whether a business account exists, and the saved settings
 * override the default sort, business selection and notebook. The getters expose these fields to
 * the view.
 */
package com.norvonex.confluence.evernote.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.google.common.base.Preconditions;
import com.opensymphony.webwork.ServletActionContext;
import com.norvonex.confluence.evernote.ao.entity.UserSettings;
import com.norvonex.confluence.evernote.ao.service.UserSettingsService;
import com.norvonex.confluence.evernote.managers.LicenseManager;
import com.norvonex.confluence.evernote.managers.notebook.NotebookManager;
import com.norvonex.confluence.evernote.managers.user.UserTokenManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoteListAction extends ConfluenceActionSupport {

	public static final Logger log = LoggerFactory.getLogger(NoteListAction.class);

	public static final String NEED_AUTH = "need-auth";

    public static final String NO_LICENSE = "no-license";

	public static final String RATE_LIMIT = "rate-limit";

	/**
	 * The defaults here (empty notebook, sort id 1, descending order) apply when the user has no
	 * saved settings.
	 */
	private String currentNotebook = "";

	private int sortId = 1;

	private boolean sortAscending;

	private boolean businessSelected;

	private int rateLimitDuration;

	private String evernoteUsername;

	private boolean businessAvailable;

	public UserTokenManager userTokenManager;

    private LicenseManager licenseManager;

	private UserSettingsService userSettingsService;

	private NotebookManager notebookManager;

	UserTokenManager.TokenWrapper tokenWrapper;


	public String doDefault() {

		// This is fetched outside the try block, so a failure here is not caught below.
		tokenWrapper = userTokenManager.getToken(getRemoteUser());

		try {

			String action = getParameter("action");

            if ( !licenseManager.isActive() ) {

                return NO_LICENSE;

            }

			// The stored expiration is already 13 hours earlier than the one Evernote reported,
			// because AuthAction shifts it.
			if ( tokenWrapper.getVerifier() == null || tokenWrapper.getExpiration() < System.currentTimeMillis() ) {

				return NEED_AUTH;

			} else {

				if ("reset".equals(action)) {

					resetAuthorization();

				} else {

					evernoteUsername = tokenWrapper.getEvernoteUsername();

					THttpClient userStoreTrans = new THttpClient(
							AuthAction.userStoreUrl);
					TBinaryProtocol userStoreProt = new TBinaryProtocol(userStoreTrans);
					UserStore.Client userStore = new UserStore.Client(userStoreProt);

					User evernoteUser = userStore.getUser(tokenWrapper.getAccessToken());

					// The user counts as having a business account when the business id is
					// positive. Business is then selected by default whenever it is available.
					businessSelected = businessAvailable = ( evernoteUser.getAccounting().getBusinessId() > 0 );

					UserSettings settings = userSettingsService
							.getSettings(evernoteUsername);

					if (settings != null) {

						sortId = settings.getSortId();

						sortAscending = settings.isSortAscending();

						// A saved business selection is ignored unless the account actually has
						// business access.
						businessSelected = businessAvailable ? settings.isBusinessSelected() : false;

						// The notebook manager checks the saved notebook guid against the user's
						// notebooks in the chosen personal or business scope.
						currentNotebook = notebookManager.existsNotebook(
								getRemoteUser(), settings.getNotebookGuid(),
								businessSelected);

					}

				}

			}

		} catch(EDAMSystemException e) {

			// Rate limiting sets the duration and returns RATE_LIMIT. Other exceptions are logged
			// and the method still returns SUCCESS with whatever fields were already set.
			if ( e.getErrorCode().equals(EDAMErrorCode.RATE_LIMIT_REACHED) ) {
				rateLimitDuration = e.getRateLimitDuration();
				return RATE_LIMIT;
			}

		} catch (Exception e) {

			log.error("NoteList action error - ", e);

		}

		return SUCCESS;

	}

	/**
	 * This works the same way as AuthAction's reset: it clears the wrapper and redirects to the
	 * URL without its query string.
	 */
	private void resetAuthorization() throws IOException {

		tokenWrapper.reset();

		String location = ServletActionContext.getRequest().getRequestURL().toString();

		ServletActionContext.getResponse().sendRedirect(location);

	}


	public String getEvernoteUsername() {
		return evernoteUsername;
	}

	public int getRateLimitDuration() {
		return rateLimitDuration;
	}

	public Boolean isBusinessSelected() {
		return this.businessSelected;
	}

	public boolean getBusinessAvailable() throws Exception {

		return this.businessAvailable;

	}


	private String getParameter(String name) {

		return ServletActionContext.getRequest().getParameter(name);

	}


	public String getCurrentNotebook() {

		return currentNotebook;

	}

	/**
	 * @return the sortId
	 */
	public Integer getSortId() {
		return sortId;
	}

	/**
	 * @return the sortAscending
	 */
	public Boolean isSortAscending() {
		return sortAscending;
	}

	public void setUserTokenManager(UserTokenManager userTokenManager) {
		this.userTokenManager = userTokenManager;
	}

	public void setLicenseManager(LicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	public void setUserSettingsService(UserSettingsService userSettingsService) {
		this.userSettingsService = Preconditions.checkNotNull(userSettingsService);
	}

	public void setNotebookManager(NotebookManager notebookManager) {
		this.notebookManager = notebookManager;
	}


}
