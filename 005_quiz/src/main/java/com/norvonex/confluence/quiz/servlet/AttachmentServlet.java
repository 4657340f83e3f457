/*
 * Streams a Confluence attachment for a quiz URL that carries a descriptor in place of the real
 * path part. doGet strips the servlet prefix, maps thumbnail paths onto attachment paths, cuts out
 * the descriptor and checks that it resolves to an id. It then swaps in the real path part, finds
 * the attachment by download path and copies its bytes to the response. MP4 files also get headers
 * that describe the whole file as one byte range.
 */
package com.norvonex.confluence.quiz.servlet;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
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

public class AttachmentServlet extends AbstractAttachmentServlet {

    private static final Logger log = LoggerFactory.getLogger(AttachmentServlet.class);

    private static final String MP4 = "mp4";

    public AttachmentServlet(AttachmentManager attachmentManager,
                             AttachmentsCacheManager cacheManager,
                             QuizService quizService,
                             QuizAttachmentManager quizAttachmentManager) {
        super(attachmentManager, cacheManager, quizService, quizAttachmentManager);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Example: a URI of /plugins/servlet/quiz/download/attachments/ABC/a.png with query v=1
        // becomes /download/attachments/ABC/a.png?v=1. Splitting on the attachments path then
        // gives ABC/a.png?v=1, and cutting at the last slash leaves ABC.
        String url = request.getRequestURI().replace("/plugins/servlet/quiz", "");
        url = url + "?" + request.getQueryString();
        url = url.replace("/download/thumbnails/", "/download/attachments/");

        String descriptor = url.split("/download/attachments/")[1];
        descriptor = descriptor.substring(0, descriptor.lastIndexOf("/"));

        Long id = quizAttachmentManager.getAttachmentId(descriptor);
        // An unresolvable descriptor ends the request after logging, with no body written.
        if (id == null) {
            log.warn(String.format("ATTACHMENT ERROR: ATTACHMENT_ID IS NULL descriptor=%s", descriptor));
            return;
        }

        // The descriptor is replaced by the path part the manager returns, so the URL becomes one
        // the AttachmentManager can look up.
        url = url.replace(descriptor, quizAttachmentManager.getUrlParam(descriptor));


        // get() on the returned Optional throws if no attachment matches the rebuilt path.
        Attachment attachment = attachmentManager.getAttachmentForDownloadPath(url).get();
        InputStream stream = attachmentManager.getAttachmentData(attachment);

        response.setContentType(attachment.getContentType());
        // For mp4 the headers always cover the full file. For example, a size of 5000 gives
        // Content-Length 5000 and Content-Range bytes 0-4999/5000.
        if(MP4.equalsIgnoreCase(attachment.getFileExtension())) {
            response.addHeader("Accept-Ranges", "bytes");
            final long attachmentFileSize = attachment.getFileSize();
            response.addHeader("Content-Length", Long.toString(attachmentFileSize));
            response.addHeader("Content-Range", "bytes 0-" + (attachmentFileSize - 1) + "/" + attachmentFileSize);
        }
        byte[] buffer = new byte[10240];
        ServletOutputStream outputStream = response.getOutputStream();
        int length = 0;
        // Copies in 10240-byte chunks. read only returns 0 for an empty buffer, so the loop ends
        // when it returns -1 at end of stream.
        while((length = stream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
        stream.close();
        outputStream.flush();
        outputStream.close();
    }

}
