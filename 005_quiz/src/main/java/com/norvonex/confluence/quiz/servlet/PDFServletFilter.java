/*
 * Servlet filter that resolves the attachmentId request parameter, a descriptor, to a numeric id
 * and runs the rest of the chain as the user recorded as the descriptor's author. The id is set as
 * the attachmentId attribute on a request wrapper. The author comes from the decrypted descriptor
 * through UserEntityService and UserAccessor. The thread's authenticated user is swapped in for
 * the chain call and restored in finally. A descriptor that does not resolve passes the original
 * request through unchanged under the original user.
 */
package com.norvonex.confluence.quiz.servlet;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.AbstractHttpFilter;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.quiz.entity.AttachmentParams;
import com.norvonex.confluence.quiz.manager.QuizAttachmentManager;
import com.norvonex.confluence.quiz.manager.UserEntityService;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFServletFilter extends AbstractHttpFilter {

    private static final Logger log = LoggerFactory.getLogger(PDFServletFilter.class);

    private QuizAttachmentManager quizAttachmentManager;
    private UserEntityService userEntityService;
    private UserAccessor userAccessor;

    public PDFServletFilter(QuizAttachmentManager quizAttachmentManager,
                            UserEntityService userEntityService,
                            UserAccessor userAccessor) {
        this.quizAttachmentManager = quizAttachmentManager;
        this.userEntityService = userEntityService;
        this.userAccessor = userAccessor;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // Spaces are turned back into plus signs because query-string decoding turns a literal
        // plus into a space, and the descriptor needs its original characters.
        String descriptor = request.getParameter("attachmentId").replaceAll(" ","+");
        Long id = quizAttachmentManager.getAttachmentId(descriptor);
        if (id != null) {
            // The resolved id goes down the chain as the request attribute attachmentId on this
            // wrapper.
            MutableHttpServletRequest mutableRequest = new MutableHttpServletRequest(request);
            mutableRequest.setAttribute("attachmentId", id);
            // The current user is captured before the swap so the finally block can put it back.
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            try {
                // Any exception from decrypting, from the user lookups or from the rest of the
                // chain is caught below and logged as a descriptor failure. Nothing is written to
                // the response in that case.
                AttachmentParams params = QuizEncrypter.decryptAttachmentParams(descriptor);
                ConfluenceUser author = userAccessor.getUserByKey(new UserKey(userEntityService.getUser(params.getAuthorId()).getKey()));
                AuthenticatedUserThreadLocal.set(author);
                filterChain.doFilter(mutableRequest, response);
            } catch (Exception e) {
                log.error("ATTACHMENT ERROR: Failed to parse descriptor", e);
            } finally {
                // The original user is restored even after an exception, so later code on this
                // thread no longer runs as the author.
                AuthenticatedUserThreadLocal.set(user);
            }
        } else {
            log.warn(String.format("ATTACHMENT ERROR: PDF_ATTACHMENT_ID IS NULL, descriptor=%s", descriptor));
            // The unresolved path keeps the unwrapped request and the caller's own identity.
            filterChain.doFilter(request, response);
        }
    }

}
