/*
 * Serves a JPG thumbnail of a quiz attachment. The descriptor after conversion/thumbnail/ is
 * resolved to an attachment id, and the attachment's MIME type picks one of four converters. That
 * converter writes the image straight into the response stream. Slide, Word and spreadsheet
 * formats go to their own converters, and every other type goes to the imaging converter.
 * Conversion failures are logged rather than rethrown, and both streams are closed in every case,
 * so a failed request ends with whatever bytes were already written.
 */
package com.norvonex.confluence.quiz.servlet;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.plugins.conversion.convert.ConversionException;
import com.atlassian.plugins.conversion.convert.FileFormat;
import com.atlassian.plugins.conversion.convert.image.CellsConverter;
import com.atlassian.plugins.conversion.convert.image.ImagingConverter;
import com.atlassian.plugins.conversion.convert.image.SlidesConverter;
import com.atlassian.plugins.conversion.convert.image.WordsConverter;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.cache.AttachmentsCacheManager;
import com.norvonex.confluence.quiz.manager.QuizAttachmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversionThumbnailServlet extends AbstractAttachmentServlet {

    private static final Logger log = LoggerFactory.getLogger(ConversionThumbnailServlet.class);

    private ImagingConverter imagingConverter;
    private SlidesConverter slidesConverter;
    private WordsConverter wordsConverter;
    private CellsConverter cellsConverter;

    public ConversionThumbnailServlet(AttachmentManager attachmentManager,
                                      AttachmentsCacheManager cacheManager,
                                      QuizService quizService,
                                      QuizAttachmentManager quizAttachmentManager,
                                      ImagingConverter imagingConverter,
                                      SlidesConverter slidesConverter,
                                      WordsConverter wordsConverter,
                                      CellsConverter cellsConverter) {
        super(attachmentManager, cacheManager, quizService, quizAttachmentManager);
        this.imagingConverter = imagingConverter;
        this.slidesConverter = slidesConverter;
        this.wordsConverter = wordsConverter;
        this.cellsConverter = cellsConverter;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // getRequestURI carries no query string. For example,
        // .../conversion/thumbnail/XYZ/deck.pptx gives XYZ/deck.pptx, and cutting at the last
        // slash leaves XYZ.
        String descriptor = request.getRequestURI().split("conversion/thumbnail/")[1];
        descriptor = descriptor.substring(0, descriptor.lastIndexOf("/"));

        Long id = quizAttachmentManager.getAttachmentId(descriptor);
        if (id == null) {
            // As in the download servlet, an unknown descriptor is only logged and the response
            // stays empty.
            log.warn(String.format("ATTACHMENT ERROR: THUMBNAIL_ATTACHMENT_ID  IS NULL descriptor=%s", descriptor));
            return;
        }

        // Unlike the download servlet, the attachment is fetched by the resolved id, not by a
        // rebuilt download path.
        Attachment attachment = attachmentManager.getAttachment(id);
        FileFormat fileFormat = FileFormat.fromMimeType(attachment.getContentType());
        InputStream stream = attachmentManager.getAttachmentData(attachment);

        ServletOutputStream outputStream = response.getOutputStream();
        // The content type still takes effect after getOutputStream because nothing has been
        // written or committed yet.
        response.setContentType("image/jpg");

        try {
            // Each branch passes the same trailing arguments 1, 1000 and 2050 and always asks for
            // JPG output. Only the converter differs.
            if (fileFormat.equals(FileFormat.PPT) || fileFormat.equals(FileFormat.PPTX)) {
                slidesConverter.generateThumbnailDirect(fileFormat, FileFormat.JPG, stream, outputStream, 1, 1000, 2050);
            } else if (fileFormat.equals(FileFormat.DOC) || fileFormat.equals(FileFormat.DOCX)) {
                wordsConverter.generateThumbnailDirect(fileFormat, FileFormat.JPG, stream, outputStream, 1, 1000, 2050);
            } else if (fileFormat.equals(FileFormat.XLS) || fileFormat.equals(FileFormat.XLSX)) {
                cellsConverter.generateThumbnailDirect(fileFormat, FileFormat.JPG, stream, outputStream, 1, 1000, 2050);
            } else {
                // Fallback for any MIME type not matched by the three pairs above.
                imagingConverter.generateThumbnailDirect(fileFormat, FileFormat.JPG, stream, outputStream, 1, 1000, 2050);
            }
        } catch (ConversionException e) {
            log.error("ATTACHMENT ERROR: Failed to create thumbnail", e);
        } finally {
            // The input and output streams are closed here whether conversion succeeded, failed or
            // threw.
            stream.close();
            outputStream.flush();
            outputStream.close();
        }

    }

}
