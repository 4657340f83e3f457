/*
 * Adds a Soy template renderer to the permissions view action, kept in one field and read or
 * written only through its getter and setter.
 */
package com.norvonex.confluence.quiz.action.settings;

import com.atlassian.soy.renderer.SoyTemplateRenderer;

public class EditPermissionsAction extends ViewPermissionsAction {
    private SoyTemplateRenderer soyTemplateRenderer;

    public SoyTemplateRenderer getSoyTemplateRenderer() {
        return soyTemplateRenderer;
    }

    public void setSoyTemplateRenderer(SoyTemplateRenderer soyTemplateRenderer) {
        this.soyTemplateRenderer = soyTemplateRenderer;
    }
}
