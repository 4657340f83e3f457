/*
 * REST endpoints for managing course categories and for listing the courses that use one. Every
 * endpoint first asks the permission helper whether the current user is a learning administrator.
 * Any other caller gets 403 with no body, and no service call is made for them. Create, rename,
 * delete and reorder are passed straight to the category service. The usage query resolves each
 * linked course to its page through the page manager.
 */
package com.norvonex.confluence.quiz.rest;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.norvonex.confluence.quiz.ao.entity.course.CourseCategory;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.ao.service.course.CourseCategoryService;
import com.norvonex.confluence.quiz.entity.PageRestEntity;
import com.norvonex.confluence.quiz.manager.CQPermissionHelper;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("categories")
public class CategoriesRest {
    private CQPermissionHelper permissionHelper;
    private CourseCategoryService categoryService;
    private PageManager pageManager;

    /**
     * Collaborators arrive through the constructor and are never reassigned, so every request uses
     * the same instances.
     */
    public CategoriesRest(CQPermissionHelper permissionHelper, CourseCategoryService categoryService,
                          PageManager pageManager) {
        this.permissionHelper = permissionHelper;
        this.categoryService = categoryService;
        this.pageManager = pageManager;
    }

    @POST
    @Path("add-category")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response addCategory(@FormParam("name") String name) {
        if (!permissionHelper.isLearningAdministrator()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The response body is whatever the service returns for the new category, serialised as
        // JSON.
        return Response.ok(categoryService.create(name)).build();
    }

    @POST
    @Path("update-category")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateCategory(@FormParam("id") Integer id,
                                   @FormParam("name") String name) {
        if (!permissionHelper.isLearningAdministrator()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        categoryService.rename(id, name);

        return Response.ok().build();
    }

    @POST
    @Path("delete-category")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteCategory(@FormParam("id") Integer id) {
        if (!permissionHelper.isLearningAdministrator()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        categoryService.delete(id);
        return Response.ok().build();
    }

    @POST
    @Path("reorder")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response reorder(@FormParam("ids") List<Integer> ids) {
        if (!permissionHelper.isLearningAdministrator()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The ids list holds one value per repeated "ids" form field, in the order sent, and the
        // service receives it unchanged.
        categoryService.reorder(ids);
        return Response.ok().build();
    }

    @GET
    @Path("usage-category")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response usageCategory(@QueryParam("id") Integer id) {
        if (!permissionHelper.isLearningAdministrator()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        List<PageRestEntity> courses = new ArrayList<>();

        // The lookup returns an array, and courses are listed only when it holds exactly one
        // category. Zero or several matches give an empty list with status 200.
        CourseCategory[] categories = categoryService.getCategories(id);
        if (categories.length == 1) {
            for (CourseSettings course : categories[0].getCourseSettings()) {
                // Course settings carry page ids, and a page that does not resolve or is marked
                // deleted is skipped. For example, three linked courses, one whose page is deleted
                // and one whose page is missing, give a single entry.
                AbstractPage page = pageManager.getAbstractPage(course.getCourseId());

                if (page != null && !page.isDeleted()) {
                    courses.add(new PageRestEntity(page.getId(), page.getTitle()));
                }
            }
        }

        return Response.ok(courses).build();
    }
}
