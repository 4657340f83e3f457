/*
 * Serves JSON REST endpoints under /status-macro/settings that list, create, rename, clone and
 * delete status sets and manage the statuses inside them. Each handler first checks permissions
 * and returns 403, 400 or 412 early. Only then does it delegate: reads go to the managers or the
 * usage service, and most writes go through the statuses service methods named
 * "...AndRefreshCache". Set-level changes are gated by canAdminStatusSet, which looks up the set's
 * owner string and asks the permission service about it. Status-level changes also confirm that
 * the status belongs to the set in the path. Private helpers at the end map service DTOs to the
 * REST entities returned to the client.
 */
package com.norvonex.confluence.handy.macros.rest.status;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroUsageService;
import com.norvonex.confluence.handy.macros.macro.status.StatusManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetService;
import com.norvonex.confluence.handy.macros.macro.status.StatusesService;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetUsageDto;
import com.norvonex.confluence.handy.macros.rest.status.entity.StatusRestEntity;
import com.norvonex.confluence.handy.macros.rest.status.entity.StatusSetRestEntity;
import com.norvonex.confluence.handy.macros.rest.status.entity.StatusSetUsageRestEntity;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@Path("/status-macro/settings")
public class StatusMacroSettingsResource {

    /**
     * Collaborators injected once and shared by every request; the resource keeps no per-request
     * state in fields.
     */
    private final StatusManager statusManager;
    private final StatusesService statusesService;
    private final StatusSetManager statusSetManager;
    private final StatusSetService statusSetService;
    private final HandyPermissionService handyPermissionService;
    private final StatusMacroUsageService statusMacroUsageService;

    @Inject
    public StatusMacroSettingsResource(StatusManager statusManager,
                                       StatusesService statusesService,
                                       StatusSetManager statusSetManager,
                                       StatusSetService statusSetService,
                                       HandyPermissionService handyPermissionService,
                                       StatusMacroUsageService statusMacroUsageService) {

        this.statusManager = statusManager;
        this.statusesService = statusesService;
        this.statusSetManager = statusSetManager;
        this.statusSetService = statusSetService;
        this.handyPermissionService = handyPermissionService;
        this.statusMacroUsageService = statusMacroUsageService;
    }

    @GET
    @Path("/sets")
    @AnonymousSiteAccess
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatusSets(@QueryParam("spaceKey") @DefaultValue("") String spaceKey,
                                  @QueryParam("statusSetId") int statusSetId) {
        // A request is rejected in three cases: the caller lacks general use permission; no
        // spaceKey is given and the caller is not a Confluence admin; or a spaceKey is given but
        // the current user cannot read that space.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!handyPermissionService.hasUseConfluencePermission(user) ||
                (StringUtils.isEmpty(spaceKey) && !handyPermissionService.isConfluenceAdmin(user)) ||
                (StringUtils.isNoneEmpty(spaceKey) && !handyPermissionService.hasCurrentUserSpaceReadPermission(spaceKey))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Builds the owner strings passed with "global" to the service. For example, user key
        // "abc" and spaceKey "DEV" give "user:abc" and "space:DEV". A null user contributes only
        // the "user:" prefix. An absent statusSetId query parameter reaches the service as 0, the
        // JAX-RS default for a primitive int.
        String personalOwner = "user:" + (user == null ? "" : user.getKey().getStringValue());
        String spaceOwner = "space:" + StringUtils.defaultString(spaceKey);
        List<StatusSetRestEntity> statusSetRestEntities =
                statusSetService.getStatusSetRestEntities(statusSetId, "global", spaceOwner, personalOwner);
        return Response.ok(statusSetRestEntities).build();
    }

    @GET
    @Path("/sets/{statusSetId}/statuses")
    @AnonymousSiteAccess
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSetStatuses(@PathParam("statusSetId") int statusSetId) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Only general use permission is checked here, not ownership of the requested set.
        if (!handyPermissionService.hasUseConfluencePermission(user)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // Each status DTO of the set is mapped to a REST entity in the manager's returned order.
        List<StatusRestEntity> statusRestEntities = statusManager.getStatusesBySetId(statusSetId).stream()
                .map(this::toStatusRestEntity)
                .collect(Collectors.toList());
        return Response.ok(statusRestEntities).build();
    }

    @POST
    @Path("/sets")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response createStatusSet(@FormParam("name") String name,
                                    @FormParam("owner") @DefaultValue("global") String owner) {
        // Validation runs before the permission check, so a blank name yields 400 whatever the
        // caller's rights. An omitted owner defaults to "global".
        if (StringUtils.isBlank(name)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("To create status set, 'name' is required").build();
        }

        // The same owner rule that canAdminStatusSet applies to existing sets decides whether the
        // caller may create a set for this owner.
        if (!handyPermissionService.isOwnerPermitted(owner)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        StatusSetDto statusSet = statusesService.createStatusSetAndRefreshCache(name, owner);
        return Response.ok(toStatusSetRestEntity(statusSet)).build();
    }

    @DELETE
    @Path("/sets/{statusSetId}")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeStatusSet(@PathParam("statusSetId") int statusSetId) {
        // An unknown set id makes canAdminStatusSet false, so it answers 403 rather than 404.
        if (!canAdminStatusSet(statusSetId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        statusesService.removeStatusSetAndRefreshCache(statusSetId);
        return Response.ok().build();
    }

    @POST
    @Path("/sets/{statusSetId}/clone")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response cloneStatusSet(@PathParam("statusSetId") int statusSetId) {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (!handyPermissionService.hasUseConfluencePermission(confluenceUser)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The clone is always stored as a personal set of the calling user, whatever the source
        // set's owner. An empty result from the service is reported as 400.
        String confluenceUserKey = confluenceUser.getKey().getStringValue();
        return statusesService.cloneStatusSetAsPersonalAndRefreshCache(statusSetId, confluenceUserKey)
                .map(statusSet -> Response.ok(toStatusSetRestEntity(statusSet)).build())
                .orElseGet(() -> Response.status(Response.Status.BAD_REQUEST).build());
    }

    @GET
    @Path("/sets/{statusSetId}/usage")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatusSetUsageStatistics(@PathParam("statusSetId") int statusSetId) {
        if (!canAdminStatusSet(statusSetId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The usage DTO's page map is reduced to page titles by toStatusSetUsageRestEntity.
        StatusSetUsageDto usage = statusMacroUsageService.getStatusSetUsage(statusSetId);
        return Response.ok(toStatusSetUsageRestEntity(usage)).build();
    }

    @PUT
    @Path("/sets/{statusSetId}/name")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response renameStatusSet(@PathParam("statusSetId") int statusSetId, @FormParam("newName") String newName) {
        // As in createStatusSet, the blank check precedes the permission check, so 400 can be
        // returned before 403.
        if (StringUtils.isBlank(newName)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("To rename status set, 'newName' is required").build();
        }
        if (!canAdminStatusSet(statusSetId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        statusesService.renameStatusSetAndRefreshCache(statusSetId, newName);
        return Response.ok().build();
    }

    @PUT
    @Path("/sets/{statusSetId}/view-type")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response changeStatusSetViewType(@PathParam("statusSetId") int statusSetId,
                                            @FormParam("view") @DefaultValue("0") int view,
                                            @FormParam("width") @Nullable Integer width) {
        // An omitted view arrives as 0. Width is a nullable Integer here, so an omitted width
        // reaches the service as null, unlike the width endpoint below.
        if (!canAdminStatusSet(statusSetId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        statusesService.changeStatusSetViewTypeAndRefreshCache(statusSetId, view, width);
        return Response.ok().build();
    }

    @PUT
    @Path("/sets/{statusSetId}/width")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response categoryWidth(@PathParam("statusSetId") int statusSetId,
                                  @FormParam("width") @DefaultValue("0") int width) {
        if (!canAdminStatusSet(statusSetId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // An omitted width form field arrives as 0 and is passed on unchanged.
        statusesService.changeStatusSetWidthAndRefreshCache(statusSetId, width);
        return Response.ok().build();
    }

    @POST
    @Path("/sets/{statusSetId}/statuses")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response createStatus(@PathParam("statusSetId") int statusSetId,
                                 @FormParam("statusName") @DefaultValue("") String statusName,
                                 @FormParam("textColor") @DefaultValue("") String textColor,
                                 @FormParam("backgroundColor") @DefaultValue("") String backgroundColor) {
        if (!canAdminStatusSet(statusSetId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // Unlike the set endpoints, permission is checked before input here. An empty name or
        // background colour gives 412, while an empty text colour is accepted.
        if (statusName.isEmpty() || backgroundColor.isEmpty()) {
            return Response.status(Response.Status.PRECONDITION_FAILED).build();
        }

        // The service takes the background colour before the text colour, the reverse of the form
        // parameter order.
        StatusDto statusDto = statusesService.createStatusAndRefreshCache(statusSetId, statusName, backgroundColor, textColor);
        return Response.ok(toStatusRestEntity(statusDto)).build();
    }

    @PUT
    @Path("/sets/{statusSetId}/statuses/{statusId}")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateStatus(@PathParam("statusSetId") int statusSetId,
                                 @PathParam("statusId") int statusId,
                                 @FormParam("name") @DefaultValue("") String statusName,
                                 @FormParam("textColor") @DefaultValue("") String textColor,
                                 @FormParam("backgroundColor") @DefaultValue("") String backgroundColor) {
        if (!canAdminStatusSet(statusSetId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (statusName.isEmpty() || backgroundColor.isEmpty()) {
            return Response.status(Response.Status.PRECONDITION_FAILED).build();
        }
        // The permission check above covers only the set named in the path. This check ties the
        // status id to that set, so an id from another set is refused with 403.
        if (!statusBelongsToSet(statusSetId, statusId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        statusesService.updateStatusAndRefreshCache(statusId, statusName, backgroundColor, textColor);
        return Response.ok().build();
    }

    @DELETE
    @Path("/sets/{statusSetId}/statuses/{statusId}")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeStatus(@PathParam("statusSetId") int statusSetId, @PathParam("statusId") int statusId) {
        // Short-circuit evaluation means set membership is only loaded when the caller may
        // administer the set. Either failure gives the same 403.
        if (!canAdminStatusSet(statusSetId) || !statusBelongsToSet(statusSetId, statusId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        statusesService.removeStatusAndRefreshCache(statusId);
        return Response.ok().build();
    }

    @GET
    @Path("/sets/{statusSetId}/statuses/{statusId}/usage")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatusUsageStatistics(@PathParam("statusSetId") int statusSetId,
                                             @PathParam("statusId") int statusId) {
        if (!canAdminStatusSet(statusSetId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Both ids go to the usage service. Unlike updateStatus, membership of the status in the
        // set is not checked here.
        StatusSetUsageDto usage = statusMacroUsageService.getStatusUsage(statusSetId, statusId);
        return Response.ok(toStatusSetUsageRestEntity(usage)).build();
    }

    @POST
    @Path("/sets/{statusSetId}/statuses/order")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response sortStatuses(@PathParam("statusSetId") int statusSetId,
                                 @FormParam("statusIds") List<Integer> statusIds) {
        if (!canAdminStatusSet(statusSetId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // An empty id list gives 412, so the manager is never asked to sort nothing.
        if (statusIds.isEmpty()) {
            return Response.status(Response.Status.PRECONDITION_FAILED).build();
        }
        // Each id triggers a fresh load of the set's statuses through statusBelongsToSet, so n ids
        // cost n lookups. For example, if the set holds 3, 5 and 8, the list [8, 3, 5] passes,
        // while [8, 9] fails at 9 and a null element fails at once. Duplicate ids pass this check.
        if (!statusIds.stream().allMatch(statusId -> statusId != null && statusBelongsToSet(statusSetId, statusId))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // Unlike the other writes, this calls the manager directly rather than a
        // "...AndRefreshCache" service method.
        statusManager.sortStatuses(statusSetId, statusIds);
        return Response.ok().build();
    }

    private StatusRestEntity toStatusRestEntity(StatusDto status) {
        // Copies only id, name and both colours into the entity.
        return StatusRestEntity.builder()
                .id(status.getId())
                .name(status.getName())
                .textColor(status.getTextColor())
                .backgroundColor(status.getBackgroundColor())
                .build();
    }

    private StatusSetRestEntity toStatusSetRestEntity(StatusSetDto statusSet) {
        // The fifth constructor argument is always null on this path. The other values come
        // straight from the DTO.
        return new StatusSetRestEntity(statusSet.getId(), statusSet.getName(), statusSet.getOwner(),
                statusSet.getParentId(), null, statusSet.getViewType(), statusSet.getWidth());
    }

    private boolean statusBelongsToSet(int statusSetId, int statusId) {
        // Loads every status of the set and scans linearly for a matching id.
        return statusManager.getStatusesBySetId(statusSetId).stream()
                .anyMatch(status -> status.getId() == statusId);
    }

    private boolean canAdminStatusSet(int statusSetId) {
        // If the set is absent the Optional chain ends in FALSE. Otherwise the set's owner string
        // decides, using the same isOwnerPermitted rule as set creation.
        return statusSetManager.getStatusSetById(statusSetId).map(StatusSetDto::getOwner)
                .map(handyPermissionService::isOwnerPermitted).orElse(Boolean.FALSE);
    }

    private StatusSetUsageRestEntity toStatusSetUsageRestEntity(StatusSetUsageDto usage) {
        // Each value in the page map is cast to AbstractPage to read its title, so a value of
        // another type would throw ClassCastException. Keys come from a map and are unique, so
        // toMap cannot hit a duplicate key.
        Map<Long, String> contentTitleById = usage.getPageById().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> ((AbstractPage) entry.getValue()).getTitle()));
        // The restricted page count is passed through as is, next to the id-to-title map of
        // visible pages.
        return new StatusSetUsageRestEntity(contentTitleById, usage.getRestrictedPagesCount());
    }
}
