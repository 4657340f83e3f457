/*
 * Two result codes that say whether a submitted module was answered.
 */
package com.norvonex.confluence.quiz.utils.constants;

public class SubmitModuleResults {
    public static final String MODULE_ANSWERED = "MODULE_ANSWERED";
    public static final String MODULE_NOT_ANSWERED = "MODULE_NOT_ANSWERED";
}
