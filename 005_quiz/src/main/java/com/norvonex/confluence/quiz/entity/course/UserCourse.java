/*
 * Holds one user's view of a course, built only through UserCourseBuilder. Course metadata and
 * categories are always copied. The id, status, encrypted link, due date and progress are filled
 * only when a user key and an enrollment entity are both present; otherwise the status is set to
 * -1. Instances sort by course title.
 */
package com.norvonex.confluence.quiz.entity.course;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.util.GeneralUtil;
import com.google.common.base.Joiner;
import com.norvonex.confluence.quiz.ao.entity.course.CourseCategory;
import com.norvonex.confluence.quiz.ao.entity.course.CourseModule;
import com.norvonex.confluence.quiz.entity.MailParams;
import com.norvonex.confluence.quiz.utils.QuizEncrypter;
import com.norvonex.confluence.quiz.utils.QuizSettingsNumberHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class UserCourse implements Comparable<UserCourse> {
    private int id;
    private int status;
    private String localizedRate;
    private String url;
    private List<CourseCategory> categories;
    private String dueDate;
    private int dueDateStatus;
    private CourseMetadata courseMetadata;
    private double rate;

    /**
     * The builder writes the fields directly, so this private constructor keeps the builder as the
     * only way to create an instance.
     */
    private UserCourse() {

    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getLocalizedRate() {
        return localizedRate;
    }

    public double getRate() {
        return rate;
    }

    public String getUrl() {
        return url;
    }

    public List<CourseCategory> getCategories() {
        // Returns an empty list instead of null when setCourseCategories was never called.
        return categories != null ? categories : Collections.emptyList();
    }

    /**
     * Category names are joined with ", ", so categories A and B give "A, B"; a null list gives
     * "".
     */
    public String getCategoriesString() {
        if (categories == null) {
            return "";
        }
        List<String> titles = new ArrayList<>();
        for (CourseCategory category : categories) {
            titles.add(category.getName());
        }
        return Joiner.on(", ").join(titles);
    }

    public String getDueDate() {
        return dueDate;
    }

    public int getDueDateStatus() {
        return dueDateStatus;
    }

    public CourseMetadata getCourseMetadata() {
        return courseMetadata;
    }

    @Override
    public int compareTo(UserCourse course) {
        // Plain String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; a null title
        // on either side throws NullPointerException.
        return this.courseMetadata.getTitle().compareTo(course.courseMetadata.getTitle());
    }

    public static UserCourseBuilder newBuilder() {
        return new UserCourseBuilder();
    }

    public static class UserCourseBuilder {
        private DateFormatter dateFormatter;
        private CourseMetadata courseMetadata;
        private String userKey;
        private CourseModule[] courseModules;
        private CourseEnrollWrapper courseEnrollWrapper;
        private List<CourseCategory> courseCategories;

        public UserCourseBuilder setDateFormatter(DateFormatter dateFormatter) {
            this.dateFormatter = dateFormatter;
            return this;
        }

        public UserCourseBuilder setCourseCategories(CourseCategory[] courseCategories) {
            // Arrays.asList gives a fixed-size list backed by the array, and a null array throws
            // NullPointerException here.
            this.courseCategories = Arrays.asList(courseCategories);
            return this;
        }

        public UserCourseBuilder setUserKey(String userKey) {
            this.userKey = userKey;
            return this;
        }

        public UserCourseBuilder setCourseEnrollWrapper(CourseEnrollWrapper courseEnrollWrapper) {
            this.courseEnrollWrapper = courseEnrollWrapper;
            return this;
        }

        public UserCourseBuilder setCourseMetadata(CourseMetadata courseMetadata) {
            this.courseMetadata = courseMetadata;
            return this;
        }

        public UserCourseBuilder setCourseModules(CourseModule[] courseModules) {
            this.courseModules = courseModules;
            return this;
        }

        /**
         * Only dateFormatter and courseMetadata are required. If userKey is set,
         * courseEnrollWrapper must be set too, since getEntity is called on it. build declares
         * Exception so that errors from the encryption step reach the caller.
         */
        public UserCourse build() throws Exception {
            Objects.requireNonNull(dateFormatter);
            Objects.requireNonNull(courseMetadata);

            UserCourse userCourse = new UserCourse();
            userCourse.courseMetadata = courseMetadata;
            userCourse.categories = courseCategories;

            if (userKey != null && courseEnrollWrapper.getEntity() != null) {
                userCourse.id = courseEnrollWrapper.getID();
                userCourse.status = courseEnrollWrapper.getStatus();
                // The link is the URL-encoded result of encrypting MailParams built from the
                // enrollment entity and the user key.
                userCourse.url = GeneralUtil.urlEncode(QuizEncrypter.encrypt(new MailParams(courseEnrollWrapper.getEntity(), userKey)));
                // Without a due date, dueDate stays null and dueDateStatus keeps its default of 0,
                // the same value as DueDateStatus.FUTURE.
                if (courseEnrollWrapper.getDueDate() != null) {
                    userCourse.dueDateStatus = DueDateStatus.getDueDateStatus(courseEnrollWrapper.getDueDate());
                    // The due date is taken as epoch milliseconds, as the java.util.Date
                    // constructor expects.
                    userCourse.dueDate = dateFormatter.format(new Date(courseEnrollWrapper.getDueDate()));
                }
                if (courseModules != null) {
                    // The first argument is the course's module count minus the entity's module
                    // count: with 10 course modules and 3 on the entity, both helpers get 7 and
                    // 10.
                    userCourse.localizedRate = QuizSettingsNumberHelper
                            .getLocalizedRate(courseModules.length - courseEnrollWrapper.getCourseModules().length, courseModules.length);
                    userCourse.rate = QuizSettingsNumberHelper
                            .calculateRate(courseModules.length - courseEnrollWrapper.getCourseModules().length, courseModules.length);
                }
            } else {
                // -1 marks a course with no enrollment data; id stays 0, url, dueDate and
                // localizedRate stay null, and rate stays 0.0.
                userCourse.status = -1;
            }
            return userCourse;
        }
    }
}
