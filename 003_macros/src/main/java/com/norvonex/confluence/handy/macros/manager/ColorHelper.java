package com.norvonex.confluence.handy.macros.manager;

import java.awt.Color;

import javax.swing.text.html.StyleSheet;

public class ColorHelper {

    public static String getContrastColor(String cssColor) {
        // Luminance runs 0 to 255; at 128 or above the background counts as light and gets black
        // text.
        long contrast = getContrast(cssColor);

        /* returns white or black color */
        return contrast >= 128 ? "black" : "white";
    }

    public static long getContrast(String cssColor) {
        // Counting the perceptive luminance, human eye favors green color 
        StyleSheet styleSheet = new StyleSheet();
        Color color = styleSheet.stringToColor((cssColor));

        // Weighted luminance, e.g. pure red is 255*299/1000 = 76. An unparsable colour counts as
        // 0, i.e. black.
        return (color == null) ? 0 : ((color.getRed() * 299) + (color.getGreen() * 587) + (color.getBlue() * 114)) / 1000;
    }

    public static boolean colorsReadable(String cssColor1, String cssColor2) {
        // the difference of the perceptive luminance for colors should be at least 125 for better readability
        return Math.abs(getContrast(cssColor1) - getContrast(cssColor2)) >= 125;
    }

    public static long getColorDifference(String cssColor1, String cssColor2) {
        // helper function, returns the color difference
        StyleSheet styleSheet = new StyleSheet();
        Color color1 = styleSheet.stringToColor((cssColor1));
        Color color2 = styleSheet.stringToColor((cssColor2));
        // Sum of per-channel differences, from 0 up to 765; an unparsable colour gives 0.
        return (color1 == null || color2 == null) ? 0 : Math.abs(color1.getRed() - color2.getRed()) + Math.abs(color1.getBlue() - color2.getBlue()) + Math.abs(color1.getGreen() - color2.getGreen());
    }
}
