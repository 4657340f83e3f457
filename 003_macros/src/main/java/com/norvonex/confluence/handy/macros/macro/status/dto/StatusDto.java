/*
 * Immutable view of one status (id, name, colours, owning set id), built either from its stored
 * entity or field by field, with a shared fallback for unknown statuses. An empty text colour
 * means none was chosen, and the colour getters then derive one from the background through
 * ColorHelper.
 */
package com.norvonex.confluence.handy.macros.macro.status.dto;

import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusEntity;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

import static com.norvonex.confluence.handy.macros.manager.ColorHelper.colorsReadable;
import static com.norvonex.confluence.handy.macros.manager.ColorHelper.getContrastColor;

@Getter
@ToString
@AllArgsConstructor
public class StatusDto {

    public static final String DEFAULT_STATUS_NAME = "unknown";
    public static final String DEFAULT_BACKGROUND_COLOR = "#cccccc";
    public static final StatusDto UNKNOWN_STATUS = new StatusDto(-1, DEFAULT_STATUS_NAME, DEFAULT_BACKGROUND_COLOR, "#000000", -1);

    private final int id;
    private final String name;
    private final String backgroundColor;
    private final String textColor;
    private final int statusSetId;

    /**
     * The entity's text colour may be null, so it is turned into an empty string here; the colour
     * getters rely on isEmpty() to mean "no explicit colour".
     */
    public StatusDto(final StatusEntity status) {
        this(status.getID(),
                status.getName(),
                status.getBackgroundColor(),
                StringUtils.defaultString(status.getTextColor()),
                status.getStatusSet().getID());
    }

    /**
     * Example: with textColor "" and background "#cccccc", this returns whatever getContrastColor
     * picks for "#cccccc"; with textColor "#112233", it returns that colour as is.
     */
    public String getTextOrContrastColor() {
        return textColor.isEmpty() ? getContrastColor(backgroundColor) : textColor;
    }

    /**
     * With showOutline the explicit text colour is ignored: the background is used if
     * colorsReadable accepts it against white, otherwise "black". Without an outline it behaves
     * like getTextOrContrastColor.
     */
    public String getTextColorWithOutline(boolean showOutline) {
        if (textColor.isEmpty()) {
            if (!showOutline) {
                return getContrastColor(backgroundColor);
            } else if (colorsReadable(backgroundColor, "#ffffff")) {
                return backgroundColor;
            } else {
                return "black";
            }
        }
        if (showOutline) {
            if (colorsReadable(backgroundColor, "#ffffff")) {
                return backgroundColor;
            } else {
                return "black";
            }
        } else {
            return textColor;
        }
    }
}
