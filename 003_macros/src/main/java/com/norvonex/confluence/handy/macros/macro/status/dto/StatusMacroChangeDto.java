package com.norvonex.confluence.handy.macros.macro.status.dto;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder
public class StatusMacroChangeDto {

    private int id;
    private int statusMacroId;
    private int oldStatusSetId;
    private long oldStatusId;
    private boolean oldOutline;
    @Nullable private Integer newStatusSetId;
    @Nullable private Long newStatusId;
    @Nullable private Boolean newOutline;
    private String authorUserKey;
    private long modificationTimestamp;

    /**
     * Math.toIntExact throws ArithmeticException if the stored long is outside the int range.
     */
    public int extractOldStatusId() {
        return Math.toIntExact(oldStatusId);
    }

    public Optional<Integer> getNewStatusSetId() {
        return Optional.ofNullable(newStatusSetId);
    }

    public Optional<Long> getNewStatusId() {
        return Optional.ofNullable(newStatusId);
    }

    /**
     * True only when both the new status and the new set are recorded. A change that carries just
     * one of them counts as absent.
     */
    public boolean isPresentNewStatusAndSet() {
        return getNewStatusId().isPresent() && getNewStatusSetId().isPresent();
    }

    public Optional<Boolean> getNewOutline() {
        return Optional.ofNullable(newOutline);
    }

    /**
     * The timestamp is read as epoch milliseconds, the unit Date expects.
     */
    public Date getModificationDate() {
        return new Date(modificationTimestamp);
    }

    /**
     * Equality and hashing use only id, so two instances with the same id match even if their
     * other fields differ.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final StatusMacroChangeDto that = (StatusMacroChangeDto) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
