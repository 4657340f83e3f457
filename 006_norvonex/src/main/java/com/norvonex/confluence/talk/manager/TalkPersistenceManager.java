/*
 * Declares storage of content strings by id, read in the context of a content object, and of
 * per-space Permissions, whose conversion can fail with a JAXB exception.
 */
package com.norvonex.confluence.talk.manager;

import com.atlassian.confluence.core.ContentEntityObject;
import com.norvonex.confluence.talk.entity.Permissions;

import javax.xml.bind.JAXBException;

public interface TalkPersistenceManager {
    String get(ContentEntityObject contentEntityObject, String id);

    void save(String id, String content);

    Permissions getSpacePermissions(String spaceKey) throws JAXBException;

    void saveSpacePermissions(String spaceKey, Permissions permissions) throws JAXBException;
}
