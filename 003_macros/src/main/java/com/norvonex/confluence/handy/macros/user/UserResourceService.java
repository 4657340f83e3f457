/*
 * Defines how a user key string is turned into a REST user entity.
 */
package com.norvonex.confluence.handy.macros.user;

import com.norvonex.confluence.handy.macros.rest.entity.UserRestEntity;

public interface UserResourceService {
    UserRestEntity getUserRestEntity(String userKey);
}
