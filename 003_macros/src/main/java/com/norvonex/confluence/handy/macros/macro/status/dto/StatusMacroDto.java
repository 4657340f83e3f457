/*
 * Immutable record of one status macro placement: the page or draft holding it, the chosen status
 * and set, and its outline and label settings. Page and draft ids are optional and are exposed as
 * Optional, plus a -1 sentinel for callers that need a primitive. Value equality covers every
 * field.
 */
package com.norvonex.confluence.handy.macros.macro.status.dto;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder
@AllArgsConstructor
public class StatusMacroDto {

    private final int id;
    @Nullable private final Long confluencePageId;
    private final long statusId;
    private final int statusSetId;
    private final boolean outline;
    private final boolean labeled;
    @Nonnull private final String labelPrefix;
    @Nullable private final Integer draftId;

    public Optional<Long> getConfluencePageId() {
        return Optional.ofNullable(confluencePageId);
    }

    /**
     * Returns -1 when no page id is set, for example for a macro that so far sits only in a draft.
     */
    public long getConfluencePageIdOrNegativeValue() {
        return getConfluencePageId().orElse(-1L);
    }

    public Optional<Integer> getDraftId() {
        return Optional.ofNullable(draftId);
    }

    /**
     * Throws ArithmeticException when the long status id does not fit in an int.
     */
    public int extractStatusId() {
        return Math.toIntExact(statusId);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final StatusMacroDto that = (StatusMacroDto) o;
        return id == that.id &&
                statusId == that.statusId &&
                statusSetId == that.statusSetId &&
                outline == that.outline &&
                labeled == that.labeled &&
                Objects.equals(confluencePageId, that.confluencePageId) &&
                labelPrefix.equals(that.labelPrefix) &&
                Objects.equals(draftId, that.draftId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, confluencePageId, statusId, statusSetId, outline, labeled, labelPrefix, draftId);
    }
}
