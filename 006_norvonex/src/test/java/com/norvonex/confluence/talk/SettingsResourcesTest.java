/*
 * Checks the REST resources for space permissions, default permissions of a new talk, the space
 * revisions setting and the macro id source, against one host started for the class with the DS
 * space made by admin. Who may call each resource is tested with 403 answers for
 * non-administrators. Default permissions are read per user, so the same space setting yields
 * different lists for alice and carol.
 */
package com.norvonex.confluence.talk;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.talk.rest.SpaceSettings;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The permissions, space settings and macro REST resources. */
class SettingsResourcesTest {
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(SpaceSettings.class);
        host.space("admin", "DS");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** The space administrator sets who sees new talks of a space; a new talk's viewers then start from them, with its author added if outside. */
    @Test
    void spaceAndDefaultPermissions() throws Exception {
        long page = host.page("alice", "DS", "Defaults", "<p>Text</p>");
        Map<String, Object> developers = Map.of("spaceKey", "DS", "viewableGroups", "developers");
        // Admin created DS, so alice is no space administrator and her post is refused.
        assertEquals(403, host.post("alice", Talks.REST + "permissions/space-permissions", developers).status());
        Talks.rest(host, "admin", "permissions/space-permissions", developers);

        assertEquals(403, host.get("alice", Talks.REST + "permissions/space-permissions?spaceKey=DS").status());
        JsonNode space = TestHost.check(host.get("admin", Talks.REST + "permissions/space-permissions?spaceKey=DS")).json();
        assertEquals("developers", space.path("permissions").path("groups").get(0).path("name").asText(), space.toString());
        assertEquals(0, space.path("permissions").path("users").size());
        // Alice's defaults list no user while carol's list carol before the group, so the author
        // is added only when the space's groups leave them out.
        JsonNode alice = TestHost.check(host.get("alice", Talks.REST + "permissions/default-permissions?spaceKey=DS&contentId=" + page)).json();
        assertEquals(0, alice.path("permissions").path("users").size(), alice.toString());
        JsonNode carol = TestHost.check(host.get("carol", Talks.REST + "permissions/default-permissions?spaceKey=DS&contentId=" + page)).json();
        assertEquals("carol", carol.path("permissions").path("users").get(0).path("username").asText(), carol.toString());
        assertEquals("developers", carol.path("permissions").path("groups").get(0).path("name").asText());
    }

    /** With revisions off for the space (its administrators only), placing a talk leaves the page's version note and last editor. */
    @Test
    void revisionsOfASpace() throws Exception {
        // Alice creates RV and so administers it, while bob does not and is refused.
        host.space("alice", "RV");
        long page = host.page("alice", "RV", "Quiet", "<p>Text</p>");
        Map<String, Object> off = Map.of("spaceKey", "RV", "value", false);
        assertEquals(403, host.post("bob", Talks.REST + "space/settings/revisions", off).status());
        TestHost.check(host.post("alice", Talks.REST + "space/settings/revisions", off));

        TestHost.check(Talks.insert(host, "bob", page, Talks.TALK, "Quietly"));
        JsonNode version = Talks.storage(host, page).path("version");
        // Placing the talk still makes version 2 of the page, but with no message and alice, not
        // bob, as its last editor.
        assertEquals(2, version.path("number").asInt(), version.toString());
        assertTrue(version.path("message").isNull(), version.toString());
        assertEquals("alice", version.path("by").path("username").asText());
        assertTrue(Talks.storage(host, page).path("body").path("storage").path("value").asText().contains("ac:name=\"talk\""));
    }

    /** The legacy id source gives each caller the next talk id. */
    @Test
    void nextMacroId() throws Exception {
        // substring(5) drops the five-character "talk-" prefix, so "talk-41" parses to 41 and the
        // next caller must get "talk-42"; the first call is made with no user.
        int first = Integer.parseInt(TestHost.check(host.get(null, Talks.REST + "macro/getId")).json().path("id").asText().substring(5));
        assertEquals("{\"id\":\"talk-" + (first + 1) + "\"}", TestHost.check(host.get("bob", Talks.REST + "macro/getId")).body());
    }
}
