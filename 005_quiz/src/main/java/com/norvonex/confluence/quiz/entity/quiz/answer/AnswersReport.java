/*
 * Builds a tabular report of quiz attempts across one or more quizzes. Callers add one Answers per
 * quiz, set the columns and optionally a page map. getValues then flattens each quiz's answers,
 * newest first, each followed by the older attempts from its session. getHeaders and getValues
 * walk the same column list, so the cells line up with the headers. Both add a leading quiz-name
 * column when there is more than one quiz, and a trailing course column under the same condition.
 * COURSE has no case in either switch; the course cell comes only from shouldShowCourse.
 */
package com.norvonex.confluence.quiz.entity.quiz.answer;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.sal.api.message.I18nResolver;
import com.norvonex.confluence.quiz.entity.Status;
import com.norvonex.confluence.quiz.manager.QuizResultsHelper.Answers;
import com.norvonex.confluence.quiz.utils.QuizSettingsNumberHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnswersReport {
    public static final String PARTICIPANT = "Participant";
    public static final String USER_NAME = "User Name";
    public static final String ATTEMPTS = "Attempts";
    public static final String STATUS = "Status";
    public static final String RESULT = "Result";
    public static final String SCORE = "Score";
    public static final String DATE_ENROLLED = "Date Enrolled";
    public static final String DATE_STARTED = "Date Started";
    public static final String DATE_COMPLETED = "Date Completed";
    public static final String TIME_SPENT = "Time Spent";
    public static final String DUE_DATE = "Due Date";
    public static final String SHARED_BY = "Shared By";
    public static final String COURSE = "Course";
    public static final String DELIMITER = ",";
    /**
     * Used when setColumns receives null.
     */
    public static final List<String> DEFAULT_COLUMNS = Arrays.asList(PARTICIPANT, ATTEMPTS, STATUS, RESULT, SCORE, DATE_STARTED, TIME_SPENT, DUE_DATE, SHARED_BY, COURSE);

    private Long pageId;

    private List<Long> quizIds;
    /**
     * A LinkedHashMap keeps quizzes in the order they were added, and the report rows follow that
     * order.
     */
    private Map<Long, Answers> answersByQuizId;
    private Map<Long, AbstractPage> questionPagesByPageId;
    private List<String> columns;

    public AnswersReport(Long pageId, List<Long> quizIds) {
        this.pageId = pageId;
        this.quizIds = quizIds;
        this.answersByQuizId = new LinkedHashMap<>();
        this.questionPagesByPageId = new HashMap<>();
    }

    /**
     * Adding the same quizId again replaces the earlier Answers.
     */
    public void addAnswers(long quizId, Answers answers) {
        this.answersByQuizId.put(quizId, answers);
    }

    public void setQuestionPagesMap(Map<Long, AbstractPage> questionPagesByPageId) {
        this.questionPagesByPageId = questionPagesByPageId;
    }

    public Map<Long, AbstractPage> getQuestionPagesMap() {
        return questionPagesByPageId;
    }

    public List<Long> getQuizIds() {
        return quizIds;
    }

    public List<String> getColumns() {
        return columns;
    }

    /**
     * Splits on commas without trimming, so "Status, Score" yields " Score", which matches no case
     * and drops out of both headers and values. columns stays null until this runs, and getHeaders
     * and getValues both loop over it, so call this first.
     */
    public void setColumns(String columns) {
        this.columns = columns != null ? Arrays.asList(columns.split(DELIMITER)) : DEFAULT_COLUMNS;
    }

    /**
     * Returns false when no Answers have been added.
     */
    public boolean canRemind() {
        return answersByQuizId.values().stream().anyMatch(Answers::hasIncompleteAnswers);
    }

    public boolean isUsedInCourse() {
        return answersByQuizId.values().stream().anyMatch(Answers::isUsedInCourse);
    }

    /**
     * Copies each quiz's answers before sorting with Answer.compareTo, so the source list stays
     * unchanged. The quiz blocks stay in insertion order, each sorted newest first.
     */
    public List<Answer> getLatestAnswers() {
        List<Answer> latestAnswers = new ArrayList<>();

        for (Answers answer : answersByQuizId.values()) {
            List<Answer> quizAnswers = new ArrayList<>(answer.getAllAnswers());
            Collections.sort(quizAnswers);
            latestAnswers.addAll(quizAnswers);
        }

        return latestAnswers;
    }

    public Map<Integer, List<Answer>> getOldAttempts() {
        Map<Integer, List<Answer>> oldAttempts = new HashMap<>();
        // Merges the per-quiz maps keyed by session ID. With putAll, a session ID that appears in
        // two quizzes keeps the list from the later quiz.
        answersByQuizId.values().forEach(r -> oldAttempts.putAll(r.getOldAttempts()));
        return oldAttempts;
    }

    /**
     * Places each latest answer directly before the older attempts of its session. Every latest
     * answer's session ID needs an entry, even an empty list, because addAll on a missing key's
     * null value throws NullPointerException.
     */
    public List<Answer> getAllAnswers() {
        List<Answer> answers = new ArrayList<>();
        Map<Integer, List<Answer>> oldAttempts = getOldAttempts();

        for (Answer answer : getLatestAnswers()) {
            answers.add(answer);
            answers.addAll(oldAttempts.get(answer.getSessionId()));
        }

        return answers;
    }

    public List<String> getHeaders(I18nResolver i18n) {
        List<String> headers = new ArrayList<>();

        // Adds the quiz-name header only when the report covers more than one quiz ID, the same
        // test getValues uses for its first cell.
        if (shouldShowQuizName()) {
            headers.add(i18n.getText("quiz.create-link.title"));
        }

        for (String column : getColumns()) {
            switch (column) {
                case PARTICIPANT:
                    headers.add(i18n.getText("quiz.report.student"));
                    break;
                case USER_NAME:
                    headers.add(i18n.getText("quiz.report.user-name"));
                    break;
                case ATTEMPTS:
                    headers.add(i18n.getText("quiz.report.attempts"));
                    break;
                case STATUS:
                    headers.add(i18n.getText("quiz.report.status"));
                    break;
                case RESULT:
                    headers.add(i18n.getText("quiz.report.result"));
                    break;
                case SCORE:
                    headers.add(i18n.getText("quiz.report.score"));
                    break;
                case DATE_ENROLLED:
                    headers.add(i18n.getText("quiz.report.enrolled"));
                    break;
                case DATE_STARTED:
                    headers.add(i18n.getText("quiz.report.started"));
                    break;
                case DATE_COMPLETED:
                    headers.add(i18n.getText("quiz.report.ended"));
                    break;
                case TIME_SPENT:
                    headers.add(i18n.getText("quiz.report.duration"));
                    break;
                case DUE_DATE:
                    headers.add(i18n.getText("quiz.report.due-date"));
                    break;
                case SHARED_BY:
                    headers.add(i18n.getText("quiz.report.author"));
                    break;
            }
        }

        if (shouldShowCourse()) {
            headers.add(i18n.getText("com.norvonex.confluence.quiz.course.label"));
        }

        return headers;
    }

    /**
     * Builds one row per answer in getAllAnswers order, with cells in the same order as
     * getHeaders.
     */
    public List<List<String>> getValues(I18nResolver i18n) {
        List<List<String>> records = new ArrayList<>();
        // Computed once per call because isUsedInCourse streams over every quiz's Answers.
        boolean showCourse = shouldShowCourse();

        for (Answer answer : getAllAnswers()) {
            List<String> record = new ArrayList<>();

            if (shouldShowQuizName()) {
                record.add(answer.getQuizName());
            }

            for (String column : getColumns()) {
                switch (column) {
                    // A known user shows their full name. Otherwise the cell is "name email", or
                    // just the email when the name is null or equal to it. In that case getEmail
                    // must not be null.
                    case PARTICIPANT:
                        if (answer.getStudent() != null) {
                            record.add(answer.getStudent().getFullName());
                        } else {
                            String name = "";
                            if (answer.getName() != null && !answer.getEmail().equals(answer.getName())) {
                                name = answer.getName() + " ";
                            }
                            name += answer.getEmail();
                            record.add(name);
                        }
                        break;
                    case USER_NAME:
                        if (answer.getStudent() != null) {
                            record.add(answer.getStudent().getName());
                        } else {
                            record.add("");
                        }
                        break;
                    // Shows the adjusted attempt number, or "?" when the total attempts count is
                    // unknown.
                    case ATTEMPTS: {
                        String attempt = "";
                        if (answer.getTotalAttempts() != null) {
                            attempt = answer.getAttemptNumber().toString();
                        } else {
                            attempt = "?";
                        }
                        record.add(attempt);
                        break;
                    }
                    case STATUS: {
                        String status = "";
                        // Statuses 0, 1 and 4 have their own labels; any other status shows
                        // finished when reviewed and waiting otherwise.
                        switch (answer.getStatus()) {
                            case 0: {
                                status = i18n.getText("quiz.report.not-started");
                                break;
                            }
                            case 1: {
                                status = i18n.getText("quiz.report.inprogress");
                                break;
                            }
                            case 4: {
                                status = i18n.getText("quiz.report.overdue");
                                break;
                            }
                            default: {
                                if (answer.isReviewed()) {
                                    status = i18n.getText("quiz.report.finished");
                                } else {
                                    status = i18n.getText("quiz.report.waiting");
                                }
                                break;
                            }
                        }
                        record.add(status);
                        break;
                    }
                    case RESULT: {
                        String result = "";
                        // The result is filled only for reviewed answers with a status above 1 and
                        // other than 4.
                        if (answer.isReviewed() && answer.getStatus() > 1 && answer.getStatus() != 4) {
                            if (answer.getScore() >= answer.getTarget()) {
                                result = i18n.getText("quiz.report.success");
                            } else {
                                // Fails when status is 2 or when the target can no longer be
                                // reached: total minus answered plus score is the best possible
                                // score. For example, total 10, answered 7, score 3 gives a best
                                // of 6; target 7 gives fail, but target 6 with status 3 leaves the
                                // cell empty.
                                if (answer.getTarget() > answer.getTotal() - answer.getAnswered() + answer.getScore()
                                        || answer.getStatus() == 2) {
                                    result = i18n.getText("quiz.report.fail");
                                }
                            }
                        }
                        record.add(result);
                        break;
                    }
                    case SCORE: {
                        String score = "";
                        // The score appears only when the attempt has progress and nothing waits
                        // for review.
                        if (Status.hasProgress(answer) && answer.isReviewed()) {
                            score = QuizSettingsNumberHelper.getLocalizedRateDetails(answer.getScore(), answer.getTotal());
                        }
                        record.add(score);
                        break;
                    }
                    case DATE_ENROLLED:
                        record.add(answer.getEnrolled());
                        break;
                    case DATE_STARTED: {
                        String started = "";
                        if (Status.hasProgress(answer)) {
                            started = answer.getStarted();
                        }
                        record.add(started);
                        break;
                    }
                    case DATE_COMPLETED:
                        // The completion date is shown only for status 2, the one status whose end
                        // time is the recorded end date rather than the current time.
                        if (answer.getStatus() == 2) {
                            record.add(answer.getEnded());
                        } else {
                            record.add("");
                        }
                        break;
                    case TIME_SPENT:
                        if (Status.hasProgress(answer)) {
                            record.add(answer.getDuration());
                        } else {
                            record.add("");
                        }
                        break;
                    case DUE_DATE:
                        if (answer.getDueDate() != null) {
                            record.add(answer.getDueDate());
                        } else {
                            record.add("");
                        }
                        break;
                    case SHARED_BY:
                        // Calls getFullName on the author, so every answer must have been built
                        // with an author when this column is selected.
                        record.add(answer.getAuthor().getFullName());
                        break;
                }
            }

            if (showCourse) {
                record.add(answer.getCourseName());
            }

            records.add(record);
        }

        return records;
    }

    private boolean shouldShowQuizName() {
        return getQuizIds().size() > 1;
    }

    /**
     * The course column appears only when some quiz's Answers is used in a course and the report's
     * own page ID is one of its quiz IDs.
     */
    private boolean shouldShowCourse() {
        return isUsedInCourse() && getQuizIds().contains(pageId);
    }
}
