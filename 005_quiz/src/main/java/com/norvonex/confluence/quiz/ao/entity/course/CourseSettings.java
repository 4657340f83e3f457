/*
 * Per-course settings row keyed by an indexed course id. It holds display options,
 * unlimited-length image, description and reminder texts, reminder days, self-enrollment type and
 * groups, an order, and a due date and due days stored as strings. @Preload has Active Objects
 * load all columns when rows are fetched, so the getters read values already fetched. Categories
 * are reached through the CategoryToCourse join.
 */
package com.norvonex.confluence.quiz.ao.entity.course;

import javax.annotation.Nullable;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("CourseSettings")
public interface CourseSettings extends Entity
{
    @Indexed
    Long getCourseId();

    void setCourseId(Long id);

    Boolean getExpanded();

    void setExpanded(Boolean expanded);

    @StringLength(StringLength.UNLIMITED)
    String getImage();

    void setImage(String id);

    @StringLength(StringLength.UNLIMITED)
    String getDesc();

    void setDesc(String desc);

    @StringLength(StringLength.UNLIMITED)
    String getReminderDesc();

    void setReminderDesc(String desc);

    Integer getReminderDays();

    void setReminderDays(Integer days);

    /**
     * Deprecated with no setter declared, so this column can be read but not written through the
     * entity.
     */
    @Deprecated
    Boolean getGlobal();

    @Indexed
    void setSelfEnrollmentType(Integer type);
    Integer getSelfEnrollmentType();
    
    @StringLength(StringLength.UNLIMITED)
    void setSelfEnrollmentGroups(String groups);
    @Nullable
    String getSelfEnrollmentGroups();

    Integer getOrder();

    void setOrder(Integer order);

    /**
     * Due date and due days are strings, so any parsing into dates or numbers is left to callers.
     */
    void setDueDate(String date);

    String getDueDate();

    void setDueDays(String days);

    String getDueDays();

    @ManyToMany(CategoryToCourse.class)
    CourseCategory[] getCourseCategories();
}
