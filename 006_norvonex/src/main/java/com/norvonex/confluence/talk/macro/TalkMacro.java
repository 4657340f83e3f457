/*
 * Renders the Talk inline macro and its editor icon. execute returns one of several outputs: empty
 * for PDF export, an error template inside Confluence comments, a scaffolding template during
 * scaffold editing, and otherwise the main template built from getContext, falling back to a
 * rendering error if that fails. getContext loads the Talk comment for the macro id and, during a
 * page view, removes a draft from an older page version. getImagePlaceholder uses the same comment
 * lookup to choose between an archived icon and a normal 16×16 icon.
 */
package com.norvonex.confluence.talk.macro;

import com.atlassian.confluence.content.render.image.ImageDimensions;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.DefaultImagePlaceholder;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.norvonex.confluence.talk.manager.TalkManager;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalkMacro implements Macro, EditorImagePlaceholder {

    private static final Logger log = LoggerFactory.getLogger(TalkMacro.class);

    private TalkManager talkManager;
    private TalkPermissionManager talkPermissionManager;
    private TalkUserHelper userHelper;

    public TalkMacro(TalkManager talkManager, TalkPermissionManager talkPermissionManager, TalkUserHelper userHelper) {
        this.talkManager = talkManager;
        this.talkPermissionManager = talkPermissionManager;
        this.userHelper = userHelper;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext context) throws MacroExecutionException {
        ContentEntityObject ceo = context.getEntity();
        // The PDF check comes first, so exported PDFs never contain Talk output, not even an
        // error.
        if (context.getPageContext().getOutputType().equals("pdf")) {
            return "";
        }
        // This Comment is Confluence's page comment type, unlike the Talk entity Comment used in
        // getContext.
        if (ceo instanceof Comment) {
            Map<String, Object> ctx = MacroUtils.defaultVelocityContext();
            ctx.put("error", "talk.macro.error.using-in-comments");
            return VelocityUtils.getRenderedTemplate("vm/talk-macro-error.vm", ctx);
        }
        // Any non-null scaffoldEditAction parameter selects the scaffolding template.
        if (context.getPageContext().getParam("scaffoldEditAction") != null) {
            return VelocityUtils.getRenderedTemplate("vm/talk-macro-scaffolding.vm", MacroUtils.defaultVelocityContext());
        }
        // Exceptions from getContext or from rendering are logged and fall through to the generic
        // rendering-error template. The successful output is trimmed.
        try {
            return VelocityUtils.getRenderedTemplate("vm/talk-macro.vm", getContext(params, ceo)).trim();
        } catch (Exception e) {
            log.error("Unable to retrieve comment", e);
        }
        Map<String, Object> ctx = MacroUtils.defaultVelocityContext();
        ctx.put("error", "talk.macro.error.rendering");
        return VelocityUtils.getRenderedTemplate("vm/talk-macro-error.vm", ctx);
    }

    protected Map<String, Object> getContext(Map<String, String> params, ContentEntityObject ceo) {
        Map<String, Object> ctx = MacroUtils.defaultVelocityContext();
        // A null entity gives a null content id, and the comment lookup below still runs with that
        // null entity.
        ctx.put("contentId", ceo == null ? null : ceo.getId());
        String commentId = params.get("id");
        ctx.put("commentId", commentId);
        // The comment is dereferenced below without a null check. A missing comment therefore
        // raises an exception, which execute turns into the rendering error.
        com.norvonex.confluence.talk.entity.Comment comment = talkManager.getComment(ceo, commentId);
        ctx.put("viewable", talkPermissionManager.hasTalkViewPermission(userHelper.getRemoteUser(), comment, ceo));
        ctx.put("archived", comment.getArchived());
        ctx.put("color", comment.getColor());
        ctx.put("repliesCount", comment.getRepliesCount());

        // A draft left over from an older page version is dropped once the page is viewed
        if (comment.isDraft() && ceo != null && !"draft".equals(ceo.getType())
                && ceo.getVersion() > comment.getDraftPageVersion())
        {
            // The current thread's stack is scanned for a frame whose class name ends in
            // ".ViewPageAction", and the draft is removed only when one exists. For example, a
            // draft saved at page version 3 on a page now at version 5 is removed on view but kept
            // when the same macro renders from the editor.
            for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                if (element.getClassName().endsWith(".ViewPageAction")) {
                    talkManager.removeCommentDraft(ceo, commentId);
                    // ctx was filled before the removal, so this render still shows the draft's
                    // values.
                    return ctx;
                }
            }
        }

        return ctx;
    }

    @Override
    public ImagePlaceholder getImagePlaceholder(Map<String, String> map, ConversionContext conversionContext) {
        ContentEntityObject ceo = conversionContext.getEntity();
        com.norvonex.confluence.talk.entity.Comment comment = talkManager.getComment(ceo, map.get("id"));
        // A missing comment falls through to the normal icon instead of failing.
        if (comment != null && comment.getArchived()) {
            return new DefaultImagePlaceholder(
                    "/download/resources/com.norvonex.confluence.talk.confluence-talk-plugin/images/talk-archived.png",
                    false, new ImageDimensions(16, 16));
        }
        return new DefaultImagePlaceholder(
                "/download/resources/com.norvonex.confluence.talk.confluence-talk-plugin/images/talk.png",
                false, new ImageDimensions(16, 16));
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

}
