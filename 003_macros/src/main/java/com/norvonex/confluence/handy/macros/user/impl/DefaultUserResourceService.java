/*
 * Resolves a user key to a REST entity carrying the key, username, full name and profile picture
 * URI. When the accessor finds no user for the key, one shared anonymous entity is returned
 * instead. That anonymous entity is built once in the constructor, so the UserAccessor must
 * already be usable when this component is created.
 */
package com.norvonex.confluence.handy.macros.user.impl;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.handy.macros.rest.entity.UserRestEntity;
import com.norvonex.confluence.handy.macros.user.UserResourceService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultUserResourceService implements UserResourceService {
    private final UserAccessor userAccessor;
    private final UserRestEntity anonymous;

    @Autowired
    public DefaultUserResourceService(final UserAccessor userAccessor) {
        this.userAccessor = userAccessor;

        // The picture is requested for a null user, and its URI reference is kept for the
        // anonymous entity.
        final String avatarUrl = userAccessor.getUserProfilePicture(null).getUriReference();
        // Key and username are empty strings here, so callers cannot tell one unknown user from
        // another.
        anonymous = new UserRestEntity("", "", "Anonymous", avatarUrl);
    }

    @Override
    public UserRestEntity getUserRestEntity(final String userKey) {
        final UserKey authorUserKey = new UserKey(userKey);
        final ConfluenceUser user = userAccessor.getUserByKey(authorUserKey);
        if (user == null) {
            // The same anonymous instance is returned for every key that matches no user.
            return anonymous;
        }
        final String avatarUrl = userAccessor.getUserProfilePicture(user).getUriReference();
        return new UserRestEntity(userKey,
                user.getName(), user.getFullName(), avatarUrl);
    }
}
