/*
 * Turns a quiz's settings, all supplied as strings, into typed values. The long constructor sends
 * each argument through a matching setter or inline parse. Numbers are parsed by NumberHelper or
 * QuizSettingsNumberHelper, the due date by DueDateHelper, and flags by Boolean.parseBoolean. The
 * no-arg constructor calls the long one with thirty nulls and then sets isEmpty to true, which
 * marks it as the only instance built without supplied settings. Besides the parsed due date, the
 * raw due date and due days strings are kept exactly as passed.
 */
package com.norvonex.confluence.quiz.entity.quiz;

import com.google.common.collect.Lists;
import com.norvonex.confluence.quiz.utils.DueDateHelper;
import com.norvonex.confluence.quiz.utils.NumberHelper;
import com.norvonex.confluence.quiz.utils.QuizSettingsNumberHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class QuizParams {

    private List<String> labels;
    private int count;
    private int target;
    private int timeLimit;
    private int attempts;
    private boolean showRes;
    private boolean showFeedback;
    private boolean random;
    private boolean skip;
    private boolean resubmit;
    private String desc;
    private List<String> authorsKeys;
    private Long startPageId;
    private Long successPageId;
    private Long failPageId;
    private Long reviewPageId;
    private List<Long> questionsOrder;
    private boolean anonymous;
    private boolean anonymousConfirmation;
    private boolean skipStartPage;
    private boolean disableUserNotification;
    /**
     * This is true only for instances from the no-arg constructor, because the long constructor
     * sets it to false.
     */
    private boolean isEmpty;
    private boolean disableTakeNotification;
    private Long dueDate;
    /**
     * These hold the arguments as passed and can be null, while dueDate is parsed from null-safe
     * copies of the same two strings.
     */
    private String rawDueDate;
    private String rawDueDays;
    private boolean retakeOnFail;
    private boolean showAnswers;
    private Integer enrollmentReminder;
    private String enrollmentReminderMsg;
    private Integer dueDateReminder;
    private String dueDateReminderMsg;

    /**
     * With all nulls, labels and questionsOrder come out empty, authorsKeys is empty, random is
     * true, the page ids are null, and desc and both reminder messages are "".
     */
    public QuizParams() {
        this(null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null,
                null, null, null);
        // This must run after this(...), because the delegated constructor sets isEmpty to false;
        // putting it before would have it overwritten.
        isEmpty = true;
    }

    public QuizParams(String labels, String count, String target, String timeLimit, String attempts, String showRes,
                      String showFeedback, String random, String skip, String desc, String authors, String successPageId,
                      String failPageId, String reviewPageId, String questionsOrder, String anonymous, String skipStartPage,
                      String startPageId, String resubmit, String anonymousConfirmation, String disableUserNotification,
                      String disableTakeNotification, String dueDate, String dueDays, String retakeOnFail, String showAnswers,
                      String enrollmentReminder, String enrollmentReminderMsg, String dueDateReminder, String dueDateReminderMsg) {
        // The split is on bare commas with no trimming, so "a, b" gives "a" and " b". An empty
        // string gives a list holding one "" element, because no empty entries are removed here.
        if (labels != null) {
            this.labels = Lists.newArrayList(labels.split(","));
        } else {
            this.labels = Lists.newArrayList();
        }

        setCount(count);
        setTarget(target);
        setTimeLimit(timeLimit);
        setAttempts(attempts);
        setShowRes(showRes);
        setShowFeedback(showFeedback);
        setSkip(skip);
        setResubmit(resubmit);
        setRandom(random);
        setQuestionsOrder(questionsOrder);
        setAnonymous(anonymous);
        setAnonymousConfirmation(anonymousConfirmation);
        setSkipStartPage(skipStartPage);
        setDisableUserNotification(disableUserNotification);
        setDisableTakeNotification(disableTakeNotification);
        // StringUtils.defaultString turns null into "" before parsing, so DueDateHelper never
        // receives null from this constructor.
        setDueDate(StringUtils.defaultString(dueDate), StringUtils.defaultString(dueDays));
        setDesc(desc);
        setEnrollmentReminder(enrollmentReminder);
        setDueDateReminder(dueDateReminder);

        // A null authors value becomes "", which splits to [""]. List.remove(Object) then drops
        // only the first empty entry, so "a,,b" gives ["a","","b"] and then ["a","b"].
        authorsKeys = Lists.newArrayList(StringUtils.defaultString(authors).split(","));
        authorsKeys.remove("");

        // Null or empty text gives null. Any other text goes to Long.valueOf, which throws
        // NumberFormatException on non-digits, including padded text such as " 12".
        this.successPageId = StringUtils.defaultString(successPageId).isEmpty() ? null : Long.valueOf(successPageId);
        this.failPageId = StringUtils.defaultString(failPageId).isEmpty() ? null : Long.valueOf(failPageId);
        this.reviewPageId = StringUtils.defaultString(reviewPageId).isEmpty() ? null : Long.valueOf(reviewPageId);
        this.startPageId = StringUtils.defaultString(startPageId).isEmpty() ? null : Long.valueOf(startPageId);

        isEmpty = false;
        rawDueDate = dueDate;
        rawDueDays = dueDays;

        // Boolean.parseBoolean is true only for "true" in any letter case. Null or any other text
        // gives false.
        this.retakeOnFail = Boolean.parseBoolean(retakeOnFail);
        this.showAnswers = Boolean.parseBoolean(showAnswers);

        this.enrollmentReminderMsg = StringUtils.defaultString(enrollmentReminderMsg);
        this.dueDateReminderMsg = StringUtils.defaultString(dueDateReminderMsg);
    }

    /**
     * The parsed value comes from NumberHelper.getValueOrMaxInt. The int overload further down
     * stores its value directly without any parsing.
     */
    public void setCount(String count) {
        this.count = NumberHelper.getValueOrMaxInt(count);
    }

    public void setTarget(String target) {
        this.target = NumberHelper.getValueOrMaxInt(target);
    }

    public void setTimeLimit(String timeLimit) {
        this.timeLimit = QuizSettingsNumberHelper.getTimeLimit(timeLimit);
    }

    public void setAttempts(String attempts) {
        this.attempts = QuizSettingsNumberHelper.getAttempts(attempts);
    }

    public void setShowRes(String showRes) {
        this.showRes = Boolean.parseBoolean(showRes);
    }

    public void setShowFeedback(String showFeedback) {
        this.showFeedback = Boolean.parseBoolean(showFeedback);
    }

    public void setSkip(String skip) {
        this.skip = Boolean.parseBoolean(skip);
    }

    public void setResubmit(String resubmit) {
        this.resubmit = Boolean.parseBoolean(resubmit);
    }

    /**
     * Unlike the other flags, an absent value means true. For example, null gives true, "false"
     * gives false, and "yes" gives false.
     */
    public void setRandom(String random) {
        this.random = random == null || Boolean.parseBoolean(random);
    }

    public void setAnonymous(String anonymous) {
        this.anonymous = Boolean.parseBoolean(anonymous);
    }

    public void setAnonymousConfirmation(String anonymousConfirmation) {
        this.anonymousConfirmation = Boolean.parseBoolean(anonymousConfirmation);
    }

    public void setSkipStartPage(String skipStartPage) {
        this.skipStartPage = Boolean.parseBoolean(skipStartPage);
    }

    public void setDisableUserNotification(String disableUserNotification) {
        this.disableUserNotification = Boolean.parseBoolean(disableUserNotification);
    }

    public void setDisableTakeNotification(String disableTakeNotification) {
        this.disableTakeNotification = Boolean.parseBoolean(disableTakeNotification);
    }

    /**
     * Each call replaces the list with a new one. Empty pieces are skipped, so "3,,5" gives [3,5],
     * while a non-numeric piece makes Long.valueOf throw.
     */
    public void setQuestionsOrder(String questionsOrder) {
        this.questionsOrder = new ArrayList<Long>();
        for (String id : StringUtils.defaultString(questionsOrder).split(",")) {
            if (!id.isEmpty())
                this.questionsOrder.add(Long.valueOf(id));
        }
    }

    /**
     * This returns the internal list, not a copy, so a caller's changes alter this object; the
     * same holds for authorsKeys and questionsOrder.
     */
    public List<String> getLabels() {
        return labels;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public int getCount() {
        return count;
    }

    public int getTarget() {
        return target;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public int getAttempts() {
        return attempts;
    }

    public boolean isShowRes() {
        return showRes;
    }

    public boolean isShowFeedback (){ return showFeedback; }

    public boolean isSkip() {
        return skip;
    }

    public boolean isResubmit() {
        return resubmit;
    }

    public boolean isRandom() {
        return random;
    }

    /**
     * A null description becomes "", so getDesc never returns null after construction.
     */
    public void setDesc(String desc) {
        this.desc = StringUtils.defaultString(desc);
    }

    public String getDesc() {
        return desc;
    }

    public List<String> getAuthorsKeys() {
        return authorsKeys;
    }

    public Long getFailPageId() {
        return failPageId;
    }

    public Long getReviewPageId() {
        return reviewPageId;
    }

    public Long getSuccessPageId() {
        return successPageId;
    }

    public Long getStartPageId() {
        return startPageId;
    }

    public List<Long> getQuestionsOrder() {
        return questionsOrder;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isAnonymousConfirmation() {
        return anonymousConfirmation;
    }

    public boolean isSkipStartPage() {
        return skipStartPage;
    }

    public boolean isDisableUserNotification() {
        return disableUserNotification;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public boolean isDisableTakeNotification() {
        return disableTakeNotification;
    }

    public void setDueDate(String dueDate, String dueDays) {
        this.dueDate = DueDateHelper.parseDueDate(dueDate, dueDays);
    }

    public Long getDueDate() {
        return dueDate;
    }

    public String getRawDueDate() {
        return rawDueDate;
    }

    public String getRawDueDays() {
        return rawDueDays;
    }

    public boolean isRetakeOnFail() {
        return retakeOnFail;
    }

    public boolean isShowAnswers() {
        return showAnswers;
    }

    /**
     * The two reminders are parsed by different helpers, NumberHelper.getValueOrZero and
     * QuizSettingsNumberHelper.getDueDateReminder, so each can apply its own defaults.
     */
    public void setEnrollmentReminder(String reminder) {
        this.enrollmentReminder = NumberHelper.getValueOrZero(reminder);
    }

    public void setDueDateReminder(String reminder) {
        this.dueDateReminder = QuizSettingsNumberHelper.getDueDateReminder(reminder);
    }

    public Integer getEnrollmentReminder() {
        return enrollmentReminder;
    }

    public String getEnrollmentReminderMsg() {
        return enrollmentReminderMsg;
    }

    public Integer getDueDateReminder() {
        return dueDateReminder;
    }

    public String getDueDateReminderMsg() {
        return dueDateReminderMsg;
    }
}
