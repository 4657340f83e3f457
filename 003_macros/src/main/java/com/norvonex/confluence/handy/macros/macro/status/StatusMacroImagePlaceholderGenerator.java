package com.norvonex.confluence.handy.macros.macro.status;

import com.norvonex.confluence.handy.macros.macro.status.dto.StatusDto;
import com.norvonex.confluence.handy.macros.macro.status.upgrade.dao.OldNewStatusIdMapDao;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.text.html.StyleSheet;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StatusMacroImagePlaceholderGenerator extends HttpServlet {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(StatusMacroImagePlaceholderGenerator.class);

    // Wider than any editor column.
    private static final int MAX_WIDTH = 2000;

    private final StatusesService statusesService;
    private final OldNewStatusIdMapDao oldNewStatusIdMapDao;

    public StatusMacroImagePlaceholderGenerator(StatusesService statusesService, OldNewStatusIdMapDao oldNewStatusIdMapDao) {
        this.statusesService = statusesService;
        this.oldNewStatusIdMapDao = oldNewStatusIdMapDao;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // status given - regular status macro
        if (req.getParameter("status") != null) {
            int statusMacroId = getStatusMacroId(req);
            Optional<StatusDto> statusOptional = statusesService.getStatusFromCacheOrDB(statusMacroId);
            if (!statusOptional.isPresent()) {
                drawUnknownStatusAsImageIntoResponse(resp);
                logStatusMacroParameters(req);
                return;
            }
            StatusDto status = statusOptional.get();
            boolean outline = Boolean.parseBoolean(req.getParameter("outline"));
            int width = getWidth(req);
            drawStatusAsImageIntoResponse(status, outline, width, resp);
        // no status but unknown flag given - unknown status macro
        } else if (req.getParameter("unknown") != null) {
            drawUnknownStatusAsImageIntoResponse(resp);
        // otherwise the status is drawn from the given name and colors
        } else {
            String name            = req.getParameter("name");
            String backgroundColor = req.getParameter("backgroundColor");
            String textColor       = req.getParameter("textColor");
            int width              = getWidth(req);
            drawStatusAsImageIntoResponse(name, backgroundColor, textColor, false, 30, width, 14, resp);
        }
    }

    /**
     * Get StatusMacro ID from Status ID.
     *
     * @param req the HTTP request
     *
     * @return the new id if the status ID is an old one, otherwise the same value
     */
    private int getStatusMacroId(final HttpServletRequest req) {
        long status = Long.parseLong(req.getParameter("status"));

        return status > 1328040000000L ? oldNewStatusIdMapDao.getNewStatusId(status).intValue() : (int) status;
    }

    /**
     * The image width asked for, kept between 1 and MAX_WIDTH.
     */
    private int getWidth(final HttpServletRequest req) {
        return Math.max(1, Math.min(Integer.parseInt(req.getParameter("width")), MAX_WIDTH));
    }

    private void logStatusMacroParameters(HttpServletRequest req) {
        String status = req.getParameter("status");
        int statusMacroId = getStatusMacroId(req);
        boolean outline = Boolean.parseBoolean(req.getParameter("outline"));
        int width = Integer.parseInt(req.getParameter("width"));
        log.error("Cannot find and render status macro with parameters: status = {}, statusMacroId = {}, outline = {}, width = {}.",
                status, statusMacroId, outline, width);
    }

    private void drawUnknownStatusAsImageIntoResponse(HttpServletResponse resp) throws IOException {
        drawStatusAsImageIntoResponse(StatusDto.UNKNOWN_STATUS, false, 100, resp);
    }

    private void drawStatusAsImageIntoResponse(final StatusDto statusDto,
                                               final boolean outline,
                                               final int width,
                                               final HttpServletResponse resp) throws IOException {
        drawStatusAsImageIntoResponse(statusDto.getName().toUpperCase(), statusDto.getBackgroundColor(),
                statusDto.getTextColorWithOutline(outline), outline, 18, width, 11, resp);
    }

    private void drawStatusAsImageIntoResponse(String title,
                                               final String bgColor,
                                               final String textColor,
                                               final boolean outline,
                                               final int height,
                                               final int width,
                                               final int fontSize,
                                               final HttpServletResponse resp) throws IOException {
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = bufferedImage.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        graphics.setComposite(AlphaComposite.Clear);
        graphics.fillRect(0, 0, width, height);
        graphics.setComposite(AlphaComposite.Src);

        StyleSheet styleSheet = new StyleSheet();
        graphics.setColor(styleSheet.stringToColor(bgColor));
        graphics.fillRoundRect(0, 0, width, height, 7, 7);

        if (outline) {
            graphics.setColor(Color.white);
            graphics.fillRoundRect(1, 1, width - 2, height - 2, 4, 4);
        }

        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Font font = new Font("SansSerif", Font.BOLD, fontSize);
        graphics.setFont(font);
        graphics.setColor(styleSheet.stringToColor(textColor));

        int txtWidth = graphics.getFontMetrics().stringWidth(title);
        int txtHeight = graphics.getFontMetrics().getHeight();
        int imgWidth = bufferedImage.getWidth();
        int imgHeight = bufferedImage.getHeight();
        int xBuffer = 12;
        int eWidth = graphics.getFontMetrics().stringWidth("...");

        // shorten a too long title and end it with an ellipsis
        if (txtWidth + xBuffer > imgWidth) {
            String newText = "";
            int pos = 0;

            while (graphics.getFontMetrics().stringWidth(newText) + eWidth + xBuffer <= imgWidth) {
                newText += title.charAt(pos);
                pos++;
            }
            title = newText + "...";
        }

        int yPos = imgHeight / 2 + txtHeight / 2 - graphics.getFontMetrics().getDescent();
        int xPos = imgWidth / 2 - graphics.getFontMetrics().stringWidth(title) / 2;
        graphics.drawString(title, xPos, yPos);

        resp.setContentType("image/png");
        ImageIO.write(bufferedImage, "png", resp.getOutputStream());
    }
}
