/*
 * Holds a JSON-serializable copy of a status set's id, name, owner, parent, view type and width
 * for caching, converted from and back to StatusSetDto; unknown properties are skipped when
 * reading.
 */
package com.norvonex.confluence.handy.macros.macro.status.cache.entry;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusSetCacheEntry {
    @JsonProperty("id")
    private int id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("owner")
    private String owner;
    /**
     * The parentId, viewType and width fields are boxed, so a null in the DTO survives the round
     * trip through the cache.
     */
    @JsonProperty("parentId")
    private Integer parentId;
    @JsonProperty("viewType")
    private Integer viewType;
    @JsonProperty("width")
    private Integer width;

    public StatusSetCacheEntry(StatusSetDto statusSet) {
        // The arguments follow field order because they feed the all-args constructor.
        this(statusSet.getId(), statusSet.getName(), statusSet.getOwner(), statusSet.getParentId(), statusSet.getViewType(), statusSet.getWidth());
    }

    /**
     * Ignored by Jackson so the converter is not written as a property.
     */
    @JsonIgnore
    public StatusSetDto toStatusSetDto() {
        return new StatusSetDto(id, name, owner, parentId, viewType, width);
    }
}
