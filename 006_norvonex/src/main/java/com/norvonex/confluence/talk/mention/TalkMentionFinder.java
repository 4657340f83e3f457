/*
 * Extracts the distinct user names mentioned in text, returning an empty set for blank or null
 * text.
 */
package com.norvonex.confluence.talk.mention;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects user names from wiki-style mentions such as [~user].
 */
public class TalkMentionFinder {
    /**
     * Group 2 is the text after a tilde up to the nearest closing bracket, with no commas or
     * backslashes. Any text before the tilde is skipped, so [~user1] and [label~user1] both yield
     * user1.
     */
    private static final Pattern MENTIONS_PATTERN = Pattern.compile("\\[(.*?|)?[~]([^\\\\,]+?)\\]");

    public static Set<String> getMentionedUsers(String content) {
        if (StringUtils.isBlank(content)) return new HashSet<>();

        Set<String> users = new HashSet<>();

        Matcher m = MENTIONS_PATTERN.matcher(content);

        while (m.find()) {
            users.add(m.group(2));
        }
        return users;
    }
}
