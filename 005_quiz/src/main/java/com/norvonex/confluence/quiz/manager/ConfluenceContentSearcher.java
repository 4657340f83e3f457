/*
 * Finds pages and blog posts for the quiz plugin by title or by a pasted page URL. Public finders
 * first try to treat the text as a link to a single viewable page, accepting it when its labels
 * and body macros match the wanted kind. Otherwise they build a query string with the search query
 * builder and run a site search sorted by title. Results whose ids are in a caller's restricted
 * list are dropped, and further batches are fetched to refill the limit. Quiz-question map rows
 * that point at pages which no longer exist are removed as a side effect of reading them.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuestionCategory;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizQuestionMap;
import com.norvonex.confluence.quiz.ao.service.quiz.QuestionCategoryService;
import com.norvonex.confluence.quiz.ao.service.quiz.QuizQuestionMapService;
import com.norvonex.confluence.quiz.entity.quiz.question.StructuredQuestions;
import com.norvonex.confluence.quiz.utils.search.SearchQueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.norvonex.confluence.quiz.utils.Labels.course;
import static com.norvonex.confluence.quiz.utils.Labels.question;
import static com.norvonex.confluence.quiz.utils.Labels.quiz;

public class ConfluenceContentSearcher {

    private final static Logger log = LoggerFactory.getLogger(ConfluenceContentSearcher.class);

    /**
     * Searches are limited to pages and blog posts, so every search hit can be cast to
     * AbstractPage.
     */
    private static final Set<ContentTypeEnum> CONTENT_TYPES =
            new HashSet<>(Arrays.asList(new ContentTypeEnum[]{ContentTypeEnum.PAGE, ContentTypeEnum.BLOG}));
    private static final int OFFSET_ZERO = 0;
    /**
     * Fixed cap used by findQuestions, which has no caller-supplied limit and always reads from
     * offset zero.
     */
    private static final int LIMIT = 5000;

    private final SearchManager searchManager;
    private final QuizQuestionMapService quizQuestionMapService;
    private final PageManager pageManager;
    private final ConfluencePermissionHelper confluencePermissionHelper;
    private final QuestionCategoryService categoryService;
    private final SettingsManager settingsManager;
    private final LabelManager labelManager;
    private final PredefinedSearchBuilder predefinedSearchBuilder;

    public ConfluenceContentSearcher(SearchManager searchManager,
                                     QuizQuestionMapService quizQuestionMapService,
                                     PageManager pageManager,
                                     ConfluencePermissionHelper confluencePermissionHelper,
                                     QuestionCategoryService categoryService,
                                     SettingsManager settingsManager,
                                     LabelManager labelManager,
                                     PredefinedSearchBuilder predefinedSearchBuilder) {
        this.searchManager = searchManager;
        this.quizQuestionMapService = quizQuestionMapService;
        this.pageManager = pageManager;
        this.confluencePermissionHelper = confluencePermissionHelper;
        this.categoryService = categoryService;
        this.settingsManager = settingsManager;
        this.labelManager = labelManager;
        this.predefinedSearchBuilder = predefinedSearchBuilder;
    }

    public List<AbstractPage> findPages(String title, int limit, List<Long> restrictedIds) {
        // A blank title yields no results instead of an unfiltered search.
        if (title.trim().isEmpty()) {
            return Collections.emptyList();
        }

        // A pasted link to a viewable, non-restricted page is returned alone, but only when the
        // page carries none of the course, question or quiz labels; otherwise the method falls
        // through to the title search.
        AbstractPage page = getPageFromURL(title, restrictedIds);
        if (page != null) {
            List<Label> labels = page.getLabels();
            if (!labels.contains(labelManager.getLabel(course.toString())) && !labels.contains(labelManager.getLabel(question.toString())) && !labels.contains(labelManager.getLabel(quiz.toString()))) {
                return Collections.singletonList(page);
            }
        }

        SearchQueryBuilder searchQueryBuilder = new SearchQueryBuilder();
        // The query is: title matches AND NOT (course OR question OR quiz label), so plugin
        // content is kept out of this general page search.
        searchQueryBuilder.setTitle(title).and().not()
                .startGroup()
                .setLabel(course.toString()).or().setLabel(question.toString()).or().setLabel(quiz.toString())
                .endGroup();
        return searchWithoutRestricted(searchQueryBuilder.build(), OFFSET_ZERO, limit, restrictedIds);
    }
    /*Finds the quizzes containing the question via the quiz-question map*/
    public List<AbstractPage> findQuizzes(long questionId) {
        List<AbstractPage> quizzes = new ArrayList<AbstractPage>();

        // Map rows whose quiz page no longer exists are deleted here. Pages that exist but are
        // marked deleted are skipped, and their rows are kept.
        for (QuizQuestionMap map : quizQuestionMapService.getQuizzes(questionId)) {
            AbstractPage page = pageManager.getAbstractPage(map.getQuizId());
            if (page == null) {
                quizQuestionMapService.remove(map.getQuizId(), map.getQuestionId());
            } else if (!page.isDeleted()) {
                quizzes.add(page);
            }
        }

        return quizzes;
    }

    public List<AbstractPage> findQuizzes(String title, int limit) {
        return findQuizzes(title, limit, OFFSET_ZERO, new ArrayList<Long>());
    }

    public List<AbstractPage> findQuizzes(String title, int limit, List<Long> restrictedIds) {
        return findQuizzes(title, limit, OFFSET_ZERO, restrictedIds);
    }

    /**
     * An empty title adds no title clause, so this pages through every quiz-labelled page that has
     * a quiz-settings macro, with nothing restricted.
     */
    public List<AbstractPage> findAllQuizzes(int limit, int offset) {
        return findContentV2("", limit, offset, Collections.singletonList(quiz.toString()), Collections.singletonList("quiz-settings"), new ArrayList<>());
    }

    public StructuredQuestions findStructuredQuestions(long id, ConfluenceUser user) {
        StructuredQuestions structuredQuestions = new StructuredQuestions();

        // Every category of the quiz is added, even one left with no visible questions. A question
        // is listed only if its page exists, is not deleted, and the given user may view it.
        List<QuestionCategory> categories = Arrays.asList(categoryService.getQuestionCategories(id));
        for (QuestionCategory category : categories) {
            structuredQuestions.addCategory(category);
            for (QuizQuestionMap map : category.getQuizQuestionMap()) {
                AbstractPage page = pageManager.getAbstractPage(map.getQuestionId());
                if (page == null) {
                    // Removes the stale map row and moves on to the next question of the same
                    // category.
                    quizQuestionMapService.remove(map.getQuizId(), map.getQuestionId());
                    continue;
                }

                if (!page.isDeleted() && confluencePermissionHelper.canView(page, user)) {
                    structuredQuestions.addQuestion(category, page);
                }
            }
        }

        return structuredQuestions;
    }

    public StructuredQuestions findStructuredQuestions(List<String> labels, String spaceKey) {
        return new StructuredQuestions(findQuestions(labels, spaceKey));
    }

    public List<AbstractPage> findStructuredQuestions(String title, int limit, List<Long> restrictedIds) {
        return findStructuredQuestions(title, limit, OFFSET_ZERO, restrictedIds);
    }

    public List<AbstractPage> findQuestions(List<String> labels, String spaceKey) {
        SearchQueryBuilder builder = new SearchQueryBuilder();

        // Builds (any of the given labels) AND question label AND quiz-answers macro, plus AND
        // space when a space key is given; an empty label list drops the first group.
        if (!labels.isEmpty()) {
            builder.orLabelsGroup(labels).and();
        }

        builder.setLabel(question.toString()).and().setMacro("quiz-answers");

        if (!(spaceKey == null)) {
            builder.and().setSpace(spaceKey);
        }

        SearchQueryParameters searchQueryParameters = getSearchParams(builder.build());
        // Reads a single batch of up to LIMIT hits from offset zero, so matches beyond that batch
        // are not returned.
        return (List) searchV2(searchQueryParameters, OFFSET_ZERO, LIMIT);
    }

    public List<AbstractPage> findCourses(String title, int limit) {
        AbstractPage page = getPageFromURL(title, new ArrayList<Long>());
        if (page != null) {
            // A linked page counts as a course only if it has the course label and its storage
            // body contains a course macro.
            if (page.getLabels().contains(labelManager.getLabel(course.toString())) && page.getBodyAsString().contains("ac:name=\"course\"")) {
                return Collections.singletonList(page);
            }
        }

        return findContentV2(title, limit, OFFSET_ZERO, Collections.singletonList(course.toString()), Collections.singletonList("course"), new ArrayList<>());
    }

    private List<AbstractPage> findQuizzes(String title, int limit, int offset, List<Long> restrictedIds) {
        AbstractPage page = getPageFromURL(title, restrictedIds);
        if (page != null) {
            // A linked page must have the quiz label and both the share-quiz and quiz-settings
            // macros, whereas the search below needs only the quiz label and the quiz-settings
            // macro.
            if (page.getLabels().contains(labelManager.getLabel(quiz.toString())) && page.getBodyAsString().contains("ac:name=\"share-quiz\"") && page.getBodyAsString().contains("ac:name=\"quiz-settings\"")) {
                return Collections.singletonList(page);
            }
        }

        return findContentV2(title, limit, offset, Collections.singletonList(quiz.toString()), Collections.singletonList("quiz-settings"), restrictedIds);
    }

    private List<AbstractPage> findStructuredQuestions(String title, int limit, int offset, List<Long> restrictedIds) {
        AbstractPage page = getPageFromURL(title, restrictedIds);
        if (page != null) {
            // A linked question page needs the question label and a quiz-answers macro, the same
            // conditions the search below applies.
            if (page.getLabels().contains(labelManager.getLabel(question.toString())) && page.getBodyAsString().contains("ac:name=\"quiz-answers\"")) {
                return Collections.singletonList(page);
            }
        }

        return findContentV2(title, limit, offset, Collections.singletonList(question.toString()), Collections.singletonList("quiz-answers"), restrictedIds);
    }

    private List<AbstractPage> findContentV2(String title, int limit, int offset, List<String> labels, List<String> macroNames, List<Long> restrictedIds) {
        SearchQueryBuilder builder = new SearchQueryBuilder();

        // Clauses are joined in this order: the labels OR-group, then AND the macros OR-group,
        // then AND a grouped title match when the title is not blank.
        if (!labels.isEmpty()) {
            builder.orLabelsGroup(labels);
        }

        if (!macroNames.isEmpty()) {
            builder.and().orMacrosGroup(macroNames);
        }

        if (!title.trim().isEmpty()) {
            builder.and().startGroup().setTitle(title).endGroup();
        }

        return searchWithoutRestricted(builder.build(), offset, limit, restrictedIds);
    }

    private List<AbstractPage> filterSearchables(List<Searchable> searchables, List<Long> restrictedIds) {
        List<AbstractPage> cleanedResult = new ArrayList<>();
        for (Searchable result : searchables) {
            // Each kept hit is cast to AbstractPage, which relies on the page and blog-post
            // content types set in getSearchParams.
            if (!restrictedIds.contains(result.getId())) {
                cleanedResult.add((AbstractPage) result);
            }
        }
        return cleanedResult;
    }

    private List<AbstractPage> searchWithoutRestricted(String query, int offset, int limit, List<Long> restrictedIds) {
        SearchQueryParameters searchParams = getSearchParams(query);
        List<Searchable> searchables = searchV2(searchParams, offset, limit);

        // With no restricted ids, the raw batch is returned as is and no extra batches are
        // fetched.
        if (restrictedIds.isEmpty()) {
            return (List<AbstractPage>) (List) searchables;
        }

        // Keep fetching further pages until the limit is filled or results run out
        List<AbstractPage> cleanedResult = new ArrayList<>(filterSearchables(searchables, restrictedIds));
        int updatedOffset = offset;
        // A full batch means more hits may exist. Example: limit 10 and offset 0 return a first
        // batch of 10, of which 3 are restricted, leaving 7; the next batch is then read at offset
        // 10 and its unrestricted hits are added. The loop stops on a short batch or once at least
        // limit items are held, so the list can hold more than limit items.
        while (cleanedResult.size() < limit && searchables.size() == limit) {
            updatedOffset += searchables.size();
            searchables = searchV2(searchParams, updatedOffset, limit);
            cleanedResult.addAll(filterSearchables(searchables, restrictedIds));
        }

        return cleanedResult;
    }

    private List<Searchable> searchV2(SearchQueryParameters params, int offset, int limit) {
        try {
            // Uses the indexed version of each entity. Any failure is logged and treated as no
            // hits, which also ends the refill loop above.
            return searchManager.searchEntities(predefinedSearchBuilder.buildSiteSearch(params, offset, limit), SearchManager.EntityVersionPolicy.INDEXED_VERSION);
        } catch (Exception e) {
            log.error("Unable to execute content search query: ", e);
            return Collections.emptyList();
        }
    }

    private AbstractPage getPageFromURL(String url, List<Long> restrictedIds) {
        // Only text starting with the site base URL is treated as a link; anything else, including
        // a plain title, gives null.
        if (!url.startsWith(settingsManager.getGlobalSettings().getBaseUrl())) return null;

        AbstractPage page = null;
        try {
            // In this branch restricted ids are checked before the page is loaded. In the display
            // branch they are checked after loading, because only there does the id come from the
            // page.
            if (url.contains("/pages/viewpage.action?pageId=")) {
                // Takes the pageId value up to any '&' or '#'; a non-numeric value yields no
                // page.
                long id = Long.parseLong(url.split("/pages/viewpage\\.action\\?pageId=")[1].split("&")[0].split("#")[0]);
                if (restrictedIds.contains(id)) {
                    return null;
                }
                page = pageManager.getPage(id);
            } else {
                // Non viewpage URLs are assumed to contain /display/space/title; otherwise no
                // page is returned.
                String spaceNTitle = url.split("/display/")[1];
                String spaceKey = spaceNTitle.split("/")[0];
                // Example: base/display/QZ/My%20Quiz?focus=1#top gives space key QZ and, after
                // cutting off the query and fragment and URL-decoding, the title My Quiz.
                String pageTitle = HtmlUtil.urlDecode(spaceNTitle.split("/")[1].split("\\?")[0].split("#")[0]);

                page = pageManager.getPage(spaceKey, pageTitle);
                if (page == null || restrictedIds.contains(page.getId())) {
                    return null;
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }

        // Whatever page was found is returned only if the current thread's user may view it.
        if (confluencePermissionHelper.canView(page)) {
            return page;
        }
        return null;
    }

    private SearchQueryParameters getSearchParams(String query) {
        SearchQueryParameters searchQueryParameters = new SearchQueryParameters();

        searchQueryParameters.setQuery(query);
        searchQueryParameters.setContentTypes(CONTENT_TYPES);
        // Results come back sorted by title in ascending order.
        searchQueryParameters.setSort(TitleSort.ASCENDING);

        return searchQueryParameters;
    }

}
