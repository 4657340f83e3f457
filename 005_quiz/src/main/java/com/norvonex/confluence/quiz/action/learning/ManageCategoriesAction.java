/*
 * Backs the manage_categories tab, giving the view every course category as a list plus the
 * injected Soy renderer.
 */
package com.norvonex.confluence.quiz.action.learning;

import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.collect.Lists;
import com.norvonex.confluence.quiz.ao.entity.course.CourseCategory;

import java.util.List;

public class ManageCategoriesAction extends AbstractLearningAction {

    private SoyTemplateRenderer soyTemplateRenderer;

    public void setSoyTemplateRenderer(SoyTemplateRenderer soyTemplateRenderer) {
        this.soyTemplateRenderer = soyTemplateRenderer;
    }

    /**
     * Learning-administrator rights are checked first, and only then does the inherited check
     * decide. A non-administrator is therefore refused without reaching it.
     */
    @Override
    public boolean isPermitted() {
        if (!cqPermissionHelper.isLearningAdministrator()) {
            return false;
        }
        return super.isPermitted();
    }

    public SoyTemplateRenderer getSoyTemplateRenderer() {
        return soyTemplateRenderer;
    }

    /**
     * Copies the categories into a new ArrayList so the view always receives a List.
     */
    public List<CourseCategory> getCourseCategories() {
        return Lists.newArrayList(courseCategoryService.getCategories());
    }

    @Override
    public String getTabName() {
        return "manage_categories";
    }
}
