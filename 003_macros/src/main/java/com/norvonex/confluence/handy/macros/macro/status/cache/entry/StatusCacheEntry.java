/*
 * Holds a JSON-serializable copy of a status's five fields for caching, built from a StatusDto and
 * turned back into one; unknown properties are skipped when reading.
 */
package com.norvonex.confluence.handy.macros.macro.status.cache.entry;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusCacheEntry {
    @JsonProperty("id")
    private int id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("backgroundColor")
    private String backgroundColor;
    @JsonProperty("textColor")
    private String textColor;
    @JsonProperty("statusSetId")
    private int statusSetId;

    /**
     * Delegates to the all-args constructor, whose parameter order follows the field order id,
     * name, backgroundColor, textColor, statusSetId.
     */
    public StatusCacheEntry(StatusDto status) {
        this(status.getId(), status.getName(), status.getBackgroundColor(), status.getTextColor(),
                status.getStatusSetId());
    }

    /**
     * Marked ignored so Jackson never treats the converter as a property.
     */
    @JsonIgnore
    public StatusDto toStatusDto() {
        return new StatusDto(id, name, backgroundColor, textColor, statusSetId);
    }
}
