// Stand-in for Confluence: the languages of the site and its users.
package com.atlassian.confluence.languages;

public interface LocaleManager {
}
