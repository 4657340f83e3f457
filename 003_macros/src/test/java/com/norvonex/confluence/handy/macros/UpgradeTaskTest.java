/*
 * Lays down status data of model version 0 before the plugin starts, then checks what the upgrade
 * leaves behind. layOldData, passed to TestHost.start, writes the old rows through an Ao instance
 * under the plugin's table prefix: one deleted configuration, one configuration with two statuses
 * held as JSON, a status macro on a page, and one change of that macro. The single test reads the
 * model version, the sets, statuses, macro, change and old-to-new id map through the plugin's
 * ActiveObjects bean, then views the page to see the macro rendered with its new status id.
 */
package com.norvonex.confluence.handy.macros;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.handy.macros.macro.status.StatusMacroService;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusEntity;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroChangeEntity;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusMacroEntity;
import com.norvonex.confluence.handy.macros.macro.status.dao.activeobjects.StatusSetEntity;
import com.norvonex.confluence.handy.macros.macro.status.upgrade.dao.activeobjects.OldNewStatusIdMapEntity;
import com.norvonex.confluence.handy.macros.macro.status.upgrade.dao.activeobjects.StatusesEntity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.TestHost;
import standin.ao.Ao;

import static com.norvonex.confluence.handy.macros.MacrosTest.macro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plugin starts on statuses of model version 0 (JSON configurations without owners) and brings them to version 2. */
class UpgradeTaskTest {
    /**
     * Old status ids, written into the configuration JSON and into the macro and change rows; the
     * upgrade maps them to new status ids.
     */
    static final long DRAFT = 1328040000001L, APPROVED = 1328040000002L;
    static TestHost host;
    static String prefix;
    static long page;
    /**
     * Assigned by layOldData during start and read by the test afterwards.
     */
    static int macroId;

    @BeforeAll
    static void start() throws Exception {
        // The table prefix is the first three bytes of the MD5 digest of the plugin key, printed
        // as six uppercase hex digits, so the old rows land in tables under the same prefix the
        // test later reads from.
        byte[] hash = MessageDigest.getInstance("MD5").digest("com.norvonex.confluence.handy.macros".getBytes(StandardCharsets.UTF_8));
        prefix = String.format("%02X%02X%02X", hash[0], hash[1], hash[2]);
        // layOldData is handed to start so that the old rows are written as part of starting the
        // host.
        host = TestHost.start(StatusMacroService.class, UpgradeTaskTest::layOldData);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** A removed configuration and one with two statuses, a status macro in a page showing the second, and its change from the first. */
    static void layOldData(Host h) {
        // Only the configuration, macro and change entities are set up for the old rows.
        Ao old = Ao.create(h.database(), prefix, List.of(StatusesEntity.class, StatusMacroEntity.class, StatusMacroChangeEntity.class), null);
        old.init();
        // A configuration is created and deleted at once; the test later finds a single set, so
        // the removed one is not carried over.
        old.delete(old.create(StatusesEntity.class, new DBParam("NAME", "Removed")));
        // The statuses sit in the VALUE JSON with their old ids, title, bgColour and textColour;
        // Draft has an empty text colour, which stays empty after the upgrade.
        int category = old.create(StatusesEntity.class, new DBParam("NAME", "Review"), new DBParam("WIDTH", 120), new DBParam("VALUE",
                "{\"statuses\":[{\"id\":" + DRAFT + ",\"title\":\"Draft\",\"bgColour\":\"#cccccc\",\"textColour\":\"\"},"
                        + "{\"id\":" + APPROVED + ",\"title\":\"Approved\",\"bgColour\":\"#14892c\",\"textColour\":\"#ffffff\"}]}")).getID();
        ConfluenceUser alice = h.users().getUserByName("alice");
        Space space = h.contents().createSpace("OLD", "Old statuses", alice);
        Page created = h.contents().createPage(space, "Reviewed", "", space.getHomePage(), alice);
        page = created.getId();
        // The macro points at the configuration's id through CATEGORY and at the old Approved id
        // through STATUS.
        macroId = old.create(StatusMacroEntity.class, new DBParam("PAGE_ID", page), new DBParam("CATEGORY", category),
                new DBParam("STATUS", APPROVED), new DBParam("OUTLINE", false)).getID();
        old.create(StatusMacroChangeEntity.class, new DBParam("MACRO_ID", macroId), new DBParam("OLD_CATEGORY", category),
                new DBParam("OLD_STATUS", DRAFT), new DBParam("OLD_OUTLINE", false), new DBParam("NEW_CATEGORY", category),
                new DBParam("NEW_STATUS", APPROVED), new DBParam("NEW_OUTLINE", false), new DBParam("DATE", 1L));
        // The page body is updated to embed the macro by its id, so the page view can render it
        // after the upgrade.
        h.contents().update(created, null, "<p>" + macro("status-handy", Map.of("id", "" + macroId), null) + "</p>", null);
    }

    @Test
    void statusesMovedIntoSetsWithGlobalOwner() throws Exception {
        // The model version is read from the database under the same prefix.
        assertEquals(2, Ao.getModelVersion(host.host.database(), prefix));
        ActiveObjects ao = host.host.plugins().get(0).getContext().getBean(ActiveObjects.class);
        // The old configuration row remains and now has the global owner.
        assertEquals("global", ao.find(StatusesEntity.class)[0].getOwner());
        StatusSetEntity[] sets = ao.find(StatusSetEntity.class);
        assertEquals(1, sets.length);
        assertEquals(List.of("Review", "global", 120), List.of(sets[0].getName(), sets[0].getOwner(), sets[0].getWidth()));
        // Ordered by PRIORITY, the statuses follow their order in the old JSON.
        StatusEntity[] statuses = ao.find(StatusEntity.class, "STATUS_SET_ID = ? ORDER BY PRIORITY", sets[0].getID());
        assertEquals(List.of("Draft", "Approved"), List.of(statuses[0].getName(), statuses[1].getName()));
        assertEquals(List.of("", "#ffffff"), List.of(statuses[0].getTextColor(), statuses[1].getTextColor()));

        StatusMacroEntity macro = ao.get(StatusMacroEntity.class, macroId);
        // The macro's set and status now point at the new set and the new Approved status; the
        // status id is cast to long because List.equals would not match an Integer against a Long.
        assertEquals(List.of(sets[0].getID(), (long) statuses[1].getID()), List.of(macro.getStatusSetId(), macro.getStatusId()));
        StatusMacroChangeEntity change = ao.find(StatusMacroChangeEntity.class)[0];
        assertEquals(List.of(sets[0].getID(), (long) statuses[0].getID(), (long) statuses[1].getID()),
                List.of(change.getOldStatusSetId(), change.getOldStatusId(), change.getNewStatusId()));
        // The old-to-new id map is stored too: looking up the old Approved id gives the new
        // Approved status id.
        OldNewStatusIdMapEntity[] map = ao.find(OldNewStatusIdMapEntity.class, "OLD_ID = ?", APPROVED);
        assertEquals(statuses[1].getID(), map[0].getNewId());

        String html = TestHost.check(host.get("alice", "/pages/viewpage.action?pageId=" + page)).body();
        // The rendered macro carries the new status id together with the old background colour and
        // title.
        assertTrue(html.contains("data-status-id=\"" + statuses[1].getID() + "\" data-background-color=\"#14892c\"") && html.contains(">Approved</span>"), html);
    }
}
