/*
 * Renders a stored reminder as an inline macro. execute reads the reminder id from the "id"
 * parameter and looks the reminder up through ReminderMacroManager, scoped to a page id when one
 * applies. If no reminder is found, it renders the inactive template. Otherwise it fills a
 * Velocity context with permission, license, paused and output-type flags, the description, the
 * next date in the user's time zone, and CSS classes from the time decorator; in preview output it
 * adds upcoming dates from ReminderPreviewHelper. getImagePlaceholder picks the editor icon from
 * the same license and paused checks.
 */
package com.norvonex.confluence.handy.macros.macro.reminder;

import com.atlassian.confluence.api.service.datetime.DateFormatService;
import com.atlassian.confluence.content.render.image.ImageDimensions;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.model.time.Time;
import com.atlassian.confluence.content.render.xhtml.storage.time.TimeModelDecorator;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.DefaultImagePlaceholder;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.macro.reminder.dto.ReminderMacroParams;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;
import com.norvonex.confluence.handy.macros.util.DateTimeUtil;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class ReminderMacro implements Macro, EditorImagePlaceholder {

    private final LicenseManager licenseManager;
    private final ReminderMacroManager reminderMacroManager;
    private final HandyPermissionService handyPermissionService;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;
    private final UserAccessor userAccessor;
    private final TimeModelDecorator timeModelDecorator;
    private final DateFormatService dateFormatService;
    private final VelocityHelperService velocityHelperService;

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext context) {

        final Map<String, Object> ctx = MacroUtils.defaultVelocityContext();

        // If any caller frame's class name ends with "DetailsSummaryMacro", the macro is being
        // rendered inside that summary, and the lookup below then gets no page id.
        boolean isPPR = false;
        for(StackTraceElement traceElement : Thread.currentThread().getStackTrace()) {
            if(traceElement.getClassName().endsWith("DetailsSummaryMacro")) {
                isPPR = true;
                break;
            }
        }

        final ContentEntityObject ceo = context.getEntity();
        // A page id is passed only outside the summary, when an entity exists and is its latest
        // version. Historical versions, summaries and entity-less contexts all look the reminder
        // up with a null page id.
        final Long pageId = !isPPR && ceo != null
                ? ceo.isLatestVersion() ? Long.valueOf(ceo.getId()) : null
                : null;

        // A missing or non-numeric "id" makes Integer.parseInt throw NumberFormatException, which
        // leaves execute without rendering anything.
        final int reminderId = Integer.parseInt(params.get("id"));
        final Optional<ReminderMacroParams> reminderOptional = reminderMacroManager.getReminderMacroParams(reminderId, pageId);

        if (!reminderOptional.isPresent()) {
            // Only the default context reaches this template, since none of the reminder values
            // below have been added yet.
            return velocityHelperService.getRenderedTemplate("vm/reminder-macro-inactive.vm", ctx);
        }

        final ReminderMacroParams reminder = reminderOptional.get();
        final boolean isPreview = "preview".equals(context.getOutputType());

        ctx.put("pageId", pageId);
        ctx.put("macroId", reminderId);
        // The && chain skips the permission check when in preview or when there is no entity.
        ctx.put("editable", !isPreview && ceo != null && handyPermissionService.hasCurrentUserEntityEditPermission(ceo));
        // The value is an empty string only when the license is active and the reminder is not
        // paused; in every other case it is "inactive".
        ctx.put("inactive", licenseManager.isActive() && !reminder.isPaused() ? "" : "inactive");
        ctx.put("preview", isPreview);
        ctx.put("email", "email".equals(context.getOutputDeviceType()) || "email".equals(context.getOutputType()));

        ctx.put("description", reminder.getDescription());
        ctx.put("showDesc", reminder.isShowDescription());
        // The date is shown only for run-once reminders (type 0), even if showDate is set on a
        // recurring one.
        ctx.put("showDate", reminder.isShowDate() && ReminderPreviewHelper.RUN_ONCE_TYPE.equals(reminder.getType()));

        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        final ConfluenceUserPreferences userPreferences = userAccessor.getConfluenceUserPreferences(user);
        final TimeZone timeZone = userPreferences.getTimeZone();

        // The next date is converted into the current user's time zone before being formatted for
        // the user's locale.
        Time time = DateTimeUtil.convertToTime(reminder.getNextDate(), timeZone);
        ctx.put("date", dateFormatService.getFormattedDateByUserLocale(time.getLocalDate()));

        // The decorator is given the moment one day before the next date, so the CSS classes it
        // assigns reflect that earlier time, not the next date itself.
        ZonedDateTime oneDayBefore = DateTimeUtil.getZonedDateTime(reminder.getNextDate(), timeZone).minusDays(1);
        time = DateTimeUtil.convertZonedDateTimeToTime(oneDayBefore);

        timeModelDecorator.decorate(time);
        ctx.put("dateClass", time.getCssClasses());

        // getDatesForPreview advances the reminder's next date and may pause it. This runs after
        // every other context value has been read from the reminder, so those values still reflect
        // its state as loaded.
        if (isPreview) {
            final DateFormatter formatter = userPreferences.getDateFormatter(formatSettingsManager, localeManager);
            final List<String> dates = new ArrayList<>();
            for (long l : ReminderPreviewHelper.getDatesForPreview(reminder)) {
                dates.add(formatter.formatDateFull(new Date(l)));
            }
            ctx.put("dates", dates);
        }

        return velocityHelperService.getRenderedTemplate("vm/reminder-macro.vm", ctx);
    }

    @Override
    public ImagePlaceholder getImagePlaceholder(Map<String, String> params, ConversionContext conversionContext) {
        // This is parsed the same way as in execute and fails the same way on a missing id.
        final int reminderId = Integer.parseInt(params.get("id"));

        final String imagesResourcePath = "/download/resources/com.norvonex.confluence.handy.macros/images/reminder/";
        final ImageDimensions dimensions = new ImageDimensions(16, 17);

        // The lookup takes no page id. A reminder that is not found gets the inactive icon, as
        // does one that is paused or found while the license is inactive.
        return reminderMacroManager.getReminderMacroParams(reminderId)
                .map(reminder -> new DefaultImagePlaceholder(
                        imagesResourcePath
                                + (licenseManager.isActive() && !reminder.isPaused() ? "reminder-active.png" : "reminder-inactive.png"),
                        false, dimensions))
                .orElseGet(() -> new DefaultImagePlaceholder(imagesResourcePath + "reminder-inactive.png", false, dimensions));
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

}
