/*
 * Serves REST endpoints under "permissions" that read and save the default view permissions a
 * space applies to talks. The default-permissions GET starts from the stored space permissions and
 * makes sure the calling user is among the viewers. The two space-permissions endpoints are
 * limited to space admins. A save never overwrites the stored set outright: the form sends both
 * the values it loaded and the values it now holds, and PermissionService merges that change into
 * whatever is stored now. Each JSON body is built by EntityHandler and serialised through
 * EntityMapper, which can throw JAXBException.
 */
package com.norvonex.confluence.talk.rest;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.EntityHandler;
import com.norvonex.confluence.talk.entity.Permissions;
import com.norvonex.confluence.talk.entity.rest.CommentParamsEntity;
import com.norvonex.confluence.talk.entity.rest.PermissionsEntity;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkPersistenceManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;
import com.norvonex.confluence.talk.mapper.EntityMapper;
import com.norvonex.confluence.talk.service.PermissionService;

import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

@AnonymousAllowed
@Path("permissions")
public class TalkPermissionsResource {
    private EntityHandler entityHandler;
    private TalkUserHelper userHelper;
    private TalkPermissionManager permissionManager;
    private PermissionService permissionService;
    private PageManager pageManager;
    private EntityMapper entityMapper;
    private TalkPersistenceManager persistenceManager;

    @Inject
    public TalkPermissionsResource(TalkPersistenceManager persistenceManager, EntityHandler entityHandler,
                                   TalkUserHelper userHelper, TalkPermissionManager permissionManager,
                                   PermissionService permissionService, PageManager pageManager,
                                   EntityMapper entityMapper) {
        this.persistenceManager = persistenceManager;
        this.entityHandler = entityHandler;
        this.userHelper = userHelper;
        this.permissionManager = permissionManager;
        this.permissionService = permissionService;
        this.pageManager = pageManager;
        this.entityMapper = entityMapper;
    }

    @GET
    @Path("default-permissions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefaultPermissions(@QueryParam("contentId") Long contentId, @QueryParam("spaceKey") String spaceKey) throws JAXBException {
        // Anonymous callers get this empty Permissions rather than the space's stored set.
        Permissions permissions = new Permissions();
        ConfluenceUser user = userHelper.getRemoteUser();
        boolean isAdmin;
        if (user != null) {
            permissions = persistenceManager.getSpacePermissions(spaceKey);
            ContentEntityObject content = pageManager.getById(contentId);
            // If the space defaults would hide a talk on this content from the caller, the
            // caller's key is added to the viewable users, so a talk created with these defaults
            // stays visible to its author; DefaultPermissionService.getPermissionsWithAuthor
            // applies the same rule.
            if (!permissionManager.hasTalkViewPermission(user, new Comment(permissions), content)) {
                Set<String> viewableUsers = permissions.getViewableUsers();
                viewableUsers.add(userHelper.getKey(user));
                permissions = new Permissions(viewableUsers, permissions.getViewableGroups());
            }
        }
        PermissionsEntity permissionsEntity = entityHandler.getPermissionsEntity(permissions);
        isAdmin = permissionManager.isConfluenceAdmin(user);
        return Response.ok().entity(entityMapper.mapEntity(new CommentParamsEntity(permissionsEntity, true, isAdmin))).build();
    }

    @GET
    @Path("space-permissions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSpacePermissions(@QueryParam("spaceKey") String spaceKey) throws JAXBException {
        // Only space admins may read the stored set; anyone else gets a 403 with no body.
        if (!permissionManager.isSpaceAdmin(spaceKey, userHelper.getRemoteUser())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Permissions permissions = persistenceManager.getSpacePermissions(spaceKey);
        PermissionsEntity permissionsEntity = entityHandler.getPermissionsEntity(permissions);
        boolean isAdmin = permissionManager.isConfluenceAdmin(userHelper.getRemoteUser());
        return Response.ok().entity(entityMapper.mapEntity(new CommentParamsEntity(permissionsEntity, null, isAdmin))).build();
    }

    @POST
    @Path("space-permissions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveSpacePermissions(@FormParam("spaceKey") String spaceKey,
                                         @FormParam("viewableUsers") Set<String> viewableUsers,
                                         @FormParam("viewableGroups") Set<String> viewableGroups,
                                         @FormParam("oldViewableUsers") Set<String> oldViewableUsers,
                                         @FormParam("oldViewableGroups") Set<String> oldViewableGroups) throws JAXBException {
        // Same admin gate as the read, checked before any input is converted or stored.
        if (!permissionManager.isSpaceAdmin(spaceKey, userHelper.getRemoteUser())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Both submitted user sets go through getKeys before merging, so the new and loaded sets
        // are compared in the same form.
        Permissions newPermissions = new Permissions(userHelper.getKeys(viewableUsers), viewableGroups);
        Permissions oldPermissions = new Permissions(userHelper.getKeys(oldViewableUsers), oldViewableGroups);
        Permissions current = persistenceManager.getSpacePermissions(spaceKey);
        // Only entries this form itself added or removed, relative to the old* sets it loaded,
        // change the stored set; entries changed elsewhere since the form loaded and not touched
        // here are kept. Example: stored {a,c}, loaded {a}, submitted {b} saves {b,c}.
        newPermissions = permissionService.mergePermissions(current, oldPermissions, newPermissions);
        persistenceManager.saveSpacePermissions(spaceKey, newPermissions);
        return Response.ok().build();
    }

}
