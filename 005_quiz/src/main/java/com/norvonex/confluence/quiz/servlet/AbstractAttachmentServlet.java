/*
 * Base servlet that holds the attachment collaborators shared by the plugin's attachment servlets.
 * It adds no request handling of its own. Each subclass overrides doGet and reads these protected
 * fields directly after passing them up through this constructor.
 */
package com.norvonex.confluence.quiz.servlet;

import com.atlassian.confluence.pages.AttachmentManager;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizService;
import com.norvonex.confluence.quiz.cache.AttachmentsCacheManager;
import com.norvonex.confluence.quiz.manager.QuizAttachmentManager;

import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractAttachmentServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(AbstractAttachmentServlet.class);

    /**
     * These are protected so subclasses can use them without getters. Each is set once in the
     * constructor.
     */
    protected AttachmentManager attachmentManager;
    protected AttachmentsCacheManager cacheManager;
    protected QuizService quizService;
    protected QuizAttachmentManager quizAttachmentManager;

    public AbstractAttachmentServlet(AttachmentManager attachmentManager,
                                     AttachmentsCacheManager cacheManager,
                                     QuizService quizService,
                                     QuizAttachmentManager quizAttachmentManager) {
        this.attachmentManager = attachmentManager;
        this.cacheManager = cacheManager;
        this.quizService = quizService;
        this.quizAttachmentManager = quizAttachmentManager;
    }

}
