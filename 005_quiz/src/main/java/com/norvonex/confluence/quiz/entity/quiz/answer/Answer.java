/*
 * Holds one quiz attempt as a read-only view, built only through AnswerBuilder because the
 * constructor is private. build copies the counters and IDs from a QuizStateEntity and looks up
 * quiz and course titles in an optional page map. It formats the dates with the given
 * DateFormatter and derives the end time, the duration, the due-date flags and isComplete once, at
 * build time. After that, setVariants is the only way to change an Answer. compareTo sorts
 * attempts newest first, and AnswersReport uses that order to list answers.
 */
package com.norvonex.confluence.quiz.entity.quiz.answer;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;
import com.norvonex.confluence.quiz.utils.DueDateHelper;
import com.norvonex.confluence.quiz.utils.DurationHelper;
import com.norvonex.confluence.quiz.utils.QuizSettingsNumberHelper;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class Answer implements Comparable<Answer> {

    /**
     * Shown as the enrolled text when the entity has no enrollment date, so the cell is a
     * non-breaking space rather than an empty string.
     */
    private static final String NO_BREAK_SPACE = "\u00A0";

    private int id;
    private int sessionId;
    private Long quizId;
    private String quizName;
    private AbstractPage quizPage;
    private ConfluenceUser author;
    private ConfluenceUser student;
    private int studentId;
    private String email;
    private String name;
    private int total;
    private int score;
    private int target;
    private int answered;
    private int toReview;
    private Long startedMs;
    private Long endedMs;
    private String enrolled;
    private Long enrolledMs;
    private String started;
    private String ended;
    private String duration;
    private int status;
    /**
     * Holds the entity's start date in milliseconds, the same value as startedMs. compareTo uses
     * it as the primary sort key.
     */
    private long attempt;
    /**
     * Set to 0 when the entity value is null. It is subtracted from the attempts count to get
     * attemptNumber.
     */
    private int attempts;
    /**
     * Null when the entity has no attempts count; getTotalAttempts and the report's "?" cell
     * depend on that null.
     */
    private Integer totalAttempts;
    private Integer attemptNumber;
    private Boolean deleted;
    private Boolean deletedByUser;
    private Boolean completed;
    private String url;
    private Map<Long, AnswerVariants> variants;
    private String dueDate;
    private Long dueDateMs;
    private boolean isOverdue;
    private boolean isUpcoming;
    private boolean isComplete;
    private boolean isRetakeOnFail;
    private Long courseId;
    private String courseName;
    private String allQuestions;

    private Answer() {
    }

    public int getId() {
        return id;
    }

    public int getSessionId() {
        return sessionId;
    }

    public Long getQuizId() {
        return quizId;
    }

    public String getQuizName() {
        return quizName;
    }

    public AbstractPage getQuizPage() {
        return quizPage;
    }


    public ConfluenceUser getAuthor() {
        return author;
    }

    public ConfluenceUser getStudent() {
        return student;
    }

    public int getStudentId() {
        return studentId;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public int getTotal() {
        return total;
    }

    public int getScore() {
        return score;
    }

    public int getTarget() {
        return target;
    }

    public int getAnswered() {
        return answered;
    }

    public int getToReview() {
        return toReview;
    }

    public Long getStartedMs() {
        return startedMs;
    }

    public Long getEndedMs() {
        return endedMs;
    }

    public Long getEnrolledMs() {
        return enrolledMs;
    }

    public String getEnrolled() {
        return enrolled;
    }

    public String getStarted() {
        return started;
    }

    public String getEnded() {
        return ended;
    }

    public String getDuration() {
        return duration;
    }

    public int getStatus() {
        return status;
    }

    public long getAttempt() {
        return attempt;
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * True when no answers wait for review. build turns a null review count into 0, so a missing
     * count counts as reviewed.
     */
    public boolean isReviewed() {
        return toReview == 0;
    }

    /**
     * Raises the stored total so it is never below the displayed attempt number. For example,
     * totalAttempts 3 and attemptNumber 3 with status 0 give getAttemptNumber 4, so this returns
     * 4. Both values come from the same attempts count, so when this one is non-null the attempt
     * number is non-null too.
     */
    public Integer getTotalAttempts() {
        if (totalAttempts != null) {
            return Math.max(totalAttempts, getAttemptNumber());
        }
        return totalAttempts;
    }

    /**
     * For statuses 0, 3 and 4 the displayed number is one higher than the stored one. For example,
     * count 5 and attempts 2 store 3, which shows as 4 for status 0 and as 3 for status 2.
     */
    public Integer getAttemptNumber() {
        if (attemptNumber != null && (status == 0 || status == 3 || status == 4)) {
            return attemptNumber + 1;
        }
        return attemptNumber;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public Boolean getDeletedByUser() {
        return deletedByUser;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public String getUrl() {
        return url;
    }

    public Map<Long, AnswerVariants> getVariants() {
        return variants;
    }

    public void setVariants(Map<Long, AnswerVariants> variants) {
        this.variants = variants;
    }

    public Long getDueDateMs() {
        return dueDateMs;
    }

    public String getDueDate() {
        return dueDate;
    }

    public boolean isOverdue() {
        return isOverdue;
    }

    public boolean isUpcoming() {
        return isUpcoming;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public boolean isRetakeOnFail() {
        return isRetakeOnFail;
    }

    public Long getCourseId() {
        return courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    /**
     * Builds the localized rate from the raw score and total.
     */
    public String getLocalizedRate() {
        return QuizSettingsNumberHelper.getLocalizedRate(score, total);
    }

    /**
     * Sorts descending by start time, so a later attempt comes first. Both attempt and startedMs
     * are set from the entity's start date, so equal attempts compare equal in the final step.
     */
    public int compareTo(Answer other) {
        if (this.attempt < other.getAttempt()) {
            return 1;
        }
        if (this.attempt > other.getAttempt()) {
            return -1;
        }
        return other.getStartedMs().compareTo(this.startedMs);
    }

    public String getAllQuestions() {
        return allQuestions;
    }

    public static AnswerBuilder newBuilder() {
        return new AnswerBuilder();
    }

    /**
     * Collects the inputs for one Answer through chained setters. build requires entity and throws
     * if it is null. It also calls the dateFormatter without checking it, so that must be set as
     * well.
     */
    public static class AnswerBuilder {
        private QuizStateEntity entity;
        private Map<Long, AbstractPage> pageMap;
        private DateFormatter dateFormatter;
        private ConfluenceUser author;
        private ConfluenceUser student;
        private String studentName;
        private String studentEmail;
        private Boolean retakeOnFailEnabled;
        private String url;

        public AnswerBuilder setEntity(QuizStateEntity entity) {
            this.entity = entity;
            return this;
        }

        public AnswerBuilder setPageMap(Map<Long, AbstractPage> pageMap) {
            this.pageMap = pageMap;
            return this;
        }

        public AnswerBuilder setDateFormatter(DateFormatter dateFormatter) {
            this.dateFormatter = dateFormatter;
            return this;
        }

        public AnswerBuilder setAuthor(ConfluenceUser author) {
            this.author = author;
            return this;
        }

        public AnswerBuilder setStudent(ConfluenceUser student) {
            this.student = student;
            return this;
        }

        public AnswerBuilder setStudentName(String studentName) {
            this.studentName = studentName;
            return this;
        }

        public AnswerBuilder setStudentEmail(String studentEmail) {
            this.studentEmail = studentEmail;
            return this;
        }

        /**
         * Takes a primitive boolean but stores it boxed; build turns an unset (null) value into
         * false.
         */
        public AnswerBuilder setRetakeOnFailEnabled(boolean retakeOnFailEnabled) {
            this.retakeOnFailEnabled = retakeOnFailEnabled;
            return this;
        }

        public AnswerBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Answer build() {
            Objects.requireNonNull(entity);
            Answer answer = new Answer();
            answer.quizId = entity.getQuizId();
            answer.id = entity.getID();
            // Falls back to the entity's own ID when it has no session ID, so every answer has a
            // session key. AnswersReport uses that key to find older attempts.
            answer.sessionId = entity.getSessionId() == null ? entity.getID() : entity.getSessionId();
            answer.courseId = entity.getCourseId();
            answer.studentId = entity.getUserId();
            answer.email = studentEmail;
            answer.name = studentName;
            answer.student = student;
            answer.author = author;
            answer.url = url;

            // Without a page map, quizPage, quizName and courseName stay null. With one, a quiz or
            // course missing from the map gives an empty title instead.
            if (pageMap != null) {
                answer.quizPage = pageMap.get(entity.getQuizId());
                answer.quizName = answer.quizPage != null ? answer.quizPage.getDisplayTitle() : "";
                answer.courseName = pageMap.get(entity.getCourseId()) == null ? "" : pageMap.get(entity.getCourseId()).getDisplayTitle();
            }
            answer.total = entity.getTotal();
            answer.score = entity.getCorrect();
            answer.target = entity.getTarget();
            answer.answered = entity.getAnswers();
            // A null review count becomes 0, which makes isReviewed return true.
            answer.toReview = entity.getReview() != null ? entity.getReview() : 0;
            answer.attempt = entity.getStartDate();
            answer.status = entity.getStatus();
            answer.attempts = entity.getAttempts() != null ? entity.getAttempts() : 0;
            answer.totalAttempts = entity.getAttemptsCount();
            // The stored attempt number is the count minus attempts: count 5 and attempts 2 give
            // 3. It stays null when the count is null.
            answer.attemptNumber = entity.getAttemptsCount() == null ? null : entity.getAttemptsCount() - answer.getAttempts();
            // Boolean.TRUE.equals turns a null flag into false, so these fields are never null
            // after build.
            answer.deleted = Boolean.TRUE.equals(entity.getDeleted());
            answer.deletedByUser = Boolean.TRUE.equals(entity.getDeletedByUser());
            answer.allQuestions = entity.getAllQuestions();
            answer.isRetakeOnFail = Boolean.TRUE.equals(retakeOnFailEnabled);

            // The start date is unboxed into the primitive attempt and passed to new Date, so it
            // must be present.
            answer.startedMs = entity.getStartDate();
            answer.started = dateFormatter.formatDateTime(new Date(entity.getStartDate()));
            answer.enrolledMs = entity.getEnrolledDate();
            answer.enrolled = entity.getEnrolledDate() != null ? dateFormatter.formatDateTime(new Date(entity.getEnrolledDate())) : NO_BREAK_SPACE;
            // Only status 2 uses the recorded end date; every other status uses the current time,
            // so the duration keeps growing. For example, status 1 started 15 minutes ago gives a
            // 15-minute duration until the status changes.
            answer.endedMs = entity.getStatus() == 2 ? entity.getEndDate() : System.currentTimeMillis();
            answer.ended = dateFormatter.formatDateTime(new Date(answer.getEndedMs()));
            // Duration is the end time minus the start time in milliseconds, formatted by
            // DurationHelper.
            answer.duration = DurationHelper.formatDuration(answer.getEndedMs() - answer.getStartedMs());

            answer.dueDateMs = entity.getDueDate();
            // Uses format rather than formatDateTime. Without a due date this text is null and
            // both due-date flags are false.
            answer.dueDate = entity.getDueDate() != null ? dateFormatter.format(new Date(entity.getDueDate())) : null;
            answer.isOverdue = entity.getDueDate() != null && DueDateHelper.isOverdue(entity.getDueDate());
            answer.isUpcoming = entity.getDueDate() != null && DueDateHelper.isUpcoming(entity.getDueDate());
            answer.completed = Boolean.TRUE.equals(entity.getCompleted());

            // && binds tighter than ||, so this reads: overdue, or a status other than 0 and 1
            // that is either not 2, or is 2 with no attempts left, a score at or above target, or
            // a review still pending. For example, status 2, attempts 1, score 6, target 8,
            // reviewed gives false; the same with attempts 0 gives true; status 3 always gives
            // true.
            answer.isComplete = answer.isOverdue()
                    || answer.getStatus() != 0
                    && answer.getStatus() != 1
                    && (answer.getStatus() != 2
                    || answer.getAttempts() <= 0
                    || answer.getScore() >= answer.getTarget()
                    || !answer.isReviewed());
            return answer;
        }
    }
}
