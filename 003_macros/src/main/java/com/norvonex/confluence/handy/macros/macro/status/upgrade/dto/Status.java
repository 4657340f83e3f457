/*
 * Holds one status (id, title, background and text colour) in the shape used by the upgrade code
 * and JSON mapping, built from a StatusEntity, a StatusDto, a bare id or explicit values. Every
 * constructor funnels into the four-argument one, which also derives textColorEmpty from the text
 * colour. getTextColour then picks the colour to show, falling back to ColorHelper when no text
 * colour is stored.
 */
package com.norvonex.confluence.handy.macros.macro.status.upgrade.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusEntity;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.manager.ColorHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown JSON properties are skipped on reading, so extra fields in stored data do not make
 * deserialization fail.
 */
@Deprecated
@JsonIgnoreProperties(ignoreUnknown = true)
public class Status {
    private Long id;
    private String title;
    private String bgColour;
    private String textColour;
    private boolean textColorEmpty;

    public Status() {
    }

    /**
     * A null text colour from the entity becomes an empty string, so on this path textColour is
     * never null and textColorEmpty comes out true.
     */
    public Status(StatusEntity statusEntity) {
        this(
                (long) statusEntity.getID(),
                statusEntity.getName(),
                statusEntity.getBackgroundColor(),
                StringUtils.defaultString(statusEntity.getTextColor())
        );
    }

    public Status(StatusDto statusDto) {
        this(
                (long) statusDto.getId(),
                statusDto.getName(),
                statusDto.getBackgroundColor(),
                StringUtils.defaultString(statusDto.getTextColor())
        );
    }

    /**
     * Placeholder for an id with no known status: title "unknown", grey background and an empty
     * text colour, so getTextColour() falls back to a contrast colour for #cccccc.
     */
    public Status(Long id) {
        this(id, "unknown", "#cccccc", "");
    }

    /**
     * textColorEmpty is true for both null and empty text colours; for example, "" and null both
     * set it to true.
     */
    public Status(Long id, String title, String bgColour, String textColour) {
        this.id = id;
        this.title = title;
        this.bgColour = bgColour;
        this.textColour = textColour;
        this.textColorEmpty = textColour == null || textColour.isEmpty();
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBgColour(String bgColour) {
        this.bgColour = bgColour;
    }

    public void setTextColour(String textColour) {
        this.textColour = textColour;
        this.textColorEmpty = textColour == null || textColour.isEmpty();
    }

    /**
     * Sets the flag without touching textColour, so it can disagree with the stored colour until
     * the next setTextColour call recomputes it.
     */
    public void setTextColorEmpty(boolean textColorEmpty) {
        this.textColorEmpty = textColorEmpty;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBgColour() {
        return bgColour;
    }

    public boolean getTextColorEmpty() {
        return textColorEmpty;
    }

    public String getTextColour() {
        return getTextColour(false);
    }

    /**
     * Returns the text color to use. When fromBg is set, the background color is returned
     * if it is readable on white, otherwise black; when no text color is set, a contrast
     * color for the background is returned.
     */
    public String getTextColour(boolean fromBg) {
        // With fromBg true the stored text colour is ignored. Both branches then return bgColour
        // when it reads on white, and "black" otherwise.
        if (textColour == null || textColour.isEmpty()) {
            if (!fromBg) {
                return ColorHelper.getContrastColor(bgColour);
            } else {
                return (ColorHelper.colorsReadable(bgColour, "#ffffff")) ? bgColour : "black";
            }
        } else {
            if (!fromBg) {
                return textColour;
            } else {
                return (ColorHelper.colorsReadable(bgColour, "#ffffff")) ? bgColour : "black";
            }
        }
    }

    /**
     * Returns the stored value untouched, which may be null or empty, unlike getTextColour().
     */
    public String getRawTextColor() {
        return textColour;
    }
}
