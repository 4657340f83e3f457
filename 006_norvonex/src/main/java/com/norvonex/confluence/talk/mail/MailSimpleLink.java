package com.norvonex.confluence.talk.mail;

/**
 * A link in a mail: the i18n key of its label and its address relative to the base URL.
 */
public class MailSimpleLink {
    private final String i18nKey;
    private final String url;

    /**
     * Both fields are final, so a link cannot change once built.
     */
    public MailSimpleLink(String i18nKey, String url) {
        this.i18nKey = i18nKey;
        this.url = url;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public String getUrl() {
        return url;
    }
}
