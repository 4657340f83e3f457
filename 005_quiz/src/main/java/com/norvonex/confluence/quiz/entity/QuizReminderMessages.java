/*
 * Serializable pair of reminder texts, one for enrollment and one for the due date. Each is
 * written under its own named XML element.
 */
package com.norvonex.confluence.quiz.entity;

import javax.xml.bind.annotation.XmlElement;

public class QuizReminderMessages {

    @XmlElement(name = "enrollmentReminderMsg")
    private String enrollmentReminderMsg;

    @XmlElement(name = "dueDateReminderMsg")
    private String dueDateReminderMsg;


    public QuizReminderMessages(String enrollmentReminderMsg, String dueDateReminderMsg)
    {
        this.enrollmentReminderMsg = enrollmentReminderMsg;
        this.dueDateReminderMsg = dueDateReminderMsg;
    }

    public String getEnrollmentReminderMsg() {
        return enrollmentReminderMsg;
    }

    public String getDueDateReminderMsg() {
        return dueDateReminderMsg;
    }
}
