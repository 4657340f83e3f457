/*
 * Seeds a database with talks in the model-version-3 shape, starts a TestHost with
 * AddCommentTypeUpgradeTask, and checks that each old talk now has a numeric TYPE and that the
 * stored model version is 4. The BeforeAll callback creates the old tables through three entity
 * interfaces that mirror the old columns, fills them and sets version 3. The test then reads the
 * upgraded tables over plain JDBC. The static host and prefix are shared by start, the test and
 * types, so start must run first, and stop closes the host after all tests.
 */
package com.norvonex.confluence.talk;

import com.norvonex.confluence.talk.ao.upgrade.AddCommentTypeUpgradeTask;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.schema.Table;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;
import standin.ao.Ao;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UpgradeTaskTest {
    static TestHost host;
    /**
     * Six uppercase hex digits taken from the plugin key's MD5. The old tables are created under
     * this prefix, and the upgraded ones are read under it.
     */
    static String prefix;

    /** The talks as model version 3 kept them: no type, a suggestion flag, tasks in their own table. */
    @Table("TalkComment")
    public interface OldTalkComment extends Entity {
        String getTalkId();

        void setTalkId(String talkId);

        Boolean getSuggestion();

        void setSuggestion(Boolean suggestion);
    }

    /**
     * Same old columns as TalkComment, in the page table. The test expects this table's rows to
     * get types too.
     */
    @Table("TalkActualPage")
    public interface OldActualPage extends Entity {
        String getTalkId();

        void setTalkId(String talkId);

        Boolean getSuggestion();

        void setSuggestion(Boolean suggestion);
    }

    /**
     * Old task rows point at a talk through COMMENT_ID. That link is the only thing marking a talk
     * as a task in this seed.
     */
    @Table("TalkTask")
    public interface OldTask extends Entity {
        String getCommentId();

        void setCommentId(String commentId);
    }

    @BeforeAll
    static void start() throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(
                "com.norvonex.confluence.talk.confluence-talk-plugin".getBytes(StandardCharsets.UTF_8));
        // Each byte gives exactly two hex digits, since Formatter treats a negative Byte as
        // unsigned. For example, bytes -1, 10 and 0 give "FF0A00".
        prefix = String.format("%02X%02X%02X", hash[0], hash[1], hash[2]);
        host = TestHost.start(AddCommentTypeUpgradeTask.class, h -> {
            Ao old = Ao.create(h.database(), prefix, List.of(OldTalkComment.class, OldActualPage.class, OldTask.class), null);
            old.migrate(OldTalkComment.class, OldActualPage.class, OldTask.class);
            // talk-1 has neither flag nor task, so it is expected to become type 0.
            old.create(OldTalkComment.class, new DBParam("TALK_ID", "talk-1"));
            // The suggestion flag is expected to turn talk-2 into type 1.
            old.create(OldTalkComment.class, new DBParam("TALK_ID", "talk-2"), new DBParam("SUGGESTION", true));
            old.create(OldTalkComment.class, new DBParam("TALK_ID", "talk-3"));
            // This task row makes talk-3 a task, type 2. The page row for talk-3 below has no flag
            // and is still expected to become 2, so the task match goes by talk id in both tables.
            old.create(OldTask.class, new DBParam("COMMENT_ID", "talk-3"));
            old.create(OldActualPage.class, new DBParam("TALK_ID", "talk-2"), new DBParam("SUGGESTION", true));
            old.create(OldActualPage.class, new DBParam("TALK_ID", "talk-3"));
            // Marks the seeded data as version 3, the version the task upgrades from. The test
            // expects 4 afterwards.
            Ao.setModelVersion(h.database(), prefix, 3);
        });
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** At start the talks of the old shape get their type: talk, suggestion or task; the model is then version 4. */
    @Test
    void oldTalksGetTheirType() throws Exception {
        assertEquals(Map.of("talk-1", 0, "talk-2", 1, "talk-3", 2), types("TALK_COMMENT"));
        // No page row exists for talk-1, so exactly two entries are expected. Whole-map equality
        // also fails on any extra or missing row.
        assertEquals(Map.of("talk-2", 1, "talk-3", 2), types("TALK_ACTUAL_PAGE"));
        assertEquals(4, Ao.getModelVersion(host.host.database(), prefix));
    }

    /**
     * Maps TALK_ID to TYPE for every row of AO_<prefix>_<table>, sorted by id. A duplicate talk id
     * keeps only the row read last.
     */
    private static Map<String, Integer> types(String table) throws Exception {
        Map<String, Integer> types = new TreeMap<>();
        try (Connection c = host.host.database().getConnection();
             ResultSet rows = c.createStatement().executeQuery("SELECT TALK_ID, \"TYPE\" FROM AO_" + prefix + "_" + table)) {
            while (rows.next()) {
                // getInt gives 0 for an SQL NULL, so a row whose type was never set reads like a
                // plain talk.
                types.put(rows.getString(1), rows.getInt(2));
            }
        }
        return types;
    }
}
