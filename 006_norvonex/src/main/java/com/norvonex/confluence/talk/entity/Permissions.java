/*
 * Holds the user keys and group names allowed to view a talk comment, mapped to XML through JAXB.
 * It is built empty, from a TalkComment's user and group permission rows, or from sets the caller
 * supplies. EntityHandler reads both sets to build the REST permissions entity.
 */
package com.norvonex.confluence.talk.entity;

import com.norvonex.confluence.talk.ao.entity.TalkComment;
import com.norvonex.confluence.talk.ao.entity.TalkGroupPermission;
import com.norvonex.confluence.talk.ao.entity.TalkUserPermission;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "permissions")
public class Permissions {
    @XmlElement(name = "viewableUsers")
    private Set<String> viewableUsers;
    @XmlElement(name = "viewableGroups")
    private Set<String> viewableGroups;

    /**
     * LinkedHashSet drops duplicate keys and keeps insertion order, so viewers are listed in the
     * order of the permission rows.
     */
    public Permissions() {
        viewableUsers = new LinkedHashSet<>();
        viewableGroups = new LinkedHashSet<>();
    }

    public Permissions(TalkComment entity) {
        this();
        for (TalkUserPermission permission : entity.getTalkUserPermissions()) {
            viewableUsers.add(permission.getUserKey());
        }
        for (TalkGroupPermission permission : entity.getTalkGroupPermissions()) {
            viewableGroups.add(permission.getGroup());
        }
    }

    /**
     * The given sets are stored by reference, so later changes to them by the caller show through
     * here.
     */
    public Permissions(Set<String> viewableUsers, Set<String> viewableGroups) {
        this.viewableUsers = viewableUsers;
        this.viewableGroups = viewableGroups;
    }

    public Set<String> getViewableUsers() {
        return viewableUsers;
    }

    public Set<String> getViewableGroups() {
        return viewableGroups;
    }

    @XmlTransient
    public void setViewableUsers(Set<String> viewableUsers) {
        this.viewableUsers = viewableUsers;
    }
}
