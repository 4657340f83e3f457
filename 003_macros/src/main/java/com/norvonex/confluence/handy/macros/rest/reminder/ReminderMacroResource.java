/*
 * Exposes REST endpoints under /reminder-macro that create, read, update, reschedule and clone
 * reminder macros, and that send a test reminder mail. Each macro endpoint passes its form and
 * path values to ReminderMacroService and maps the returned ServiceResult to a response: the
 * result or an empty 200 on success, and 403 on error. For create and get only, an error message
 * containing "license" becomes a 200 with a false-valued body instead. The test-mail endpoint runs
 * its own checks on the current user, the licence and page or space permissions, then renders the
 * wiki text and hands it to MailSender.
 */
package com.norvonex.confluence.handy.macros.rest.reminder;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.macro.reminder.ReminderMacroService;
import com.norvonex.confluence.handy.macros.macro.reminder.dto.ReminderMacroParams;
import com.norvonex.confluence.handy.macros.macro.reminder.mail.MailSender;
import com.norvonex.confluence.handy.macros.rest.reminder.entity.ReminderMacroRestEntity;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;
import com.norvonex.confluence.handy.macros.storage.HandyWikiStyleRenderer;
import com.norvonex.confluence.handy.macros.util.AuthenticatedUserUtil;
import com.norvonex.confluence.handy.macros.util.ServiceResult;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Path("/reminder-macro")
@Slf4j
public class ReminderMacroResource {
    /**
     * Every field is final and set once by the constructor; all of them except
     * reminderMacroService are used only by testMail, while the other endpoints use
     * reminderMacroService alone.
     */
    private final MailSender mailSender;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final LicenseManager licenseManager;
    private final HandyWikiStyleRenderer wikiStyleRenderer;
    private final ReminderMacroService reminderMacroService;
    private final HandyPermissionService handyPermissionService;

    @Inject
    public ReminderMacroResource(MailSender mailSender,
                                 PageManager pageManager,
                                 SpaceManager spaceManager,
                                 LicenseManager licenseManager,
                                 HandyWikiStyleRenderer wikiStyleRenderer,
                                 ReminderMacroService reminderMacroService,
                                 HandyPermissionService handyPermissionService) {
        this.mailSender = mailSender;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.licenseManager = licenseManager;
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.reminderMacroService = reminderMacroService;
        this.handyPermissionService = handyPermissionService;
    }

    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response createMacro(@FormParam("contentId") @Nullable Long contentId,
                                @FormParam("users") Set<String> users,
                                @FormParam("groups") Set<String> groups,
                                @FormParam("date") long date,
                                @FormParam("type") int type,
                                @FormParam("desc") String desc,
                                @FormParam("paused") boolean paused,
                                @FormParam("showDesc") boolean showDesc,
                                @FormParam("showDate") boolean showDate,
                                @FormParam("dayOfWeek") @Nullable Integer dayOfWeek,
                                @FormParam("dayNumber") @Nullable Integer dayNumber) {
        // a zero id is treated the same as no page
        Long pageId = (contentId == null || contentId == 0) ? null : contentId;

        // Validation and storage both happen in the service; this method only maps the outcome to
        // HTTP.
        final ServiceResult<ReminderMacroParams> result = reminderMacroService.validateAndCreateReminderMacroParams(
                pageId, users, groups, date, type, desc, paused, showDesc, showDate, dayOfWeek, dayNumber);

        if (result.hasError()) {
            // The log shows the raw contentId, so a 0 appears here even though the service
            // received null.
            log.error("Cannot create macro. ContentId = {}, reason = {}", contentId, result.getErrorMessage());

            // Licence failures are told apart only by the substring "license" in the message and
            // answer 200 with body false, unlike the 403 used for every other error; if the
            // service words the message differently, this branch is no longer taken.
            if (result.getErrorMessage().contains("license")) {
                return Response.ok(false).build();
            }

            return Response.status(Response.Status.FORBIDDEN).build();
        } else {
            // Only the new macro's id is returned, taken from the created params.
            return Response.ok(result.get().getId()).build();
        }
    }

    @GET
    @Path("/{macroId}")
    @XsrfProtectionExcluded
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMacro(@PathParam("macroId") int macroId, @QueryParam("contentId") @Nullable Long contentId) {
        // Same mapping as in createMacro: a contentId of 0 or none becomes null, while 42 stays
        // 42.
        Long pageId = (contentId == null || contentId == 0) ? null : contentId;

        final ServiceResult<ReminderMacroRestEntity> result = reminderMacroService.validateAndGetReminderMacroOrCopy(
                macroId, pageId);

        if (result.hasError()) {
            log.error("Cannot get macro. MacroId = {}, ContentId = {}, reason = {}", macroId, pageId,
                    result.getErrorMessage());

            if (result.getErrorMessage().contains("license")) {
                // A licence error yields an entity built with false rather than an error status,
                // matching the false body that createMacro returns.
                return Response.ok(new ReminderMacroRestEntity(false)).build();
            }

            return Response.status(Response.Status.FORBIDDEN).build();
        } else {
            return Response.ok(result.get()).build();
        }
    }

    @PUT
    @Path("/{macroId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateMacro(@PathParam("macroId") int macroId,
                                @FormParam("contentId") @Nullable Long contentId,
                                @FormParam("users") Set<String> userKeys,
                                @FormParam("groups") Set<String> groupNames,
                                @FormParam("date") long date,
                                @FormParam("lastDate") Long lastDate,
                                @FormParam("type") int type,
                                @FormParam("amount") int amount,
                                @FormParam("desc") String desc,
                                @FormParam("paused") boolean paused,
                                @FormParam("showDesc") boolean showDesc,
                                @FormParam("showDate") boolean showDate,
                                @FormParam("dayOfWeek") @Nullable Integer dayOfWeek,
                                @FormParam("dayNumber") @Nullable Integer dayNumber) {
        // contentId reaches the service as received, without the zero-to-null mapping of the other
        // endpoints, and every error, licence ones included, becomes 403. The service takes amount
        // after showDate, not in the order of the form parameters.
        final ServiceResult<Boolean> result = reminderMacroService.validateAndUpdateReminderMacro(
                contentId, macroId, userKeys, groupNames, date, lastDate, type, desc,
                paused, showDesc, showDate, amount, dayOfWeek, dayNumber);

        if (result.hasError()) {
            log.error("Cannot update macro. MacroId = {}, ContentId = {}, reason = {}", macroId, contentId,
                    result.getErrorMessage());
            return Response.status(Response.Status.FORBIDDEN).build();
        } else {
            return Response.ok().build();
        }
    }

    @PUT
    @Path("/{macroId}/next-date")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updatedNextDate(@PathParam("macroId") int macroId,
                                    @FormParam("contentId") long contentId,
                                    @FormParam("date") long nextDate) {
        final ServiceResult<Boolean> result = reminderMacroService.validateAndUpdateNextDateAndPaused(macroId,
                contentId, nextDate);

        if (result.hasError()) {
            log.error("Cannot set next date. MacroId = {}, ContentId = {}, reason = {}", macroId, contentId,
                    result.getErrorMessage());
            return Response.status(Response.Status.FORBIDDEN).build();
        } else {
            return Response.ok().build();
        }
    }

    @POST
    @Path("/{macroId}/clone")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cloneMacro(@PathParam("macroId") int macroId, @FormParam("contentId") @Nullable Long contentId) {
        // Same mapping as in createMacro: 0 or none becomes null.
        Long pageId = (contentId == null || contentId == 0) ? null : contentId;

        final ServiceResult<ReminderMacroParams> result = reminderMacroService.validateAndCloneReminderMacro(macroId,
                pageId);

        if (result.hasError()) {
            log.error("Cannot clone Reminder Macro. MacroId = {}, ContentId = {}, reason = {}", macroId, pageId,
                    result.getErrorMessage());
            return Response.status(Response.Status.FORBIDDEN).build();
        } else {
            // The response body is the id of the new copy, not of the source macro.
            return Response.ok(result.get().getId()).build();
        }
    }

    @POST
    @Path("/{macroId}/test-mail")
    @Produces(MediaType.APPLICATION_JSON)
    public Response testMail(@PathParam("macroId") int macroId,
                             @FormParam("contentId") @Nullable Long contentId,
                             @FormParam("text") String textWiki,
                             @FormParam("title") String title,
                             @FormParam("spaceKey") String spaceKey)
            throws Exception {
        Optional<ConfluenceUser> optional = AuthenticatedUserUtil.getAuthenticatedUser();

        // Both an authenticated user and an active licence are needed; lacking either gives 403
        // before any page lookup or permission check.
        if (!optional.isPresent() || !licenseManager.isActive()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        ConfluenceUser authenticatedUser = optional.get();

        // A null contentId skips the lookup and leaves page null; a non-null id is looked up, and
        // a null result from the page manager also falls into the branch below.
        AbstractPage page = Optional.ofNullable(contentId)
                .map(pageManager::getAbstractPage)
                .orElse(null);

        if (page == null) {

            // Without a stored page, access depends only on read permission for the given
            // spaceKey, while an existing page needs edit permission for the current user.
            if (!handyPermissionService.hasCurrentUserSpaceReadPermission(spaceKey)) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            // no stored page: build a transient one to render the mail
            Space space = spaceManager.getSpace(spaceKey);
            page = new Page();
            // The in-memory page takes id 0 when contentId is null, otherwise the id that found no
            // stored page; title and space come from the form, so spaceKey decides the space the
            // mail refers to.
            page.setId((contentId == null) ? 0 : contentId);
            page.setTitle(title);
            page.setSpace(space);
        } else if (!handyPermissionService.hasEntityEditPermission(authenticatedUser, page)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The wiki markup sent in the form, not stored content, is converted to XHTML for the mail
        // body.
        String textHtml = wikiStyleRenderer.convertWikiToXHtml(textWiki);

        // The authenticated user is passed in both user positions, together with the page, the
        // rendered text and macroId.
        mailSender.send(page, authenticatedUser, authenticatedUser, textHtml, macroId);

        return Response.ok().build();
    }
}
