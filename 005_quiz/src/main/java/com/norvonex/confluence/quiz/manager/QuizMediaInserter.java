/*
 * Turns ${path} placeholders in question text into wiki image markup and uploads the files they
 * name as attachments to a page. Both methods scan with the same pattern. The path part of a
 * placeholder, without its width or height suffix, is both the image reference and the filesystem
 * path read for the upload.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.InputStreamAttachmentResource;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizMediaInserter {
    private static final Logger log = LoggerFactory.getLogger(QuizMediaInserter.class);
    // Matches ${path} placeholders with an optional |width=N or |height=N attribute
    private static final Pattern ATTACHMENT = Pattern.compile("\\$\\{(.*?)(\\|(width|height)=(\\d+))?}", Pattern.DOTALL);

    private FileUploadManager fileUploadManager;
    private XhtmlContent xhtmlContent;

    public QuizMediaInserter(FileUploadManager fileUploadManager, XhtmlContent xhtmlContent) {
        this.fileUploadManager = fileUploadManager;
        this.xhtmlContent = xhtmlContent;
    }

    /**
     * The matcher keeps scanning the original text, and replace swaps every copy of a matched
     * placeholder at once. Example: ${img/a.png|height=40} becomes !img/a.png|height=40!, and the
     * whole body is then converted from wiki to storage format.
     */
    public String createMediaMacros(String body, ConversionContext context) {
        Matcher matcher = ATTACHMENT.matcher(body);
        while (matcher.find()) {
            String attribute = "";
            if (matcher.group(2) != null) {
                attribute = "|" + matcher.group(3) + "=" + matcher.group(4);
            }
            String macro = "!" + matcher.group(1) + attribute + "!";
            body = body.replace(matcher.group(0), macro);
        }
        return xhtmlContent.convertWikiToStorage(body, context, new ArrayList<>());
    }

    /**
     * Reads each placeholder path from the server's filesystem and stores the file on page under
     * its base name with a probed MIME type. A failing file is logged and the remaining files are
     * still tried.
     */
    public void attachMedia(Page page, String body) {
        Matcher matcher = ATTACHMENT.matcher(body);
        while (matcher.find()) {
            File file = new File(matcher.group(1));
            String name = file.getName();
            try {
                final String mime = Files.probeContentType(file.toPath());
                FileInputStream stream = new FileInputStream(matcher.group(1));
                AttachmentResource resource = new InputStreamAttachmentResource(stream, name, mime, file.length());
                fileUploadManager.storeResource(resource, page);
            } catch (Exception e) {
                log.error("Failed to store file", e);
            }
        }
    }
}
