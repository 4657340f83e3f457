// Stand-in for the document conversion plugin: thumbnails drawn with java.awt, and its PDF viewer at /rest/documentConversion/latest/viewer.
package standin;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.conversion.convert.ConversionException;
import com.atlassian.plugins.conversion.convert.FileFormat;
import com.atlassian.plugins.conversion.convert.image.CellsConverter;
import com.atlassian.plugins.conversion.convert.image.ImagingConverter;
import com.atlassian.plugins.conversion.convert.image.SlidesConverter;
import com.atlassian.plugins.conversion.convert.image.WordsConverter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class Conversion {
    static {
        Web.ROUTES.put("/rest/documentConversion/latest/viewer", Conversion::viewer);
    }

    private Conversion() {
    }

    static void register(Host host) {
        host.register("imagingConverter", new ImagingConverter());
        host.register("slidesConverter", new SlidesConverter());
        host.register("wordsConverter", new WordsConverter());
        host.register("cellsConverter", new CellsConverter());
    }

    /**
     * A thumbnail of the document in the out format, at most maxWidth by maxHeight: an image is scaled down, any
     * other document is drawn as a card naming its type, size and page.
     */
    public static void thumbnail(FileFormat inFormat, FileFormat outFormat, InputStream in, OutputStream out,
                                 int pageNumber, int maxWidth, int maxHeight) throws ConversionException {
        String writer = outFormat == FileFormat.JPG ? "jpg" : outFormat == FileFormat.PNG ? "png" : outFormat == FileFormat.GIF ? "gif" : null;
        if (writer == null) {
            throw new ConversionException("No thumbnail in " + outFormat);
        }
        try {
            byte[] data = in.readAllBytes();
            BufferedImage image = inFormat == FileFormat.PNG || inFormat == FileFormat.JPG || inFormat == FileFormat.GIF
                    ? ImageIO.read(new ByteArrayInputStream(data)) : null;
            double scale = image == null ? 1 : Math.min(1, Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight()));
            int width = image == null ? Math.min(maxWidth, 160) : Math.max(1, (int) (image.getWidth() * scale));
            int height = image == null ? Math.min(maxHeight, 200) : Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumbnail.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            if (image != null) {
                g.drawImage(image, 0, 0, width, height, null);
            } else {
                // For any input format other than PNG, JPG or GIF the document is not rendered:
                // the thumbnail is a plain card showing the format name, byte count and page
                // number, whereas the conversion plugin draws the page itself.
                g.setColor(Color.DARK_GRAY);
                g.drawString(inFormat == null ? "?" : inFormat.name(), 10, 20);
                g.drawString(data.length + " bytes", 10, 40);
                g.drawString("page " + pageNumber, 10, 60);
            }
            g.dispose();
            ImageIO.write(thumbnail, writer, out);
        } catch (IOException e) {
            throw new ConversionException("Failed to make a thumbnail", e);
        }
    }

    /** GET ?attachmentId=: the attachment as it is, for a user who may view it. */
    private static void viewer(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String id = request.getParameter("attachmentId");
        com.atlassian.confluence.core.ContentEntityObject content = id == null || !id.matches("\\d+") ? null : Host.get().contents.getById(Long.parseLong(id));
        Attachment attachment = content instanceof Attachment && !content.isDeleted() ? (Attachment) content : null;
        if (attachment == null) {
            response.sendError(404, "No attachment " + id);
        } else if (!Host.get().permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, attachment)) {
            response.sendError(403);
        } else {
            // The attachment's bytes are sent as they are, under its own media type, with no
            // viewer page around them.
            response.setContentType(attachment.getMediaType());
            response.getOutputStream().write(Host.get().contents.getAttachmentData(attachment));
        }
    }
}
