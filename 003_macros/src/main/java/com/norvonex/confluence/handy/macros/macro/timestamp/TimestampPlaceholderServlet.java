package com.norvonex.confluence.handy.macros.macro.timestamp;

import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Draws the editor placeholder of the timestamp macros: the text of the timestamp parameter as a
 * PNG image.
 */
public class TimestampPlaceholderServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A missing parameter becomes the text "null", which is then drawn.
        TimestampPlaceholder placeholder = new TimestampPlaceholder(String.valueOf(req.getParameter("timestamp")));
        // The content type must be set before the image is written, because writing can commit the
        // response.
        resp.setContentType("image/png");
        ImageIO.write(placeholder.getBufferedImage(), "png", resp.getOutputStream());
    }
}
