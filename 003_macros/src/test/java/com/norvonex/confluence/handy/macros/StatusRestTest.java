/*
 * Drives the status REST resources through the test host as an administrator, alice and bob, with
 * space DS created in start. The helpers set and status post to the sets endpoint and return the
 * new id from the JSON reply, and names joins one field across a JSON array. The tests build a
 * global set, a space's and a user's own sets, a status macro on a page and a page status, then
 * read them back, check failures by status code and check who may act. After each test the licence
 * is cleared, so statusMacro, which licenses the plugin, leaves no licence behind for the next
 * test.
 */
package com.norvonex.confluence.handy.macros;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvonex.confluence.handy.macros.rest.status.StatusMacroResource;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

import static com.norvonex.confluence.handy.macros.MacrosTest.macro;
import static com.norvonex.confluence.handy.macros.PageRestTest.REST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Page statuses, status macros, status sets and the time a status was set, over REST. */
class StatusRestTest {
    /**
     * Base path of the status sets resource; SettingsTest imports it as well to post its sets.
     */
    static final String SETS = REST + "/status-macro/settings/sets";
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(StatusMacroResource.class);
        host.space("alice", "DS");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @AfterEach
    void unlicense() {
        host.host.licences().set("com.norvonex.confluence.handy.macros", null);
    }

    /**
     * Posts a set with the given name and owner as the given user and returns the id field of the
     * JSON reply; asInt gives 0 if that field is missing.
     */
    static int set(String user, String name, String owner) throws Exception {
        return TestHost.check(host.post(user, SETS, Map.of("name", name, "owner", owner))).json().path("id").asInt();
    }

    /**
     * Adds a status to a set by posting only its name and background color, with no text color,
     * and returns the new status id in the same way as set.
     */
    static int status(String user, int set, String name, String backgroundColor) throws Exception {
        return TestHost.check(host.post(user, SETS + "/" + set + "/statuses", Map.of("statusName", name, "backgroundColor", backgroundColor)))
                .json().path("id").asInt();
    }

    /**
     * Joins the text of one field of each item with ", " and puts no separator before the first
     * item; items named Finished and Open give "Finished, Open", and an empty array gives "".
     */
    static String names(JsonNode list, String field) {
        StringBuilder names = new StringBuilder();
        list.forEach(item -> names.append(names.length() > 0 ? ", " : "").append(item.path(field).asText()));
        return names.toString();
    }

    /** An administrator sets up a global set: renamed, its view and width, statuses added, changed, removed, reordered, its usage; then deleted. */
    @Test
    void globalSet() throws Exception {
        int set = set("admin", "Progress", "global");
        int open = status("admin", set, "Open", "#cccccc");
        int done = status("admin", set, "Done", "#14892c");
        int gone = status("admin", set, "Gone", "#000000");
        // The name, then the view type with a width, then the width alone are changed by form
        // PUTs; the width sent last, 150, is the one read back.
        TestHost.check(host.form("admin", "PUT", SETS + "/" + set + "/name", Map.of("newName", "Flow")));
        TestHost.check(host.form("admin", "PUT", SETS + "/" + set + "/view-type", Map.of("view", 1, "width", 120)));
        TestHost.check(host.form("admin", "PUT", SETS + "/" + set + "/width", Map.of("width", 150)));
        TestHost.check(host.form("admin", "PUT", SETS + "/" + set + "/statuses/" + done, Map.of("name", "Finished", "backgroundColor", "#00ff00",
                "textColor", "#ffffff")));
        TestHost.check(host.delete("admin", SETS + "/" + set + "/statuses/" + gone));
        // The order posted lists done before open; the deleted Gone status is no longer part of
        // the set.
        TestHost.check(host.post("admin", SETS + "/" + set + "/statuses/order", Map.of("statusIds", List.of(done, open))));

        JsonNode statuses = TestHost.check(host.get("alice", SETS + "/" + set + "/statuses")).json();
        // The statuses come back in the posted order, with Done renamed to Finished.
        assertEquals("Finished, Open", names(statuses, "name"));
        assertEquals("#00ff00 #ffffff", statuses.get(0).path("backgroundColor").asText() + " " + statuses.get(0).path("textColor").asText());
        JsonNode sets = TestHost.check(host.get("admin", SETS + "?statusSetId=" + set)).json();
        // The set's JSON is matched as an exact substring, so field order and spelling matter:
        // isEmpty is false because statuses remain, and viewType 1 and width 150 come from the
        // PUTs.
        assertTrue(sets.toString().contains("{\"id\":" + set + ",\"name\":\"Flow\",\"owner\":\"global\",\"isEmpty\":false,\"viewType\":1,\"width\":150}"), sets.toString());

        long page = host.page("alice", "DS", "Used", "<p>x</p>");
        // The macro is created with only a contentId, then pointed by a PUT at the renamed status
        // of this set, and then embedded in the page so that usage can find it.
        int macro = TestHost.check(host.post("alice", REST + "/status-macro", Map.of("contentId", page))).json().path("id").asInt();
        TestHost.check(host.form("alice", "PUT", REST + "/status-macro/" + macro, Map.of("contentId", page, "statusId", done, "statusSetId", set)));
        host.edit("alice", page, macro("status-handy", Map.of("id", "" + macro), null));
        // Usage maps each page id to its title for pages whose macros use the set, with restricted
        // at 0 here; no macro uses Open, so the status usage has no pages.
        assertEquals("{\"pages\":{\"" + page + "\":\"Used\"},\"restricted\":0}", TestHost.check(host.get("admin", SETS + "/" + set + "/usage")).body());
        assertEquals("{\"pages\":{},\"restricted\":0}", TestHost.check(host.get("admin", SETS + "/" + set + "/statuses/" + open + "/usage")).body());

        // alice cannot rename a global set (403); a blank set name gives 400, while an empty
        // status name gives 412.
        assertEquals(403, host.form("alice", "PUT", SETS + "/" + set + "/name", Map.of("newName", "Mine")).status());
        assertEquals(400, host.post("admin", SETS, Map.of("name", " ")).status());
        assertEquals(412, host.post("admin", SETS + "/" + set + "/statuses", Map.of("statusName", "", "backgroundColor", "#ffffff")).status());
        TestHost.check(host.delete("admin", SETS + "/" + set));
        // findValues also searches nested objects, so no id anywhere in the listing may equal the
        // deleted set's id.
        assertTrue(TestHost.check(host.get("admin", SETS)).json().findValues("id").stream().noneMatch(id -> id.asInt() == set));
    }

    /** A space's and a user's own sets, a global one cloned as one's own; only their owners may change them. */
    @Test
    void ownSets() throws Exception {
        // bob gets his own space BS so that he can own a space set; his personal owner string is
        // built as "user:" plus his key.
        host.space("bob", "BS");
        String bob = "user:" + host.host.users().getUserByName("bob").getKey().getStringValue();
        set("admin", "Company", "global");
        int team = set("bob", "Team", "space:BS");
        int mine = set("bob", "Mine", bob);
        // Cloning bob's space set gives a set with the same name, owned by bob personally, whose
        // parent is the source set's id.
        JsonNode clone = TestHost.check(host.post("bob", SETS + "/" + team + "/clone", Map.of())).json();
        assertEquals("Team " + bob + " " + team, clone.path("name").asText() + " " + clone.path("owner").asText() + " " + clone.path("parent").asInt());

        String sets = names(TestHost.check(host.get("bob", SETS + "?spaceKey=BS")).json(), "name");
        // Listed with a space key, the global set shows by its plain name, while the others are
        // prefixed by the space key or by the owner's full name.
        assertTrue(sets.contains("Company") && sets.contains("BS: Team") && sets.contains("Bob Baker: Mine") && sets.contains("Bob Baker: Team"), sets);
        // Without a spaceKey, the full listing is refused to bob with 403, whereas the
        // administrator reads it in globalSet.
        assertEquals(403, host.get("bob", SETS).status());
        // alice answers neither for bob's space nor for bob's own set, so creating in the space,
        // deleting and adding a status each give 403.
        assertEquals(403, host.post("alice", SETS, Map.of("name", "Theirs", "owner", "space:BS")).status());
        assertEquals(403, host.delete("alice", SETS + "/" + mine).status());
        assertEquals(403, host.post("alice", SETS + "/" + team + "/statuses", Map.of("statusName", "Mine", "backgroundColor", "#ffffff")).status());
    }

    /** A status macro made on a page, its value changed (the page follows), updated, cloned and drafted, with its history, options and time. */
    @Test
    void statusMacro() throws Exception {
        // A separate space ST keeps this test's set and page apart from the data in DS.
        host.space("alice", "ST");
        int set = set("alice", "Steps", "space:ST");
        int open = status("alice", set, "Open", "#cccccc");
        int done = status("alice", set, "Done", "#14892c");
        long page = host.page("alice", "ST", "Step", "<p>x</p>");
        // With editing restricted, bob is refused the value change below but can still read the
        // status time.
        host.restrictEditing(page);
        JsonNode created = TestHost.check(host.post("alice", REST + "/status-macro", Map.of("contentId", page, "spaceKey", "ST"))).json();
        int macro = created.path("id").asInt();
        // Created with a spaceKey, the macro takes that space's set and its first status, Open;
        // licensed is false because no licence is set yet.
        assertEquals(set + " " + open + " false", created.path("set").asInt() + " " + created.path("status").asInt() + " " + created.path("licensed").asBoolean());
        host.edit("alice", page, "<p>" + macro("status-handy", Map.of("id", "" + macro), null) + "</p>");

        // Changing the value also saves a new page version: the reply carries the macro id and
        // that version number, and the stored body gets a Status parameter with the new name right
        // after the id parameter.
        JsonNode changed = TestHost.check(host.form("alice", "PUT", REST + "/status-macro/" + macro + "/value", Map.of("contentId", page, "statusId", done,
                "name", "Done"))).json();
        JsonNode saved = PageRestTest.content(host, page);
        assertEquals(macro + " " + saved.path("version").path("number").asInt(), changed.path("id").asInt() + " " + changed.path("pageVersion").asInt());
        assertTrue(saved.path("body").path("storage").path("value").asText().contains("<ac:parameter ac:name=\"id\">" + macro
                + "</ac:parameter><ac:parameter ac:name=\"Status\">Done</ac:parameter>"), saved.toString());
        JsonNode history = TestHost.check(host.get("alice", REST + "/status-macro/" + macro + "/history?contentId=" + page)).json();
        // The first history entry records the change from Open to Done by alice.
        assertEquals("Open > Done by alice", history.get(0).path("oldStatus").path("name").asText() + " > " + history.get(0).path("newStatus").path("name").asText()
                + " by " + history.get(0).path("user").path("name").asText());
        // The status time is formatted with the requested pattern, so with yyyy-MM-dd it equals
        // today's date in the system zone.
        String today = LocalDate.now(ZoneId.systemDefault()).toString();
        assertEquals(today, TestHost.check(host.get("bob", REST + "/status-timestamp?format=yyyy-MM-dd&contentId=" + page + "&statusMacroId=" + macro))
                .json().path("statusTimestamp").asText());

        // Without a licence the options markup shows a licence notice instead of the statuses;
        // once licensed, it lists them with their ids. The id is matched with escaped quotes
        // because the body holds HTML inside a JSON string.
        String options = TestHost.check(host.get("alice", REST + "/status-macro/" + macro + "/options?contentId=" + page)).body();
        assertTrue(options.contains("status-handy-license") && !options.contains(">Open<"), options);
        host.license();
        options = TestHost.check(host.get("alice", REST + "/status-macro/" + macro + "/options?contentId=" + page)).body();
        assertTrue(options.contains("data-status-id=\\\"" + open + "\\\"") && options.contains(">Done</span>"), options);

        // The PUT answers with a macro id as plain text, and the updated set, status and outline
        // are read back under that id.
        int edited = Integer.parseInt(TestHost.check(host.form("alice", "PUT", REST + "/status-macro/" + macro, Map.of("contentId", page, "statusId", open,
                "statusSetId", set, "outline", true))).body());
        String updated = "\"set\":" + set + ",\"status\":" + open + ",\"outline\":true";
        assertTrue(TestHost.check(host.get("alice", REST + "/status-macro/" + edited + "?contentId=" + page)).body().contains("\"id\":" + edited + "," + updated));
        // The clone gets a new id but keeps the set, the status and the outline.
        int clone = Integer.parseInt(TestHost.check(host.post("alice", REST + "/status-macro/" + edited + "/clone", Map.of("contentId", page))).body());
        assertTrue(clone != edited && TestHost.check(host.get("alice", REST + "/status-macro/" + clone + "?contentId=" + page)).body().contains(updated));
        // The draft is taken from the original macro with Done as its status and no outline, so it
        // reads back with outline false.
        int draft = Integer.parseInt(TestHost.check(host.post("alice", REST + "/status-macro/" + macro + "/draft", Map.of("contentId", page, "statusId", done,
                "statusSetId", set))).body());
        assertTrue(TestHost.check(host.get("alice", REST + "/status-macro/" + draft + "?contentId=" + page)).body().contains("\"status\":" + done + ",\"outline\":false"));

        // bob may not change the value on the edit-restricted page; an unknown macro id gives 404,
        // and a timestamp for an unknown page id gives 403 rather than 404.
        assertEquals(403, host.form("bob", "PUT", REST + "/status-macro/" + macro + "/value", Map.of("contentId", page, "statusId", open, "name", "Open")).status());
        assertEquals(404, host.get("alice", REST + "/status-macro/9999?contentId=" + page).status());
        assertEquals(403, host.get("alice", REST + "/status-timestamp?format=yyyy&contentId=987654&statusMacroId=" + macro).status());
    }

    /** A page status set, changed and removed by an editor of the page, with its history; not by others, not on an unknown page. */
    @Test
    void pageStatus() throws Exception {
        // The page status uses a global set, so it is not tied to space DS.
        int set = set("admin", "Review", "global");
        int draft = status("admin", set, "Draft", "#cccccc");
        int approved = status("admin", set, "Approved", "#14892c");
        long page = host.page("alice", "DS", "Spec", "<p>x</p>");
        host.restrictEditing(page);
        String path = REST + "/page/" + page + "/status";
        // The status is set with a POST to the editor path and changed with a PUT; a viewer reads
        // it from the plain path.
        TestHost.check(host.post("alice", path + "/editor", Map.of("statusId", draft, "statusSetId", set)));
        assertEquals("Draft", TestHost.check(host.get("bob", path)).json().path("status").path("name").asText());
        // The status block also appears on bob's page view, although bob cannot edit the page.
        assertTrue(TestHost.check(host.get("bob", "/pages/viewpage.action?pageId=" + page)).body().contains("id=\"handy-page-status\""), "a page's status shows to all");
        TestHost.check(host.form("alice", "PUT", path + "/editor", Map.of("statusId", approved, "statusSetId", set)));
        JsonNode editor = TestHost.check(host.get("alice", path + "/editor?spaceKey=DS")).json();
        // The editor view, read with a spaceKey, reports Approved, that alice may edit the
        // content, and that the status is kept as a content property.
        assertEquals("Approved true true", editor.path("status").path("name").asText() + " " + editor.path("canUserEditContent").asBoolean() + " "
                + editor.path("isContentPropertyStatus").asBoolean());
        JsonNode history = TestHost.check(host.get("bob", path + "/history")).json();
        assertEquals(2, history.size());
        // History lists the newest change first: entry 0 is Draft to Approved and entry 1 is the
        // first setting to Draft, whose old status is not checked.
        assertEquals("Draft > Approved, > Draft", history.get(0).path("oldStatus").path("name").asText() + " > " + history.get(0).path("newStatus").path("name").asText()
                + ", > " + history.get(1).path("newStatus").path("name").asText());
        assertEquals(403, host.post("bob", path + "/editor", Map.of("statusId", draft, "statusSetId", set)).status());
        TestHost.check(host.delete("alice", path + "/editor"));
        // After removal, the status field is missing from the reply rather than null.
        assertTrue(TestHost.check(host.get("bob", path)).json().path("status").isMissingNode());
        // For an unknown page id, both reading and removing the status give 403 rather than 404.
        assertEquals(403, host.get("alice", REST + "/page/987654/status").status());
        assertEquals(403, host.delete("alice", REST + "/page/987654/status/editor").status());
    }
}
