/*
 * Renders a quiz-sharing panel from a Velocity template, but only for users whom the permission
 * helper reports as learning administrators. Everyone else gets a restriction-message template
 * instead. Two entry points lead to the same rendering: the legacy wiki-renderer execute wraps its
 * RenderContext in a DefaultConversionContext and calls the XHTML execute. The XHTML execute fills
 * the template model with the licence state, the read-only flag, the id of the rendered entity and
 * the current user's key.
 */
package com.norvonex.confluence.quiz.macro;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.norvonex.confluence.quiz.manager.CQPermissionHelper;
import com.norvonex.confluence.quiz.manager.LicenseManager;

import java.util.Map;

/**
 * Extends the legacy BaseMacro and implements the XHTML Macro interface, so the macro works under
 * both renderers.
 */
public class ShareQuizMacro extends BaseMacro implements Macro {
    private AccessModeCompatService accessModeCompatService;
    private LicenseManager licenseManager;
    private CQPermissionHelper cqPermissionHelper;

    public ShareQuizMacro(LicenseManager licenseManager,
                          AccessModeCompatService accessModeCompatService,
                          CQPermissionHelper cqPermissionHelper) {
        this.licenseManager = licenseManager;
        this.accessModeCompatService = accessModeCompatService;
        this.cqPermissionHelper = cqPermissionHelper;
    }

    @Override
    public String execute(Map<String, String> stringStringMap, String s, ConversionContext conversionContext) throws MacroExecutionException {
        // The model is built before the permission check because the restriction template is
        // rendered with it too, holding only the default entries.
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        // This check comes first, so for non-administrators the licence, read-only and entity
        // lookups below never run.
        if (!cqPermissionHelper.isLearningAdministrator()) {
            return VelocityUtils.getRenderedTemplate("/vm/messages/learning-admin-restriction.vm", velocityContext);
        }
        // The user can be null when nobody is logged in, which the author entry below handles.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        velocityContext.put("licensed", licenseManager.isActive());
        velocityContext.put("readOnlyMode", accessModeCompatService.isReadOnlyAccessModeEnabled());
        // The quiz id is the id of the content being rendered. When called through the legacy path
        // the conversion context wraps the legacy render context.
        velocityContext.put("quiz", conversionContext.getEntity().getId());
        // An anonymous viewer gets an empty author string rather than null in the model.
        velocityContext.put("author", user == null ? "" : user.getKey().getStringValue());

        return VelocityUtils.getRenderedTemplate("/vm/quiz/settings/share-quiz.vm", velocityContext);
    }

    @Override
    public BodyType getBodyType() {
        // Declaring no body matches hasBody returning false below, so the XHTML and legacy APIs
        // agree that the macro is bodiless.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        // The rendered panel is placed as a block element, not inline within text.
        return OutputType.BLOCK;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    @Override
    public String execute(Map map, String s, RenderContext renderContext) throws MacroException {
        try {
            // The ConversionContext overload dereferences the context, so the legacy render
            // context is wrapped before it is passed on.
            return execute(map, s, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            // The original exception is kept as the cause, so the legacy caller still sees why
            // rendering failed.
            throw new MacroException(e);
        }
    }
}
