package com.norvonex.confluence.handy.macros.macro.status;

import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public interface StatusSetManager {

    /**
     * Empty for an unknown id; StatusMacro then renders without the set's view type and width.
     */
    Optional<StatusSetDto> getStatusSetById(final int statusSetId);

    /*
     * @return all global status sets
     */
    List<StatusSetDto> getGlobalStatusSets();

    /*
     * @return all status sets of the space, chosen by its key
     */
    List<StatusSetDto> getSpaceStatusSets(final String spaceKey);

    /*
     * @return all status sets whose owner is a space with the given key
     */
    List<StatusSetDto> getStatusSetsBySpaceOwner(final String spaceKey);

    /*
     * @return all personal status sets of the user, chosen by key
     */
    List<StatusSetDto> getPersonalStatusSets(final String userKey);

    /*
     * @return all status sets by their owner
     */
    List<StatusSetDto> getStatusSetsByOwner(final String owner);

    /**
     * The owner string comes from StatusSetOwner, for example "global" or "space:" followed by a
     * space key.
     */
    StatusSetDto createStatusSet(final String owner, final String name);

    StatusSetDto createStatusSet(final String owner, final String name,
                                 @Nullable final Integer viewType, @Nullable final Integer order, @Nullable final Integer width);

    void removeStatusSetById(final int statusSetId);

    /**
     * Gets the rendering width of the status set or the default width.
     *
     * @param statusSetId A status set id.
     *
     * @return the rendering width of the status set.
     */
    int getStatusSetWidthOrDefault(final int statusSetId);

    Optional<StatusSetDto> renameStatusSet(final int statusSetId, final String name);

    Optional<StatusSetDto> updateStatusSetViewType(final int statusSetId, final int viewType, @Nullable final Integer order);

    /**
     * The width becomes the placeholder image width in pixels; a BufferedImage with zero or
     * negative width throws, so keep it positive.
     */
    Optional<StatusSetDto> updateStatusSetWidth(final int statusSetId, final int width);
}
