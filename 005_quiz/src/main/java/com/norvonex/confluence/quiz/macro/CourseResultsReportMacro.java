/*
 * Builds a participant results report over one or more courses chosen by macro parameters. Course
 * and student IDs come from a parameter resolver. Missing or trashed course pages are filtered out
 * before stats are fetched, so only live courses are reported. At most LIMIT rows are fetched, and
 * a flag tells the template when the total is larger. Rows are sorted by course title and then
 * participant name before the Velocity template renders them.
 */
package com.norvonex.confluence.quiz.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.norvonex.confluence.quiz.ao.service.course.CourseStateEntityService;
import com.norvonex.confluence.quiz.entity.course.CourseParticipantStats;
import com.norvonex.confluence.quiz.manager.CourseReportHelper;
import com.norvonex.confluence.quiz.utils.MacroParameterResolver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CourseResultsReportMacro extends BaseMacro implements Macro {

    /**
     * LIMIT caps how many stats rows one render fetches and is also the threshold for the
     * isLimitReport flag; START is the fixed offset, so only the first batch of rows is ever
     * shown.
     */
    private static final int LIMIT = 1000;
    private static final int START = 0;

    private CourseReportHelper courseReportHelper;
    private MacroParameterResolver macroParameterResolver;
    private PageManager pageManager;
    private CourseStateEntityService courseStateEntityService;
    private SoyTemplateRenderer soyRenderer;

    public CourseResultsReportMacro(CourseReportHelper courseReportHelper,
                                    MacroParameterResolver macroParameterResolver,
                                    PageManager pageManager,
                                    CourseStateEntityService courseStateEntityService,
                                    SoyTemplateRenderer soyTemplateRenderer) {
        this.courseReportHelper = courseReportHelper;
        this.macroParameterResolver = macroParameterResolver;
        this.pageManager = pageManager;
        this.courseStateEntityService = courseStateEntityService;
        this.soyRenderer = soyTemplateRenderer;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        // Resolved from the macro parameters; when the list is empty no lookups run, the lists
        // stay empty, and isLimitReport is never put in the context.
        List<Long> allCourseIds = macroParameterResolver.resolveCoursesIds(params);
        List<AbstractPage> existPages = new ArrayList<>();
        List<CourseParticipantStats> stats = new ArrayList<>();
        if (!allCourseIds.isEmpty()) {
            // Later queries use only the IDs of pages that still exist and are not deleted, so
            // stats for removed courses are never fetched.
            existPages = getExistPages(allCourseIds);
            List<Long> existCourseIds = getPageIds(existPages);
            List<Integer> studentIds = macroParameterResolver.resolveStudentsIds(params);
            // Compares the full count of matching states with LIMIT; for example, 1500 states
            // gives true while only the first 1000 rows are loaded on the next line.
            velocityContext.put("isLimitReport", courseStateEntityService.countStates(existCourseIds, studentIds) > LIMIT);
            stats = courseReportHelper.getParticipantStats(existCourseIds, studentIds, START, LIMIT);
        }

        // Built from the surviving pages, so every stats row fetched for those course IDs can be
        // matched to a title.
        Map<Long, String> courseNamesByCourseIds = getCourseNamesByCourseIds(existPages);
        // The sort happens in memory, after the limited fetch, so it orders only the rows that
        // were loaded.
        stats.sort(getComparatorSortByCourseNameAndUserName(courseNamesByCourseIds));

        velocityContext.put("courseNamesByCourseIds", courseNamesByCourseIds);
        velocityContext.put("participantStats", stats);
        velocityContext.put("soyRenderer", soyRenderer);

        return VelocityUtils.getRenderedTemplate("/vm/course/course-results-report.vm", velocityContext);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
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
    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
        try {
            return execute(params, body, (ConversionContext) null);
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }

    /**
     * Looks up all requested pages in one call and keeps only those that are non-null and not in
     * the trash.
     */
    private List<AbstractPage> getExistPages(List<Long> courseIds) {
        return pageManager.getAbstractPages(courseIds)
                .stream()
                .filter(this::isExistPage)
                .collect(Collectors.toList());
    }

    private List<Long> getPageIds(List<AbstractPage> pages) {
        return pages.stream()
                .map(EntityObject::getId)
                .collect(Collectors.toList());
    }

    private Map<Long, String> getCourseNamesByCourseIds(List<AbstractPage> pages) {
        return pages.stream().collect(Collectors.toMap(EntityObject::getId, ContentEntityObject::getTitle));
    }

    /**
     * Orders rows by course title first and then by participant name; String.compareTo is
     * case-sensitive, so "Zeta" sorts before "alpha".
     */
    private Comparator<CourseParticipantStats> getComparatorSortByCourseNameAndUserName(Map<Long, String> courseIdCourseNameMap) {
        return new Comparator<CourseParticipantStats>() {
            @Override
            public int compare(CourseParticipantStats first, CourseParticipantStats second) {
                String firstCourseName = courseIdCourseNameMap.get(first.getCourseId());
                String secondCourseName = courseIdCourseNameMap.get(second.getCourseId());
                int comparingCourseNames = firstCourseName.compareTo(secondCourseName);
                if (comparingCourseNames == 0) {
                    return getStudentName(first).compareTo(getStudentName(second));
                }
                return comparingCourseNames;
            }
        };
    }

    /**
     * A linked user's name wins; otherwise the stored name is used, with null turned into "" so
     * the comparison always has a string to work with.
     */
    private String getStudentName(CourseParticipantStats courseParticipantStats) {
        if (courseParticipantStats.getStudent() != null) {
            return courseParticipantStats.getStudent().getName();
        } else {
            return StringUtils.defaultString(courseParticipantStats.getName());
        }
    }

    private boolean isExistPage(AbstractPage page) {
        return page != null && !page.isDeleted();
    }
}
