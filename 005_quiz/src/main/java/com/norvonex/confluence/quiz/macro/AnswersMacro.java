/*
 * Renders the answer list of a quiz question from its type and its "answers" parameter. Free text
 * needs only a template flag. Automatically checked free text has its radio inputs removed. Choice
 * questions get their correct inputs marked checked, and multiple choice turns radios into
 * checkboxes. In preview, a body without answer inputs may first be converted to storage format
 * and back so that they appear. The legacy execute method passes a null context, which skips that
 * preview step.
 */
package com.norvonex.confluence.quiz.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.norvonex.confluence.quiz.entity.quiz.question.QuestionParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnswersMacro extends BaseMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(AnswersMacro.class);
    /**
     * Matches the opening of each rendered radio answer input up to its hex id attribute, without
     * the closing bracket. This lets attributes be inserted just after the id.
     */
    private static final Pattern INPUT = Pattern.compile("<input class=\"quiz-answer\" type=\"radio\" name=\"quiz-answer\" id=\"([0-9a-f]+)\"");
    /**
     * Group 0 is the whole match, so a replacement adds text after the complete matched prefix.
     */
    private static final int INPUT_MATCHER_GROUP = 0;

    private FormatConverter converter;

    public AnswersMacro(FormatConverter converter) {
        this.converter = converter;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        String questionType = parameters.get("type");
        String answers = parameters.get("answers");

        // For plain free text, the body is not placed in the context, only the flag.
        if (QuestionParams.FREE_TEXT.equals(questionType)) {
            velocityContext.put("isFreeText", true);
        } else {
            if (conversionContext != null && "preview".equals(conversionContext.getOutputType()) && !body.contains("<input class=\"quiz-answer\"")) {
                // In preview the body can arrive without rendered answer inputs,
                // so it is converted to storage and back to view format once more.
                for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                    if (element.getClassName().endsWith(".UnmarshalMarshalFragmentTransformer")) {
                        break;
                    } else if (element.getClassName().endsWith(".DefaultXhtmlContent")) {
                        try {
                            body = converter.convertToViewFormat(converter.convertToStorageFormat(body, conversionContext.getPageContext()), conversionContext.getPageContext());
                            break;
                        } catch (XhtmlException e) {
                            log.error("Couldn't render answers for preview", e);
                            // On a conversion failure the error is logged and the unconverted body
                            // is used.
                            break;
                        }
                    }
                }
            }

            if (QuestionParams.AUTO_CHECKED_FREE_TEXT.equals(questionType)) {
                // Every radio answer input is removed, so the template gets the option content
                // without selectable controls.
                body = body.replaceAll("<input class=\"quiz-answer\" type=\"radio\".*?>", "");
                velocityContext.put("body", body);
                velocityContext.put("isAutoCheckedFreeText", true);
            } else {
                boolean isCheckbox = QuestionParams.MULTIPLE_CHOICE.equals(questionType);

                List<Integer> correctAnswers = new ArrayList<>();
                // With no answers parameter, single choice marks the first option as correct and
                // multiple choice marks none.
                if (answers == null || answers.isEmpty()) {
                    if (!isCheckbox) {
                        correctAnswers.add(1);
                    }
                } else {
                    // Entries are comma separated and trimmed, and anything not made only of
                    // digits is skipped. For example, "1, 3,x" gives [1, 3].
                    for (String answer : answers.split(",")) {
                        answer = answer.trim();
                        if (answer.matches("\\d+")) {
                            correctAnswers.add(Integer.parseInt(answer));
                        }
                    }
                }

                // The matcher runs over the body as it was before the loop, so the replacements
                // below do not shift what it finds.
                Matcher matcher = INPUT.matcher(body);

                // Inputs are numbered from 1 in document order, matching the 1-based numbers in
                // the answers parameter.
                int i = 1;
                while (matcher.find()) {
                    if (correctAnswers.contains(i)) {
                        // Every occurrence of the matched input text gets the attribute, so inputs
                        // that share an id are all checked.
                        body = body.replace(matcher.group(INPUT_MATCHER_GROUP), matcher.group(INPUT_MATCHER_GROUP) + " checked=\"checked\"");
                        // Single choice stops at the first correct input, so at most one radio is
                        // checked. For example, answers "2,3" checks only input 2.
                        if (!isCheckbox) break;
                    }
                    i++;
                }

                if (isCheckbox) {
                    // The swap to checkbox happens after checking, because the pattern only
                    // matches radio inputs.
                    body = body.replace("<input class=\"quiz-answer\" type=\"radio\"", "<input class=\"quiz-answer\" type=\"checkbox\"");
                }

                velocityContext.put("body", body);
                velocityContext.put("isFreeText", false);
            }
        }

        return VelocityUtils.getRenderedTemplate("/vm/quiz/question/answers.vm", velocityContext);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    @Override
    public String execute(Map map, String s, RenderContext renderContext) throws MacroException {
        try {
            // The legacy path has no conversion context, so the preview re-conversion is never
            // attempted here.
            return execute(map, s, (ConversionContext) null);
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }
}
