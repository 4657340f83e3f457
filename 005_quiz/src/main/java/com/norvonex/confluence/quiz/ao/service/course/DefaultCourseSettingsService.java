/*
 * Keeps one settings row per course in Active Objects and edits it one field at a time. Every
 * setter, and both category link methods, first fetch the row through findOrCreate, which creates
 * it with default values on first use, then change one column and save. setImage decodes a data
 * URI into a page attachment and records that attachment's download path in the settings. When one
 * course has several rows, the lookups here take the one with the lowest ID, so all paths agree on
 * which row belongs to the course.
 */
package com.norvonex.confluence.quiz.ao.service.course;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.InputStreamAttachmentResource;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.norvonex.confluence.quiz.ao.entity.course.CategoryToCourse;
import com.norvonex.confluence.quiz.ao.entity.course.CourseSettings;
import com.norvonex.confluence.quiz.entity.course.CourseImage;
import com.norvonex.confluence.quiz.entity.course.CourseSelfEnrollmentType;
import com.norvonex.confluence.quiz.utils.NumberHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCourseSettingsService implements CourseSettingsService {
    private static final Logger log = LoggerFactory.getLogger(DefaultCourseSettingsService.class);

    private ActiveObjects ao;
    private AttachmentManager attachmentManager;
    private FileUploadManager fileUploadManager;

    public DefaultCourseSettingsService(ActiveObjects ao, AttachmentManager attachmentManager, FileUploadManager fileUploadManager) {
        this.ao = ao;
        this.attachmentManager = attachmentManager;
        this.fileUploadManager = fileUploadManager;
    }

    @Override
    public void setExpanded(Long courseId, Boolean expanded) {
        // Creates the settings row with defaults if the course has none yet, so calling any setter
        // is enough to bring the row into existence.
        CourseSettings courseSettings = findOrCreate(courseId);
        courseSettings.setExpanded(expanded);
        courseSettings.save();
    }

    @Override
    public void setDesc(Long courseId, String desc) {
        CourseSettings courseSettings = findOrCreate(courseId);
        courseSettings.setDesc(desc);
        courseSettings.save();
    }

    @Override
    public void setOrder(Long courseId, Integer order) {
        CourseSettings courseSettings = findOrCreate(courseId);
        courseSettings.setOrder(order);
        courseSettings.save();
    }

    @Override
    public void setReminderDesc(Long courseId, String desc) {
        CourseSettings courseSettings = findOrCreate(courseId);
        courseSettings.setReminderDesc(desc);
        courseSettings.save();
    }

    @Override
    public void setReminderDays(Long courseId, Integer days) {
        CourseSettings courseSettings = findOrCreate(courseId);
        courseSettings.setReminderDays(days);
        courseSettings.save();
    }

    @Override
    public void addCategory(Long courseId, Integer categoryId) {
        CourseSettings courseSettings = findOrCreate(courseId);
        // Adds a link row without checking for an existing one, so two calls for the same pair
        // store two links, and deleteCategory removes only one per call.
        ao.create(CategoryToCourse.class,
                new DBParam("COURSE_SETTINGS_ID", courseSettings.getID()), new DBParam("COURSE_CATEGORY_ID", categoryId));
    }

    @Override
    public void deleteCategory(Long courseId, Integer categoryId) {
        // Even a delete goes through findOrCreate, so removing a category from a course without
        // settings first creates that course's default row.
        CourseSettings courseSettings = findOrCreate(courseId);
        // limit(1) makes each call remove at most one matching link.
        ao.delete(ao.find(CategoryToCourse.class, Query.select().where(
                "COURSE_SETTINGS_ID = ? AND COURSE_CATEGORY_ID = ?", courseSettings.getID(), categoryId).limit(1)));
    }

    @Override
    public void setDueDate(Long courseId, String dueDate) {
        CourseSettings courseSettings = findOrCreate(courseId);
        courseSettings.setDueDate(dueDate);
        courseSettings.save();
    }

    @Override
    public void setDueDays(Long courseId, String dueDays) {
        CourseSettings courseSettings = findOrCreate(courseId);
        courseSettings.setDueDays(dueDays);
        courseSettings.save();
    }

    @Override
    public void setSelfEnrollmentType(Long courseId, Integer type) {
        CourseSettings courseSettings = findOrCreate(courseId);
        // A null type is stored as 0 rather than null.
        courseSettings.setSelfEnrollmentType(type != null ? type : 0);
        courseSettings.save();
    }

    @Override
    public void setSelfEnrollmentGroups(Long courseId, String groups) {
        CourseSettings courseSettings = findOrCreate(courseId);
        courseSettings.setSelfEnrollmentGroups(groups);
        courseSettings.save();
    }

    @Override
    public String setImage(AbstractPage page, CourseImage courseImage) {
        // Keeps the text after the first comma, e.g. "data:image/png;base64,AAAA" gives "AAAA";
        // without a comma indexOf returns -1, so the whole string is decoded.
        String base64Data = courseImage.getImageDataURI().substring(courseImage.getImageDataURI().indexOf(",") + 1);
        byte[] imageBytes = Base64.decodeBase64(base64Data);
        InputStream stream = new ByteArrayInputStream(imageBytes);
        // The content type is always image/png, whatever format the data URI names, and the length
        // is the decoded byte count.
        AttachmentResource attachmentResource = new InputStreamAttachmentResource(stream, courseImage.getName(), "image/png", imageBytes.length);
        fileUploadManager.storeResource(attachmentResource, page);
        // The attachment is looked up again on the same page by the stored file name to obtain its
        // download path.
        Attachment attachment = attachmentManager.getAttachment(page, attachmentResource.getFilename());
        // The course comes from the CourseImage, not from the page, so the caller must pass a page
        // and a course that belong together.
        CourseSettings courseSettings = getOrCreate(courseImage.getCourseId());
        courseSettings.setImage(attachment.getDownloadPath());
        courseSettings.save();
        // The stream is closed only after the attachment and the settings are saved; a close
        // failure is only logged, and the download path is still returned.
        try {
            stream.close();
        } catch (IOException e) {
            log.error("Failed to close input stream", e);
        }
        return attachment.getDownloadPath();
    }

    @Override
    public CourseSettings getOrCreate(Long courseId) {
        return findOrCreate(courseId);
    }

    @Override
    public Optional<CourseSettings> get(Long courseId) {
        // A null id returns empty without querying; otherwise the row with the lowest ID for the
        // course is returned, the same row findOrCreate picks.
        if (courseId != null) {
            CourseSettings[] settings = ao.find(CourseSettings.class, Query.select().where("COURSE_ID = ?", courseId).order("ID ASC").limit(1));
            return settings.length > 0 ? Optional.of(settings[0]) : Optional.empty();
        }
        return Optional.empty();
    }

    @Override
    public Map<Long, CourseSettings> getCourseSettingsByCourseIdsMap(List<Long> courseIds) {
        // The ids are joined into the SQL text rather than bound; an empty list returns an empty map.
        if (courseIds.isEmpty()) {
            return new HashMap<>();
        }
        CourseSettings[] entities = ao.find(CourseSettings.class, Query.select().where("COURSE_ID IN (" + NumberHelper.joinNumbersByComma(courseIds) + ")"));
        // When one course has several rows, the lower ID is kept. For example, rows 12 and 9 for
        // course 5 map 5 to row 9, the row that get and findOrCreate would also pick.
        return Stream.of(entities).collect(Collectors.toMap(CourseSettings::getCourseId, Function.identity(), (first, second) -> first.getID() < second.getID() ? first : second));
    }

    private CourseSettings findOrCreate(Long courseId) {
        // Ordering by ID and taking one row means the oldest row wins when a course has several.
        CourseSettings[] settings = ao.find(CourseSettings.class, Query.select().where("COURSE_ID = ?", courseId).order("ID ASC").limit(1));
        if (settings.length == 0) {
            // New rows start with the bundled default course image, order 0 and self-enrollment
            // NO_ONE; all other columns are left unset.
            return ao.create(CourseSettings.class,
                    new DBParam("COURSE_ID", courseId),
                    new DBParam("IMAGE", "/download/resources/com.norvonex.confluence.quiz/images/course-image.png"),
                    new DBParam("ORDER", 0),
                    new DBParam("SELF_ENROLLMENT_TYPE", CourseSelfEnrollmentType.NO_ONE));
        }
        return settings[0];
    }
}
