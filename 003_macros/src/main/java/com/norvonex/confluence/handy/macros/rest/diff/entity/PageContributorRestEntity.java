/*
 * Contributor row for the page diff REST output, holding the user name, full name, avatar URL and
 * contribution count, and sortable with the highest count first.
 */
package com.norvonex.confluence.handy.macros.rest.diff.entity;

import com.atlassian.confluence.api.model.people.Anonymous;
import com.atlassian.confluence.user.ConfluenceUser;

import javax.xml.bind.annotation.XmlElement;

import lombok.Getter;

public class PageContributorRestEntity implements Comparable<PageContributorRestEntity> {

    @XmlElement(name = "count")
    @Getter
    private int count;
    @XmlElement(name = "name")
    @Getter
    private String name;
    @XmlElement(name = "fullName")
    @Getter
    private String fullName;
    @XmlElement(name = "avatarUrl")
    @Getter
    private String avatarUrl;

    public PageContributorRestEntity(ConfluenceUser user, String avatarUrl, int count) {
        // A null user becomes an anonymous contributor with an empty name and a display name taken
        // from an Anonymous built with "Anonymous".
        if (user == null) {
            Anonymous anonymous = new Anonymous(null, "Anonymous");
            this.name = "";
            this.fullName = anonymous.getDisplayName();
        } else {
            this.name = user.getName();
            this.fullName = user.getFullName();
        }
        this.avatarUrl = avatarUrl;
        this.count = count;
    }

    @Override
    public int compareTo(final PageContributorRestEntity modifier) {
        // Counts 5 and 2 give 2 - 5 = -3, so the entry with 5 sorts first.
        return modifier.count - count;
    }
}
