package com.norvonex.confluence.quiz.entity;

/**
 * Identifies one attachment shown to one learner: the mail link's quiz, user, author and record
 * ids, the question page, a random id of its own and the path segment it stands in for (a page id,
 * an attachment id or a draw.io page id). Missing mail link ids become -1.
 */
public class AttachmentParams {
    /**
     * quizId and questionId keep whatever is passed, null included. Only the three Integer mail
     * link ids fall back to -1.
     */
    private Long quizId;
    private Long questionId;
    private Integer userId;
    private Integer authorId;
    private Integer recordId;
    /**
     * The random id of its own, distinct from the mail link ids and the page id.
     */
    private int id;
    private String urlParam;

    /**
     * An empty instance for code that fills it through the setters.
     */
    public AttachmentParams() {
    }

    public AttachmentParams(MailParams params, Long questionId, int randomId, String urlParam) {
        this.quizId = params.getQid();
        this.questionId = questionId;
        // -1 marks a missing id, so readers compare against -1 rather than null. The setters can
        // still store null.
        this.userId = params.getUid() == null ? -1 : params.getUid();
        this.authorId = params.getAid() == null ? -1 : params.getAid();
        this.recordId = params.getRid() == null ? -1 : params.getRid();
        this.id = randomId;
        // The path segment this instance stands in for: a page id, an attachment id or a draw.io
        // page id.
        this.urlParam = urlParam;
    }

    public Long getQuizId() {
        return quizId;
    }

    public void setQuizId(Long quizId) {
        this.quizId = quizId;
    }

    public Long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Long questionId) {
        this.questionId = questionId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getAuthorId() {
        return authorId;
    }

    public void setAuthorId(Integer authorId) {
        this.authorId = authorId;
    }

    public Integer getRecordId() {
        return recordId;
    }

    public void setRecordId(Integer recordId) {
        this.recordId = recordId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrlParam() {
        return urlParam;
    }

    public void setUrlParam(String urlParam) {
        this.urlParam = urlParam;
    }

    @Override
    public String toString() {
        return "AttachmentParams{" +
                "quizId=" + quizId +
                ", questionId=" + questionId +
                ", userId=" + userId +
                ", authorId=" + authorId +
                ", recordId=" + recordId +
                ", id=" + id +
                ", urlParam='" + urlParam + '\'' +
                '}';
    }
}
