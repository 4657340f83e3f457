/*
 * Mutable bundle of the identifiers a mail needs: qid, uid, aid, a key string and rid. The entity
 * constructors fill these from either a quiz or a course state record and delegate to the
 * five-argument constructor. The no-argument constructor with setters allows the bundle to be
 * filled field by field instead.
 */
package com.norvonex.confluence.quiz.entity;

import com.norvonex.confluence.quiz.ao.entity.course.CourseStateEntity;
import com.norvonex.confluence.quiz.ao.entity.quiz.QuizStateEntity;

public class MailParams {
    private Long qid;
    private Integer uid;
    private Integer aid;
    private String key;
    private Integer rid;

    public MailParams() {
    }

    /**
     * Takes qid from the quiz id, uid from the user id, aid from the author and rid from the
     * record's ID.
     */
    public MailParams(QuizStateEntity entity, String key) {
        this(entity.getQuizId(), entity.getUserId(), entity.getAuthor(), key, entity.getID());
    }

    /**
     * Puts the course id into qid, the same slot the quiz constructor uses, so qid alone does not
     * tell a course record from a quiz record.
     */
    public MailParams(CourseStateEntity entity, String key) {
        this(entity.getCourseId(), entity.getUserId(), entity.getAuthor(), key, entity.getID());
    }

    public MailParams(Long qid, Integer uid, Integer aid, String key, Integer rid) {
        this.qid = qid;
        this.uid = uid;
        this.aid = aid;
        this.key = key;
        this.rid = rid;
    }

    public Long getQid() {
        return qid;
    }

    public Integer getUid() {
        return uid;
    }

    public Integer getAid() {
        return aid;
    }

    public Integer getRid() {
        return rid;
    }

    public String getKey() {
        return key;
    }

    public void setQid(Long qid) {
        this.qid = qid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public void setAid(Integer aid) {
        this.aid = aid;
    }

    public void setRid(Integer rid) {
        this.rid = rid;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Labels qid as quizId, uid as userId, aid as authorId, key as userKey and rid as recordId.
     * The quizId label is used even when qid came from a course.
     */
    @Override
    public String toString() {
        return "MailParams{" +
                "quizId=" + qid +
                ", userId=" + uid +
                ", authorId=" + aid +
                ", userKey='" + key + '\'' +
                ", recordId=" + rid +
                '}';
    }
}
