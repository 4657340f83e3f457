/*
 * Renders a button macro through a Velocity template as a colored link, and supplies the editor
 * placeholder image for it. Both paths map the color name to a hex value and take a contrasting
 * text color from ColorHelper. The page output also passes the license state, the label, the
 * width, the new-window flag and the resolved link URL to the template. The placeholder is a
 * servlet URL carrying the label and colors. Its width comes from the rendered text unless a
 * numeric width parameter overrides it.
 */
package com.norvonex.confluence.handy.macros.macro;

import com.atlassian.confluence.content.render.image.ImageDimensions;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.DefaultImagePlaceholder;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.HtmlUtil;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.manager.ColorHelper;
import com.norvonex.confluence.handy.macros.manager.HandyLinkResolver;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ButtonMacro implements Macro, EditorImagePlaceholder {

    private final HandyLinkResolver linkResolver;
    private final LicenseManager licenseManager;
    private final VelocityHelperService velocityHelperService;

    public ButtonMacro(final LicenseManager licenseManager,
                       final HandyLinkResolver linkResolver,
                       final VelocityHelperService velocityHelperService) {
        this.licenseManager = licenseManager;
        this.linkResolver = linkResolver;
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext context) {
        final Map<String, Object> ctx = MacroUtils.defaultVelocityContext();

        String backgroundColor = getHexColor(params.get("color"));
        // A missing link becomes an empty string, and surrounding spaces are trimmed before the
        // link is resolved.
        String link = StringUtils.defaultString(params.get("link")).trim();

        ctx.put("licensed", licenseManager.isActive());
        ctx.put("name", params.get("name"));
        ctx.put("width", params.get("width"));
        // Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
        // value opens in the same window.
        ctx.put("blank", Boolean.valueOf(params.get("blank")));
        ctx.put("linkHtml", linkResolver.getURL(link, context).getUrl());
        ctx.put("backgroundColor", backgroundColor);
        ctx.put("textColor", ColorHelper.getContrastColor(backgroundColor));
        return velocityHelperService.getRenderedTemplate("vm/button-macro.vm", ctx);
    }

    @Override
    public ImagePlaceholder getImagePlaceholder(Map<String, String> map, ConversionContext conversionContext) {
        String backgroundColor = getHexColor(map.get("color"));

        // The image exists only to obtain font metrics, and its own size does not affect the
        // placeholder's dimensions.
        BufferedImage bufferedImage = new BufferedImage(88, 1000, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = bufferedImage.createGraphics();
        Font font = new Font("Arial", Font.BOLD, 14);
        graphics.setFont(font);

        // The label is measured in 14-point bold Arial with 12 pixels of padding, so a label
        // measuring 50 pixels gives a width of 62.
        int txtWidth = graphics.getFontMetrics().stringWidth(map.get("name")) + 12; //add padding

        // isNumeric accepts digits only, so "120" replaces the measured width while "120px", "-5"
        // or an empty value leave it unchanged.
        if (map.get("width") != null && StringUtils.isNumeric(map.get("width"))) {
            txtWidth = Integer.valueOf(map.get("width"));
        }

        // The label and colors are URL-encoded into the query string, and the placeholder is
        // always 30 pixels high with the width computed above.
        return new DefaultImagePlaceholder("/plugins/servlet/status-handy/placeholder?name=" +
                HtmlUtil.urlEncode(map.get("name")) +
                "&backgroundColor=" +
                HtmlUtil.urlEncode(backgroundColor) +
                "&textColor=" +
                HtmlUtil.urlEncode(ColorHelper.getContrastColor(backgroundColor)) +
                "&width=" +
                txtWidth,
                false, new ImageDimensions(txtWidth, 30));
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    private String getHexColor(String color) {
        // A null color becomes an empty string and, like any unlisted name, falls through to
        // white; the names must match exactly, in this capitalization.
        switch (StringUtils.defaultString(color)) {
            case "Gray":
                return "#f5f5f5";
            case "Red":
                return "#d04437";
            case "Green":
                return "#14892c";
            case "Blue":
                return "#3572b0";
            case "Yellow":
                return "#f6c342";
            default:
                return "#ffffff";
        }
    }
}
