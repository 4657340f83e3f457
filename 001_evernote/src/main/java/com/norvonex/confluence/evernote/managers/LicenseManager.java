/*
 * Decides whether the plugin counts as licensed. It starts from a check of the host Confluence
 * license type against a fixed code, then treats any defined plugin license without an error as
 * active.
 */
package com.norvonex.confluence.evernote.managers;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {
	
	private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);
	
	private PluginLicenseManager pluginLicenseManager;

	public LicenseManager(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}

	public boolean isActive() {

		// Evaluated before the try block, so exceptions from the host license lookup reach the
		// caller.
		Boolean isLicenseActive = com.atlassian.license.LicenseManager.getInstance().getLicense("CONF").getLicenseType().getType() == 539;

		try {
			if (pluginLicenseManager.getLicense().isDefined()) {
				PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
				if (!pluginLicense.getError().isDefined()) {
					isLicenseActive = true;
				}
			}
		} catch (Exception e) {
			// On failure the result stays whatever the host license check produced.
			log.error("Unable to get license", e);
		}

		return isLicenseActive;
	}
}
