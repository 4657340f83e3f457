/*
 * Draws a timestamp as a small rounded badge image for the editor, and reports its size and a
 * servlet URL that carries the text. The constructor measures the text with the graphics of a
 * throwaway 1x1 image, so the dimensions are fixed before any drawing. getBufferedImage then
 * paints a new image of that size on each call.
 */
package com.norvonex.confluence.handy.macros.macro.timestamp;

import com.atlassian.confluence.content.render.image.ImageDimensions;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.pages.thumbnail.Dimensions;
import com.atlassian.confluence.util.HtmlUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

public class TimestampPlaceholder implements ImagePlaceholder {
    private static final String PLACEHOLDER_SERVLET = "/plugins/servlet/timestamp/placeholder";

    private final String text;
    private final Font font;
    private final int imgHeight;
    private final int imgWidth;
    private final int txtHeight;
    private final int txtWidth;
    private BufferedImage bufferedImage;
    private Graphics2D graphics;

    private final ImageDimensions dimensions;
    private final boolean applyPlaceholderChrome;

    public TimestampPlaceholder(String text) {
        this.text = text;
        // Style 0 is Font.PLAIN, at size 10.
        this.font = new Font("Arial", 0, 10);

        // This 1x1 image exists only to obtain FontMetrics. getBufferedImage replaces both
        // bufferedImage and graphics.
        bufferedImage = new BufferedImage(1,1, BufferedImage.TYPE_INT_RGB);
        graphics = bufferedImage.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setFont(font);

        FontMetrics fontMetrics = graphics.getFontMetrics();

        this.txtHeight = fontMetrics.getHeight();
        this.txtWidth = fontMetrics.stringWidth(text);

        // Padding is 12 px across (6 on each side once centred) and 4 px down. Example: text 60 px
        // wide and 13 px high gives a 72x17 image.
        this.imgWidth = this.txtWidth + 12;
        this.imgHeight = this.txtHeight + 4;
        this.dimensions = new ImageDimensions(this.imgWidth, this.imgHeight);

        this.applyPlaceholderChrome = false;
    }

    @Override
    public BufferedImage getBufferedImage() {
        bufferedImage = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
        graphics = bufferedImage.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // White is painted first because a TYPE_INT_RGB image starts black, and the corners
        // outside the rounded rectangle would otherwise show black.
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, imgWidth, imgHeight);

        graphics.setColor(new Color(234, 244, 244));
        RoundRectangle2D rectangle = new RoundRectangle2D.Float(0, 0, imgWidth, imgHeight, 10, 10);
        graphics.fill(rectangle);

        graphics.setFont(font);
        graphics.setColor(Color.BLACK);
        // Places the baseline so the text is vertically centred. Example: imgHeight 17, txtHeight
        // 13, descent 3 gives 8 + 6 - 3 = 11.
        int yPos = imgHeight / 2 + txtHeight / 2 - graphics.getFontMetrics().getDescent();
        // With the example, 36 - 30 = 6, which matches the 6 px side padding.
        int xPos = imgWidth / 2 - txtWidth / 2;
        graphics.drawString(text, xPos, yPos);

        return bufferedImage;
    }

    @Override
    public int getHeight() {
        return imgHeight;
    }

    @Override
    public int getWidth() {
        return imgWidth;
    }

    @Override
    public String getUrl() {
        // The displayed text goes URL-encoded into a "timestamp" query parameter on a relative
        // servlet path.
        return String.format("%s?%s=%s", PLACEHOLDER_SERVLET, "timestamp", HtmlUtil.urlEncode(text));
    }

    @Override
    public Dimensions getDimensions() {
        // Returns a new Dimensions built from the stored ImageDimensions on each call.
        return new Dimensions(this.dimensions);
    }

    @Override
    public boolean applyPlaceholderChrome() {
        return applyPlaceholderChrome;
    }
}
