/*
 * Holds a JSON-serializable copy of a status macro for caching, converted from and back to
 * StatusMacroDto. The no-args constructor and setters let Jackson rebuild it, and unknown
 * properties are skipped.
 */
package com.norvonex.confluence.handy.macros.macro.status.cache.entry;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusMacroDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusMacroCacheEntry {
    @JsonProperty("id")
    private int id;
    /**
     * Boxed so an absent page id can be stored as null.
     */
    @JsonProperty("confluencePageId")
    private Long confluencePageId;
    @JsonProperty("statusId")
    private long statusId;
    @JsonProperty("statusSetId")
    private int statusSetId;
    @JsonProperty("outline")
    private boolean outline;
    @JsonProperty("labeled")
    private boolean labeled;
    @JsonProperty("labelPrefix")
    private String labelPrefix;
    /**
     * Boxed for the same reason; null means the DTO had no draft id.
     */
    @JsonProperty("draftId")
    private Integer draftId;

    public StatusMacroCacheEntry(StatusMacroDto statusMacro) {
        // The DTO exposes page and draft ids as Optional, and they are unwrapped to null here; the
        // argument order must match the field order used by the all-args constructor.
        this(statusMacro.getId(), statusMacro.getConfluencePageId().orElse(null), statusMacro.getStatusId(),
                statusMacro.getStatusSetId(), statusMacro.isOutline(), statusMacro.isLabeled(), statusMacro.getLabelPrefix(),
                statusMacro.getDraftId().orElse(null));
    }

    @JsonIgnore
    public StatusMacroDto toStatusMacroDto() {
        // Passes the stored values, including any null page or draft id, straight to the DTO
        // constructor.
        return new StatusMacroDto(id, confluencePageId, statusId, statusSetId, outline, labeled, labelPrefix, draftId);
    }
}
