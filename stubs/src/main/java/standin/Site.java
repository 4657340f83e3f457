// Stand-in for Confluence's site-wide services: global settings, locales, i18n, labels, the host licence and access mode, server id, dates.
package standin;

import com.atlassian.config.ConfigurationException;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.datetime.DateFormatService;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.render.xhtml.model.time.Time;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.i18n.DocumentationBean;
import com.atlassian.confluence.util.i18n.DocumentationBeanFactory;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.usersettings.UserSettingsService;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.user.User;

import java.time.LocalDate;
import java.util.Locale;

public class Site implements SettingsManager, LocaleManager, I18NBeanFactory, DocumentationBeanFactory, LicenseService,
        AccessModeCompatService, FormatSettingsManager, LabelManager, SoyTemplateRenderer, AccessModeService, ConfluenceSidManager,
        DateFormatService, ApplicationProperties, UserSettingsService {
    private final Host host;

    Site(Host host) {
        this.host = host;
    }

    /** The base URL is the address the host serves. */
    public Settings getGlobalSettings() {
        return new Settings(host.baseUrl());
    }

    /** Every user has the site's locale, English. */
    public Locale getLocale(User user) {
        // Every user gets English here; Confluence gives the locale the user chose, falling back
        // to the site's default.
        return getSiteDefaultLocale();
    }

    public Locale getSiteDefaultLocale() {
        return Locale.ENGLISH;
    }

    /** The texts of the calling plugin (the host's own when no plugin calls); there is one language. */
    public I18NBean getI18NBean() {
        return I18n.current();
    }

    public I18NBean getI18NBean(Locale locale) {
        // The locale is ignored here, unlike Confluence, which gives the texts of the asked
        // locale.
        return I18n.current();
    }

    public DocumentationBean getDocumentationBean() {
        return new DocumentationBean() {
        };
    }

    /** The host's licence is a Server one. */
    public boolean isLicensedForDataCenter() {
        return false;
    }

    public boolean isReadOnlyAccessModeEnabled() {
        return false;
    }

    public Label getLabel(String name) {
        // A new label is made for any name here; Confluence gives null for a label that does not
        // exist.
        return name == null ? null : new Label(name.toLowerCase(Locale.ROOT));
    }

    public int removeLabel(Labelable labelable, Label label) {
        return host.contents().removeLabel((ContentEntityObject) labelable, label) ? 1 : 0;
    }

    /** The server id, kept in Bandana as Confluence keeps it. */
    public String getSid() throws ConfigurationException {
        Object sid = host.bandana.getValue(com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext.GLOBAL_CONTEXT, "confluence.server.id");
        if (sid == null) {
            throw new ConfigurationException("No server id");
        }
        return sid.toString();
    }

    /** The date in the site's date format, for the current user (who has the server's time zone and English). */
    public String getFormattedDateByUserLocale(LocalDate date) {
        return new DateFormatter(java.util.TimeZone.getDefault(), getSiteDefaultLocale()).format(java.sql.Date.valueOf(date));
    }

    /** The host's TimeModelDecorator: past dates and those of the coming week show as such. */
    void decorate(Time time) {
        LocalDate today = LocalDate.now();
        LocalDate date = time.getLocalDate();
        time.setCssClasses(date.isBefore(today) ? "date-past" : date.isBefore(today.plusDays(7)) ? "date-upcoming" : "date-future");
    }
}
