/*
 * Renders an inline placeholder for one quiz start-page value through a Velocity template. The
 * type parameter is normalized first. For the time limit, a localized minutes-and-seconds sample
 * is built in the current user's locale; other types get a bare placeholder. The legacy wiki
 * execute delegates with a null conversion context, which the XHTML execute never reads.
 */
package com.norvonex.confluence.quiz.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class QuizStartElement extends BaseMacro implements  Macro {

    private I18NBeanFactory i18NBeanFactory;
    private LocaleManager localeManager;

    public QuizStartElement(I18NBeanFactory i18NBeanFactory, LocaleManager localeManager) {
        this.i18NBeanFactory = i18NBeanFactory;
        this.localeManager = localeManager;

    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        String demoValue;
        // type is lowercased and every space becomes a hyphen, so "Time Limit" becomes
        // "time-limit", and the template receives this normalized value. The parameter must be
        // present because it is dereferenced directly.
        String type = params.get("type").toLowerCase().replaceAll(" ", "-");
        if ("time-limit".equals(type)) {
            // The locale comes from the user held in the thread's authentication context, so the
            // sample text follows that user's language.
            I18NBean i18n = i18NBeanFactory.getI18NBean(localeManager.getLocale(AuthenticatedUserThreadLocal.get()));
            // The sample pairs a placeholder with each localized unit label, giving "_" + minutes
            // label + " _" + seconds label.
            demoValue = "_" + i18n.getText("quiz.settings.timelimit.minutes") + " _" + i18n.getText("quiz.settings.timelimit.seconds");
        } else {
            demoValue = "_";
        }
        velocityContext.put("demoValue", demoValue);
        velocityContext.put("type", type);

        return VelocityUtils.getRenderedTemplate("/vm/quiz/settings/quiz-start-element.vm", velocityContext);
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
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
            // The null context is never read by the XHTML execute; its exception is rewrapped as
            // the legacy MacroException.
            return execute(map, s, (ConversionContext) null);
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }
}
