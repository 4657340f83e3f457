/*
 * REST endpoints under /status-macro that create status macros, read them, set their value,
 * update, clone and draft them, and list their history and dropdown options. Most handlers first
 * turn a contentId of 0 into null. They then resolve the macro through StatusMacroService from
 * cache, from a mapping or as a draft copy, and check the current user's read or edit permission
 * through HandyPermissionService. Only then do they hand the work to a service and wrap the result
 * as JSON. Failures become 403, 404 or 304 Not Modified, and macro payloads carry LicenseManager's
 * active flag.
 */
package com.norvonex.confluence.handy.macros.rest.status;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroHistoryService;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroService;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetService;
import com.norvonex.confluence.handy.macros.macro.status.StatusesService;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;
import com.norvonex.confluence.handy.macros.manager.ConfluenceContentManager;
import com.norvonex.confluence.handy.macros.rest.status.entity.StatusChangeRestEntity;
import com.norvonex.confluence.handy.macros.rest.status.entity.StatusMacroRestEntity;
import com.norvonex.confluence.handy.macros.rest.status.entity.history.StatusHistoryChangeRestEntity;
import com.norvonex.confluence.handy.macros.rest.status.entity.option.DropdownSectionRestEntity;
import com.norvonex.confluence.handy.macros.rest.status.entity.option.StatusDropdownItemRestEntity;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Inject;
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

/**
 * Anonymous site access lets requests without a logged-in user reach these handlers, so
 * AuthenticatedUserThreadLocal.get() may return null, and the permission service calls are what
 * gate each action.
 */
@Path("/status-macro")
@Slf4j
@AnonymousSiteAccess
public class StatusMacroResource {
    private final LicenseManager licenseManager;
    private final StatusesService statusesService;
    private final StatusSetManager statusSetManager;
    private final StatusSetService statusSetService;
    private final StatusMacroManager statusMacroManager;
    private final StatusMacroService statusMacroService;
    private final ConfluenceContentManager contentManager;
    private final HandyPermissionService handyPermissionService;
    private final StatusMacroHistoryService statusMacroHistoryService;

    @Inject
    public StatusMacroResource(
            LicenseManager licenseManager,
            StatusesService statusesService,
            StatusSetManager statusSetManager,
            StatusSetService statusSetService,
            StatusMacroManager statusMacroManager,
            StatusMacroService statusMacroService,
            ConfluenceContentManager contentManager,
            HandyPermissionService handyPermissionService,
            StatusMacroHistoryService statusMacroHistoryService
    ) {
        this.licenseManager = licenseManager;
        this.statusesService = statusesService;
        this.statusSetManager = statusSetManager;
        this.statusSetService = statusSetService;
        this.statusMacroManager = statusMacroManager;
        this.statusMacroService = statusMacroService;
        this.contentManager = contentManager;
        this.handyPermissionService = handyPermissionService;
        this.statusMacroHistoryService = statusMacroHistoryService;
    }

    /**
     * Creates a macro preset to the first status available for the space and user, and returns its
     * fields so the client can render it at once.
     */
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response createStatusMacro(
            @FormParam("contentId") @Nullable Long contentId,
            @FormParam("spaceKey") String spaceKey
    ) {
        // Both null and 0 count as "no page", so the permission check and the stored macro see
        // null for either.
        contentId = (null != contentId && 0 != contentId) ? contentId : null;

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (!handyPermissionService.hasCurrentUserContentEditPermission(contentId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // An anonymous caller passes a null user key to the status lookup.
        String userKey = Objects.nonNull(user) ? user.getKey().getStringValue() : null;
        Optional<StatusDto> firstAvailableStatusOptional = statusSetService.getFirstAvailableStatus(spaceKey, userKey);
        // With no status available the reply is 200 with an empty body, not an error, so clients
        // must handle an empty response.
        if (!firstAvailableStatusOptional.isPresent()) {
            return Response.ok().build();
        }
        StatusDto status = firstAvailableStatusOptional.get();
        // The chosen status's set is unwrapped without a presence check, so this path requires the
        // set to be resolvable for any status the lookup returns.
        StatusSetDto statusSet = statusesService.getStatusSetFromCacheOrDB(status.getStatusSetId()).get();

        int statusId = status.getId();
        int statusSetId = statusSet.getId();
        // Arguments are set id, status id, outline=false, contentId, labelled=false, prefix="" and
        // a final true; the response below repeats the first six of these values.
        StatusMacroDto statusMacro = statusMacroService.createStatusMacroAndCache(
                statusSetId,
                statusId,
                false,
                contentId,
                false,
                "",
                true
        );
        int statusMacroId = statusMacro.getId();
        // The width comes from the set DTO here, while getStatusMacro reads it through
        // StatusSetManager by id.
        int width = statusSet.getWidthOrDefault();
        StatusMacroRestEntity responseEntity = StatusMacroRestEntity.builder()
                .id(statusMacroId)
                .set(statusSetId)
                .status(statusId)
                .outline(false)
                .licensed(licenseManager.isActive())
                .labelled(false)
                .prefix("")
                .width(width)
                .build();

        return Response.ok(responseEntity).build();
    }

    /**
     * Returns one macro's display data, creating and caching a draft copy for the given page when
     * the service does so.
     */
    @GET
    @Path("/{macroId}")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response getStatusMacro(
            @PathParam("macroId") int macroId,
            @QueryParam("contentId") @Nullable Long contentIdParam
    ) {
        // Zero and null both mean no page; that value is passed to the lookup.
        Long contentId = (null != contentIdParam && 0 != contentIdParam) ? contentIdParam : null;

        Optional<StatusMacroDto> statusMacroOptional = statusMacroService.getCachedStatusMacroOrCreateDraftCopyAndCache(
                macroId,
                contentId
        );
        if (!statusMacroOptional.isPresent()) {
            log.warn("Cannot get entity (get-macro) macroId={}, contentId={}", macroId, contentId);
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        StatusMacroDto statusMacro = statusMacroOptional.get();

        // Permission is checked against the page stored on the macro, not the contentId query
        // value. A macro with no stored page is returned without a read check.
        Optional<Long> actualContentIdOptional = statusMacro.getConfluencePageId();
        if (actualContentIdOptional.isPresent() &&
                !handyPermissionService.hasCurrentUserContentReadPermission(actualContentIdOptional.get())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The status set id is read first because it is the key for the width lookup below.
        int statusSetId = statusMacro.getStatusSetId();
        boolean isLicensed = licenseManager.isActive();
        int width = statusSetManager.getStatusSetWidthOrDefault(statusSetId);

        StatusMacroRestEntity restEntity = toStatusMacroRestEntity(statusMacro, width, isLicensed);
        return Response.ok(restEntity).build();
    }

    /**
     * Sets the macro's current status and rewrites the page's storage markup to match, returning
     * the possibly new macro id and the resulting page version.
     */
    @PUT
    @Path("/{macroId}/value")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response changeStatus(
            @PathParam("macroId") int macroId,
            @FormParam("contentId") long contentId,
            @FormParam("statusId") int statusId,
            @FormParam("name") String statusName
    ) {
        // The contentId form value is a primitive long and is not normalized. getContent yields
        // null when no content is found, and that null reaches the edit check.
        Content content = getContent(contentId);
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (!handyPermissionService.hasCurrentUserContentEditPermission(content)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The status change runs first so its new macro id is known before the markup step. The
        // markup update then swaps macroId for newMacroId and applies statusName on the page.
        return statusMacroService
                .changeStatusIdForStatusMacroAndRefreshCache(macroId, statusId, contentId, user)
                .map(newMacroId -> {
                    int pageVersion = statusMacroService.updateMacroParamsInContentStorageMarkup(
                            contentId,
                            content,
                            macroId,
                            newMacroId,
                            statusName
                    );
                    return new StatusChangeRestEntity(newMacroId, pageVersion);
                })
                .map(restEntity -> Response.ok(restEntity).build())
                .orElseGet(() -> {
                    log.warn(
                            "Cannot change status. ContentId={}, macroId={}, statusId={}, statusName={}.",
                            contentId, macroId, statusId, statusName
                    );
                    return Response.notModified().build();
                });
    }

    /**
     * Updates a macro's set, status, outline and label settings and replies with the id returned
     * by the service.
     */
    @PUT
    @Path("/{macroId}")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response updateStatusMacro(
            @PathParam("macroId") int macroId,
            @FormParam("contentId") @Nullable Long contentId,
            @FormParam("statusId") long statusId,
            @FormParam("statusSetId") int statusSetId,
            @FormParam("outline") @DefaultValue("false") boolean outline,
            @FormParam("labelled") @DefaultValue("false") boolean labelled,
            @FormParam("prefix") @DefaultValue("") String labelPrefix
    ) {
        contentId = (null != contentId && 0 != contentId) ? contentId : null;
        // Without a page, only macros not bound to any page may be updated. An unknown macro here
        // gets 403 rather than the 404 other handlers use.
        if (null == contentId) {
            Optional<StatusMacroDto> statusMacroOptional = statusMacroService.getCachedStatusMacroOrFindWithMapping(
                    macroId,
                    null
            );
            if (!statusMacroOptional.isPresent()) {
                log.warn(
                        "Cannot get entity for updating status macro. macroId={}, statusId={}, setId={}",
                        macroId, statusId, statusSetId
                );
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            StatusMacroDto statusMacro = statusMacroOptional.get();
            // A macro already bound to a page is refused when no contentId is sent, so omitting
            // contentId does not skip the page edit check.
            if (statusMacro.getConfluencePageId().isPresent()) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        } else if (!handyPermissionService.hasCurrentUserContentEditPermission(contentId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The service's Optional id becomes 200 with the id, or 304 when it is empty.
        return statusMacroService
                .updateStatusMacroAndRefreshCache(macroId, statusSetId, statusId, outline, labelled, labelPrefix, contentId)
                .map(newMacroId -> Response.ok(newMacroId).build())
                .orElseGet(() -> Response.notModified().build());
    }

    /**
     * Copies a macro's set, status, outline and label settings into a new macro bound to the
     * target contentId, and returns the new id.
     */
    @POST
    @Path("/{macroId}/clone")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response cloneStatusMacro(
            @PathParam("macroId") int macroId,
            @FormParam("contentId") @Nullable Long contentId
    ) {
        contentId = (null != contentId && 0 != contentId) ? contentId : null;

        // The source macro is looked up with a null contentId, so no page is passed to the lookup.
        Optional<StatusMacroDto> statusMacroOptional = statusMacroService.getCachedStatusMacroOrCreateDraftCopyAndCache(
                macroId,
                null
        );
        if (!statusMacroOptional.isPresent()) {
            log.warn(
                    "Cannot get entity for cloning macro. statusMacroId={}, contentId={}",
                    macroId,
                    contentId
            );
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        StatusMacroDto statusMacro = statusMacroOptional.get();
        // The source page's edit check runs only when the macro is bound to a page that still
        // exists. If the stored page is no longer present, the clone proceeds without that check.
        if (statusMacro.getConfluencePageId().isPresent() &&
                contentManager.isContentPresent(statusMacro.getConfluencePageId().get()) &&
                !handyPermissionService.hasCurrentUserContentEditPermission(statusMacro.getConfluencePageId().get())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // When a target page is given, the caller also needs edit permission there. If both checks
        // pass, the clone is bound to that target.
        if (null != contentId && !handyPermissionService.hasCurrentUserContentEditPermission(contentId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The final true matches createStatusMacro's call; the other arguments copy the source
        // except contentId, which is the target.
        StatusMacroDto clonedStatusMacro = statusMacroService.createStatusMacroAndCache(
                statusMacro.getStatusSetId(),
                statusMacro.getStatusId(),
                statusMacro.isOutline(),
                contentId,
                statusMacro.isLabeled(),
                statusMacro.getLabelPrefix(),
                true
        );
        int clonedStatusMacroId = clonedStatusMacro.getId();

        return Response.ok(clonedStatusMacroId).build();
    }

    /**
     * Creates a draft from an existing macro using the set, status and label values from the form
     * rather than the source's values, and returns the draft id.
     */
    @POST
    @Path("/{macroId}/draft")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response createStatusMacroDraft(
            @PathParam("macroId") int macroId,
            @FormParam("contentId") @Nullable Long contentId,
            @FormParam("statusId") long statusId,
            @FormParam("statusSetId") int statusSetId,
            @FormParam("outline") @DefaultValue("false") boolean outline,
            @FormParam("labelled") @DefaultValue("false") boolean labelled,
            @FormParam("prefix") @DefaultValue("") String labelPrefix
    ) {
        contentId = (null != contentId && 0 != contentId) ? contentId : null;
        Optional<StatusMacroDto> statusMacroOptional = statusMacroService.getCachedStatusMacroOrFindWithMapping(
                macroId,
                contentId
        );
        if (!statusMacroOptional.isPresent()) {
            log.warn(
                    "Cannot get entity for creating draft macro. statusMacroId={}, contentId={}",
                    macroId,
                    contentId
            );
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        StatusMacroDto statusMacro = statusMacroOptional.get();
        // Stays null for an unbound macro; the edit check below runs only when a page is present,
        // so null is never passed to it.
        Long originalContentId = statusMacro.getConfluencePageId().orElse(null);
        if (statusMacro.getConfluencePageId().isPresent() &&
                !handyPermissionService.hasCurrentUserContentEditPermission(originalContentId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The draft's own page needs edit permission as well, so both source and target pages are
        // checked when each is present.
        if (null != contentId && !handyPermissionService.hasCurrentUserContentEditPermission(contentId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The source macro id is passed first, followed by the form values and the normalized
        // contentId.
        StatusMacroDto draftStatusMacro = statusMacroManager.createDraftStatusMacro(
                statusMacro.getId(),
                statusSetId,
                statusId,
                outline,
                contentId,
                labelled,
                labelPrefix
        );

        return Response.ok(draftStatusMacro.getId()).build();
    }

    /**
     * Lists a macro's status change history, read-checked against the macro's bound page.
     */
    @GET
    @Path("/{macroId}/history")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response getStatusHistory(
            @PathParam("macroId") int macroId,
            @QueryParam("contentId") @Nullable Long contentId
    ) {
        contentId = (null != contentId && 0 != contentId) ? contentId : null;
        // The user may be null for anonymous callers and is passed through to the history service.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        Optional<StatusMacroDto> statusMacroOptional = statusMacroService.getCachedStatusMacroOrFindWithMapping(
                macroId,
                contentId
        );
        if (!statusMacroOptional.isPresent()) {
            log.warn("Cannot find entity for getting status history. macroId={}, contentId={}", macroId, contentId);
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        StatusMacroDto statusMacro = statusMacroOptional.get();
        if (statusMacro.getConfluencePageId().isPresent() &&
                !handyPermissionService.hasCurrentUserContentReadPermission(statusMacro.getConfluencePageId().get())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Entries are built by the history service for this user and macro; any filtering by user
        // happens there.
        List<StatusHistoryChangeRestEntity> restEntities = statusMacroHistoryService.getStatusHistoryChangeRestEntities(user, statusMacro);
        return Response.ok(restEntities).build();
    }

    /**
     * Returns the status choices for a macro's dropdown. The limit defaults to 15, the query to ""
     * and searchInput to false.
     */
    @GET
    @Path("/{macroId}/options")
    @Produces(MediaType.APPLICATION_JSON)
    @XsrfProtectionExcluded
    public Response getStatusDropdownOptions(
            @PathParam("macroId") int macroId,
            @QueryParam("contentId") @Nullable Long contentId,
            @QueryParam("limit") @DefaultValue("15") int limit,
            @QueryParam("query") @DefaultValue("") String query,
            @QueryParam("searchInput") @DefaultValue("false") boolean searchInput
    ) {
        // Unlike the other handlers, contentId is passed to the lookup as given, so 0 is not
        // turned into null here.
        Optional<StatusMacroDto> statusMacroOptional = statusMacroService.getCachedStatusMacroOrFindWithMapping(
                macroId,
                contentId
        );
        if (!statusMacroOptional.isPresent()) {
            log.warn(
                    "Cannot find a status macro for getting options. macroId={}, contentId={}, query={}, limit={}",
                    macroId,
                    contentId,
                    query,
                    limit
            );
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        StatusMacroDto statusMacro = statusMacroOptional.get();
        if (statusMacro.getConfluencePageId().isPresent() &&
                !handyPermissionService.hasCurrentUserContentReadPermission(statusMacro.getConfluencePageId().get())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // macroId is passed alongside the resolved macro; the service uses both with limit, query
        // and searchInput to build the items.
        List<StatusDropdownItemRestEntity> dropdownItems = statusMacroService.getStatusDropdownItemRestEntities(
                statusMacro,
                macroId,
                limit,
                query,
                searchInput
        );

        // All items go into one section, wrapped in a one-element list, so the client always gets
        // exactly one section.
        return Response.ok(Collections.singletonList(new DropdownSectionRestEntity<>(dropdownItems))).build();
    }

    /**
     * Maps a null id, or one the content manager cannot find, to null instead of throwing.
     */
    @Nullable
    private Content getContent(@Nullable Long contentId) {
        return Optional.ofNullable(contentId)
                .flatMap(contentManager::getContent)
                .orElse(null);
    }

    /**
     * Width and license state come from the caller, and the status is taken from extractStatusId
     * instead of getStatusId.
     */
    private StatusMacroRestEntity toStatusMacroRestEntity(
            StatusMacroDto statusMacro,
            int statusWidth,
            boolean isLicensed
    ) {
        return StatusMacroRestEntity.builder()
                .id(statusMacro.getId())
                .set(statusMacro.getStatusSetId())
                .status(statusMacro.extractStatusId())
                .outline(statusMacro.isOutline())
                .licensed(isLicensed)
                .labelled(statusMacro.isLabeled())
                .prefix(statusMacro.getLabelPrefix())
                .width(statusWidth)
                .build();
    }
}
