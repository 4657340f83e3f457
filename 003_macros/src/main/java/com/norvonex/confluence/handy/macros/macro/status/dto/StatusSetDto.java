/*
 * Immutable view of a status set built from its stored entity or from plain values. A null name is
 * stored as an empty string, so comparison and equality can use it without null checks.
 * getWidthOrDefault derives the display width from the optional width and view type. Sets sort by
 * name ignoring case.
 */
package com.norvonex.confluence.handy.macros.macro.status.dto;

import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusSetEntity;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.ToString;

import static java.util.Objects.nonNull;

@Getter
@ToString
public class StatusSetDto implements Comparable<StatusSetDto> {

    public static final int DEFAULT_STATUS_WIDTH = 88;

    private final int id;
    private final String name;
    private final String owner;
    @Nullable private final Integer parentId;
    @Nullable private final Integer viewType;
    @Nullable private final Integer width;

    public StatusSetDto(final StatusSetEntity statusSet) {
        id = statusSet.getID();
        // A null entity name becomes "", keeping name non-null for compareTo.
        name = Objects.isNull(statusSet.getName()) ? "" : statusSet.getName();
        owner = statusSet.getOwner();
        parentId = statusSet.getParent();
        viewType = statusSet.getViewType();
        width = statusSet.getWidth();
    }

    public StatusSetDto(int id, @Nullable String name, String owner, @Nullable Integer parentId, @Nullable Integer viewType, @Nullable Integer width) {
        this.id = id;
        this.name = Objects.isNull(name) ? "" : name;
        this.owner = owner;
        this.parentId = parentId;
        this.viewType = viewType;
        this.width = width;
    }

    /**
     * When viewType is 1 and a width is set, 12 is added: width 100 gives 112. With any other
     * viewType, width 100 gives 100. With no width, DEFAULT_STATUS_WIDTH 88 is returned whatever
     * the viewType.
     */
    public int getWidthOrDefault() {
        if (nonNull(viewType) && nonNull(width) && viewType.equals(1))
            return width + 12;
        else if (nonNull(width))
            return width;
        else
            return DEFAULT_STATUS_WIDTH;
    }

    /**
     * Ordering looks only at the name ignoring case, while equals compares every field. Two
     * different sets named "Open" and "open" compare as 0 here.
     */
    @Override
    public int compareTo(@Nonnull final StatusSetDto o) {
        return name.compareToIgnoreCase(o.getName());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final StatusSetDto that = (StatusSetDto) o;
        return id == that.id &&
                Objects.equals(name, that.name) &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(parentId, that.parentId) &&
                Objects.equals(viewType, that.viewType) &&
                Objects.equals(width, that.width);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, owner, parentId, viewType, width);
    }
}
