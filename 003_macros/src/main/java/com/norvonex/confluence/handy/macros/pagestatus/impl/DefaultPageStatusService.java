/*
 * Reads and changes a page's status, which is kept in content properties handled by the page
 * status properties manager. Read paths resolve the stored status and its set through the statuses
 * service and wrap them in DTOs carrying the license flag; the editor path adds the user's edit
 * permission and, when the page has no status, proposes the first status available to the user in
 * the space. Write paths check that the status and set exist and belong together before storing.
 * Stored statuses that cannot be resolved show as UNKNOWN_STATUS instead of failing.
 */
package com.norvonex.confluence.handy.macros.pagestatus.impl;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.api.service.exceptions.ConflictException;
import com.atlassian.confluence.api.service.exceptions.NotFoundException;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetService;
import com.norvonex.confluence.handy.macros.macro.status.StatusesService;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;
import com.norvonex.confluence.handy.macros.manager.ConfluenceContentPropertyManager;
import com.norvonex.confluence.handy.macros.pagestatus.PageStatusService;
import com.norvonex.confluence.handy.macros.pagestatus.dto.PageStatusDto;
import com.norvonex.confluence.handy.macros.pagestatus.dto.PageStatusEditorDto;
import com.norvonex.confluence.handy.macros.pagestatus.property.PageStatusPropertiesManager;
import com.norvonex.confluence.handy.macros.pagestatus.property.model.PageStatusProperty;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;
import com.norvonex.confluence.handy.macros.util.AuthenticatedUserUtil;

import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class DefaultPageStatusService implements PageStatusService {
    private final LicenseManager licenseManager;
    private final HandyPermissionService handyPermissionService;
    private final StatusesService statusesService;
    private final StatusSetService statusSetService;
    private final ConfluenceContentPropertyManager contentPropertyManager;
    private final PageStatusPropertiesManager pageStatusPropertiesManager;

    @Override
    public PageStatusDto getPageStatusOrEmpty(long contentId) {
        // The license flag is read even when no property exists, because the empty DTO carries it
        // too.
        boolean isLicensed = licenseManager.isActive();
        return pageStatusPropertiesManager.getPageStatusProperty(contentId)
            .map(property -> getPageStatusFromProperty(property, contentId, isLicensed))
            .orElse(buildEmptyPageStatus(isLicensed));
    }

    @Override
    public PageStatusEditorDto getPageStatusForEditorOrEmpty(long contentId, String spaceKey) {
        Objects.requireNonNull(spaceKey, "spaceKey must not be null");
        // Permission and license are computed before the lookup so every outcome, including the
        // empty one, carries them.
        boolean canEdit = handyPermissionService.hasCurrentUserContentEditPermission(contentId);
        boolean isLicensed = licenseManager.isActive();
        // Preference order is the stored property, then the first status available in the space
        // for the current user, then an empty DTO holding only the flags.
        return pageStatusPropertiesManager.getPageStatusProperty(contentId)
            .map(property -> getPageStatusForEditorFromProperty(property, contentId, canEdit, isLicensed))
            .orElseGet(() ->
                getPageStatusForEditorFromFirstAvailable(contentId, spaceKey, canEdit, isLicensed)
                    .orElse(buildEmptyPageStatusForEditor(canEdit, isLicensed))
            );
    }

    @Override
    public void addPageStatusForContent(Content content, int statusId, int statusSetId) {
        Objects.requireNonNull(content, "content must not be null");
        long contentId = content.getId().asLong();
        // An existing status must go through update; a second add throws ConflictException before
        // anything is written.
        if (pageStatusPropertiesManager.isPageStatusPropertyExists(contentId)) {
            log.warn("Page Status content property already exists, contentId={}, statusId={}, statusSetId={}",
                contentId, statusId, statusSetId);
            throw new ConflictException("Page Status property already exists");
        }
        // A history property can exist without a status property; it is deleted before the new
        // properties are created so the old history is not kept next to the new status.
        if (pageStatusPropertiesManager.isPageStatusHistoryPropertyExists(contentId)) {
            log.warn("Deleting the Page Status History content property to create a new one, contentId={}.", contentId);
            contentPropertyManager.deleteContentProperty(contentId, "handy-macros_page-status-history");
        }
        // Validation runs after the history deletion above, so a rejected status or set still
        // leaves the old history removed.
        StatusDto statusToAdd = getValidStatusDtoToSave(contentId, statusId, statusSetId);
        pageStatusPropertiesManager.createPageStatusProperties(content, statusToAdd);
    }

    @Override
    public void updatePageStatusForContent(Content content, int statusId, int statusSetId) {
        Objects.requireNonNull(content, "content must not be null");
        long contentId = content.getId().asLong();
        Optional<PageStatusProperty> propertyOptional = pageStatusPropertiesManager.getPageStatusProperty(contentId);
        if (!propertyOptional.isPresent()) {
            log.warn("There is no Page Status content property for contentId={}.", contentId);
            throw new NotFoundException("Page Status property not found");
        }
        PageStatusProperty property = propertyOptional.get();
        // Unchanged values are not written and raise no error; for example, a stored status 5 in
        // set 2 with a request for 5 and 2 returns here.
        if (property.getStatusIdAsInt() == statusId && property.getSetIdAsInt() == statusSetId) {
            log.warn("Page Status content property has not changed, contentId={}.", contentId);
            return;
        }
        StatusDto statusToUpdate = getValidStatusDtoToSave(contentId, statusId, statusSetId);
        pageStatusPropertiesManager.updatePageStatusProperties(content, statusToUpdate);
    }

    @Override
    public void deletePageStatusForContent(long contentId) {
        pageStatusPropertiesManager.deletePageStatusProperties(contentId);
    }

    /**
     * Both lookups run first, then the checks fire in order: missing status, then missing set,
     * each NotFoundException, then BadRequestException when the status belongs to another set, so
     * status 5 of set 2 requested with set 3 is rejected.
     */
    private StatusDto getValidStatusDtoToSave(long contentId, int statusId, int statusSetId) {
        Optional<StatusDto> statusFromCacheOrDB = statusesService.getStatusFromCacheOrDB(statusId);
        Optional<StatusSetDto> statusSetOptional = statusesService.getStatusSetFromCacheOrDB(statusSetId);
        if (!statusFromCacheOrDB.isPresent()) {
            log.warn("Cannot get a status, contentId={}, statusId={}", contentId, statusId);
            throw new NotFoundException("Handy Status not found");
        }
        if (!statusSetOptional.isPresent()) {
            log.warn("Cannot get a status set, contentId={}, statusSetId={}.", contentId, statusSetId);
            throw new NotFoundException("Handy Status Set not found");
        }
        StatusDto validStatusDto = statusFromCacheOrDB.get();
        if (validStatusDto.getStatusSetId() != statusSetId) {
            log.warn("Status details are not correct, contentId={}, statusSetId={}.", contentId, statusSetId);
            throw new BadRequestException("Status details are not correct");
        }
        return validStatusDto;
    }

    /**
     * A missing status is only logged; the result is a DTO holding UNKNOWN_STATUS rather than an
     * exception.
     */
    private PageStatusDto getPageStatusFromProperty(PageStatusProperty property, long contentId, boolean isLicensed) {
        int statusId = property.getStatusIdAsInt();
        Optional<StatusDto> statusFromCacheOrDB = statusesService.getStatusFromCacheOrDB(statusId);
        if (!statusFromCacheOrDB.isPresent()) {
            log.warn("Cannot get a status for the page status, contentId={}, statusId={}", contentId, statusId);
        }
        return statusFromCacheOrDB
            .map(status -> getPageStatusDtoFromStatus(status, isLicensed))
            .orElse(buildUnknownPageStatus(isLicensed));
    }

    private PageStatusDto getPageStatusDtoFromStatus(StatusDto status, boolean isLicensed) {
        // The width is null when the status's set cannot be found.
        Optional<StatusSetDto> statusSetFromCacheOrDB = statusesService.getStatusSetFromCacheOrDB(status.getStatusSetId());
        Integer statusWidth = statusSetFromCacheOrDB
            .map(StatusSetDto::getWidth)
            .orElse(null);

        return PageStatusDto.builder()
            .status(status)
            .width(statusWidth)
            .licensed(isLicensed)
            .build();
    }

    private PageStatusEditorDto getPageStatusForEditorFromProperty(PageStatusProperty property,
                                                                   long contentId,
                                                                   boolean canEdit,
                                                                   boolean isLicensed) {
        int statusId = property.getStatusIdAsInt();
        int statusSetId = property.getSetIdAsInt();
        // The true flag marks a status read from the content property, unlike the proposed status
        // below.
        return getPageStatusEditorDto(contentId, true, statusId, statusSetId, canEdit, isLicensed);
    }

    private Optional<PageStatusEditorDto> getPageStatusForEditorFromFirstAvailable(long contentId, String spaceKey,
                                                                                   boolean canEdit, boolean isLicensed) {
        // An anonymous user passes a null user key to the first-available lookup.
        String userKey = AuthenticatedUserUtil.getAuthenticatedUserKey().orElse(null);
        return statusSetService.getFirstAvailableStatus(spaceKey, userKey)
            .map(status -> {
                int statusId = status.getId();
                int statusSetId = status.getStatusSetId();
                // The status is built with false, so the editor knows it is only a proposal that
                // has not been saved to the page.
                return getPageStatusEditorDto(contentId, false, statusId, statusSetId, canEdit, isLicensed);
            });
    }

    /**
     * Unlike the save path, a missing status or set is only logged: the status falls back to
     * UNKNOWN_STATUS and the set to null. The set is looked up from the given statusSetId, not
     * from the status's own set id.
     */
    private PageStatusEditorDto getPageStatusEditorDto(long contentId,
                                                           boolean isContentPropertyStatus,
                                                           int statusId, int statusSetId,
                                                           boolean canEdit, boolean isLicensed) {
        Optional<StatusDto> statusFromCacheOrDB = statusesService.getStatusFromCacheOrDB(statusId);
        Optional<StatusSetDto> statusSetFromCacheOrDB = statusesService.getStatusSetFromCacheOrDB(statusSetId);
        if (!statusFromCacheOrDB.isPresent()) {
            log.warn("Cannot get a status for the page status editor, contentId={}, statusId={}", contentId, statusId);
        }
        if (!statusSetFromCacheOrDB.isPresent()) {
            log.warn("Cannot get a status set for the page status editor, contentId={}, statusSetId={}.", contentId, statusSetId);
        }

        StatusSetDto statusSetDtoWithFormattedName = statusSetFromCacheOrDB
            .map(this::createStatusSetDtoWithFormattedName)
            .orElse(null);

        return PageStatusEditorDto.builder()
            .status(statusFromCacheOrDB.orElse(StatusDto.UNKNOWN_STATUS))
            .statusSet(statusSetDtoWithFormattedName)
            .isContentPropertyStatus(isContentPropertyStatus)
            .canUserEditContent(canEdit)
            .licensed(isLicensed)
            .build();
    }

    /**
     * A new DTO is built with only the name replaced, leaving the instance returned by the service
     * unchanged.
     */
    private StatusSetDto createStatusSetDtoWithFormattedName(StatusSetDto statusSetDto) {
        String statusSetName = getFormattedStatusSetName(statusSetDto);
        return new StatusSetDto(statusSetDto.getId(), statusSetName, statusSetDto.getOwner(),
            statusSetDto.getParentId(), statusSetDto.getViewType(), statusSetDto.getWidth());
    }

    /**
     * An owner starting with "user:" gets the current user's full name as the prefix, or none when
     * nobody is logged in; "space:" owners get the text after that marker, so owner "space:DEV"
     * with name "Review" gives "DEV: Review"; any other owner gets no prefix.
     */
    private static String getFormattedStatusSetName(StatusSetDto statusSetDto) {
        ConfluenceUser user = AuthenticatedUserUtil.getAuthenticatedUser().orElse(null);
        String prefix = "";
        if (statusSetDto.getOwner().startsWith("user:")) {
            prefix = user == null ? "" : user.getFullName() + ": ";
        } else if (statusSetDto.getOwner().startsWith("space:")) {
            prefix = statusSetDto.getOwner().replace("space:", "") + ": ";
        }
        return prefix + statusSetDto.getName();
    }

    /**
     * Status and width stay unset, which marks a page with no stored status.
     */
    private static PageStatusDto buildEmptyPageStatus(boolean isLicensed) {
        return PageStatusDto.builder()
            .licensed(isLicensed)
            .build();
    }

    /**
     * Used when a property exists but its status cannot be resolved, so the page still shows a
     * placeholder status.
     */
    private static PageStatusDto buildUnknownPageStatus(boolean isLicensed) {
        return PageStatusDto.builder()
            .status(StatusDto.UNKNOWN_STATUS)
            .licensed(isLicensed)
            .build();
    }

    private static PageStatusEditorDto buildEmptyPageStatusForEditor(boolean canEdit, boolean isLicensed) {
        return PageStatusEditorDto.builder()
            .canUserEditContent(canEdit)
            .licensed(isLicensed)
            .build();
    }
}
