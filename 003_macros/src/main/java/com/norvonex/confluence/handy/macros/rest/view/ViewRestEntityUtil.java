/*
 * Static converters that turn status and page-status DTOs into their REST entity forms. A nested
 * status or status set is converted only when the DTO holds one; otherwise the entity field is
 * left null. toStatusRestEntity is shared by both page-status converters and is the only place
 * status fields are copied.
 */
package com.norvonex.confluence.handy.macros.rest.view;

import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;
import com.norvonex.confluence.handy.macros.pagestatus.dto.PageStatusDto;
import com.norvonex.confluence.handy.macros.pagestatus.dto.PageStatusEditorDto;
import com.norvonex.confluence.handy.macros.rest.pagestatus.entity.PageStatusEditorRestEntity;
import com.norvonex.confluence.handy.macros.rest.pagestatus.entity.PageStatusRestEntity;
import com.norvonex.confluence.handy.macros.rest.status.entity.StatusRestEntity;
import com.norvonex.confluence.handy.macros.rest.status.entity.StatusSetRestEntity;

public class ViewRestEntityUtil {
    /**
     * The private constructor throws, so even a reflective call cannot create an instance.
     */
    private ViewRestEntityUtil() {
        throw new IllegalAccessError("Utility class");
    }

    public static PageStatusRestEntity toPageStatusRestEntity(PageStatusDto pageStatus) {
        // A page without a status gives an entity with a null status, but width and the licensed
        // flag are still copied.
        StatusRestEntity statusEntity = pageStatus.getStatus() != null ? toStatusRestEntity(pageStatus.getStatus()) : null;
        return PageStatusRestEntity.builder()
                .status(statusEntity)
                .statusWidth(pageStatus.getWidth())
                .licensed(pageStatus.isLicensed())
                .build();
    }

    public static PageStatusEditorRestEntity toPageStatusEditorRestEntity(PageStatusEditorDto pageStatusEditor) {
        StatusRestEntity statusEntity = pageStatusEditor.getStatus() != null ? toStatusRestEntity(pageStatusEditor.getStatus()) : null;
        // Status and status set are checked for null on their own, so either may be present
        // without the other.
        StatusSetRestEntity statusSetEntity = pageStatusEditor.getStatusSet() != null ? toStatusSetRestEntity(pageStatusEditor.getStatusSet()) : null;
        return PageStatusEditorRestEntity.builder()
                .status(statusEntity)
                .statusSet(statusSetEntity)
                .isContentPropertyStatus(pageStatusEditor.isContentPropertyStatus())
                .canUserEditContent(pageStatusEditor.isCanUserEditContent())
                .licensed(pageStatusEditor.isLicensed())
                .build();
    }

    /**
     * Arguments are positional. The fifth slot, between parent id and view type, is always passed
     * null here, whatever the DTO holds.
     */
    public static StatusSetRestEntity toStatusSetRestEntity(StatusSetDto statusSet) {
        return new StatusSetRestEntity(statusSet.getId(),
                statusSet.getName(),
                statusSet.getOwner(),
                statusSet.getParentId(),
                null,
                statusSet.getViewType(),
                statusSet.getWidth()
        );
    }

    /**
     * Copies only id, name and the two colours.
     */
    public static StatusRestEntity toStatusRestEntity(StatusDto status) {
        return StatusRestEntity.builder()
                .id(status.getId())
                .name(status.getName())
                .textColor(status.getTextColor())
                .backgroundColor(status.getBackgroundColor())
                .build();
    }
}
