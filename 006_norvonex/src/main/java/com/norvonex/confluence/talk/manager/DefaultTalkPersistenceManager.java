/*
 * Stores talk data in two places. Text is read from a Confluence content property of the entity's
 * latest version, while writes and space permissions go through TalkStorageService. Space
 * permissions are kept as JAXB-serialized XML under a key derived from the space key.
 */
package com.norvonex.confluence.talk.manager;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.norvonex.confluence.talk.entity.Permissions;
import com.norvonex.confluence.talk.service.TalkStorageService;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Component;

@Component
public class DefaultTalkPersistenceManager implements TalkPersistenceManager {

    /**
     * Prefixed to the space key to form the storage key, so each space has its own permissions
     * entry.
     */
    private static final String SPACE_PERMISSIONS_KEY = "space-permissions-";

    private ContentPropertyManager contentPropertyManager;
    private TalkStorageService talkStorageService;

    private JAXBHelper<Permissions> permissionsJAXB;

    public DefaultTalkPersistenceManager(
            ContentPropertyManager contentPropertyManager,
            TalkStorageService talkStorageService
    ) throws JAXBException {
        this.contentPropertyManager = contentPropertyManager;
        this.talkStorageService = talkStorageService;

        permissionsJAXB = new JAXBHelper<>(Permissions.class);
    }

    @Override
    public String get(ContentEntityObject entity, String key) {
        // Always reads from the latest version, so passing an older version still returns the
        // current property.
        return contentPropertyManager.getTextProperty((ContentEntityObject) entity.getLatestVersion(), key);
    }

    @Override
    public void save(String key, String value) {
        talkStorageService.set(key, value);
    }

    @Override
    public Permissions getSpacePermissions(String spaceKey) throws JAXBException {
        String serializedPermissions = talkStorageService.get(SPACE_PERMISSIONS_KEY + spaceKey);
        if (serializedPermissions != null) {
            return permissionsJAXB.deserialize(serializedPermissions);
        }
        // A space with nothing stored gets a fresh Permissions object instead of null.
        return new Permissions();
    }

    @Override
    public void saveSpacePermissions(String spaceKey, Permissions permissions) throws JAXBException {
        // Uses the same prefixed key that getSpacePermissions reads.
        save(SPACE_PERMISSIONS_KEY + spaceKey, permissionsJAXB.serialize(permissions));
    }
}
