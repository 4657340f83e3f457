/*
 * Maps an object to a string and builds metadata from project and space keys.
 */
package com.norvonex.confluence.talk.mapper;

public interface EntityMapper {
    String mapEntity(Object object);

    String createWorkboxMetadata(String projectKey, String spaceKey);
}
