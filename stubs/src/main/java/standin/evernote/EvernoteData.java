// Stand-in for the Evernote service: the users, notebooks, tags and notes the stand-in server answers from, read from JSON.
package standin.evernote;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * The data behind {@link EvernoteServer}, loaded once with Jackson and only read afterwards.
 *
 * <p>A personal token sees the non-{@code business} notebooks and tags its user owns; a business token
 * sees the {@code business} ones whose owner has the token user's {@code businessId} (&gt; 0). A note is
 * seen when its notebook is. Users with {@code rateLimited} get RATE_LIMIT_REACHED on every UserStore and
 * NoteStore call. Times are epoch milliseconds or ISO-8601 instants ({@code "2024-01-03T09:00:00Z"}).
 */
public class EvernoteData {

    /** Classpath resource used when no data file is given. */
    public static final String DEFAULT_RESOURCE = "/standin/evernote-data.json";

    public List<UserEntry> users = new ArrayList<>();
    public List<NotebookEntry> notebooks = new ArrayList<>();
    public List<TagEntry> tags = new ArrayList<>();
    public List<NoteEntry> notes = new ArrayList<>();

    public static class UserEntry {
        public int id;
        public String username;
        public String name;
        public String email;
        public int businessId;
        public String businessName;
        public boolean rateLimited;
        public int rateLimitDuration = 300;
    }

    public static class NotebookEntry {
        public String guid;
        public String name;
        public String stack;
        public int owner;
        public boolean business;
        public boolean defaultNotebook;
    }

    public static class TagEntry {
        public String guid;
        public String name;
        public String parentGuid;
        public int owner;
        public boolean business;
    }

    public static class NoteEntry {
        public String guid;
        public String title = "";
        public String content = "";
        public String notebook;
        public List<String> tags = new ArrayList<>();
        public String created;
        public String updated;

        long createdMillis() {
            return millis(created);
        }

        long updatedMillis() {
            return updated == null ? createdMillis() : millis(updated);
        }
    }

    /** Reads the file, or the classpath default when {@code file} is null. */
    public static EvernoteData load(Path file) {
        try (InputStream in = file == null
                ? EvernoteData.class.getResourceAsStream(DEFAULT_RESOURCE) : Files.newInputStream(file)) {
            if (in == null) {
                throw new IllegalStateException("missing classpath resource " + DEFAULT_RESOURCE);
            }
            return new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(in, EvernoteData.class);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read Evernote data " + (file == null ? DEFAULT_RESOURCE : file), e);
        }
    }

    /** By username or by numeric id. */
    public UserEntry user(String usernameOrId) {
        return users.stream()
                .filter(u -> usernameOrId.equals(u.username) || usernameOrId.equals(String.valueOf(u.id)))
                .findFirst().orElse(null);
    }

    boolean sees(UserEntry user, boolean business, int owner, boolean ownedByBusiness) {
        if (business) {
            return ownedByBusiness && user.businessId > 0
                    && users.stream().anyMatch(o -> o.id == owner && o.businessId == user.businessId);
        }
        return !ownedByBusiness && owner == user.id;
    }

    boolean seesNotebook(UserEntry user, boolean business, String guid) {
        return notebooks.stream().anyMatch(nb -> nb.guid.equals(guid) && sees(user, business, nb.owner, nb.business));
    }

    boolean seesTag(UserEntry user, boolean business, String guid) {
        return tags.stream().anyMatch(t -> t.guid.equals(guid) && sees(user, business, t.owner, t.business));
    }

    static long millis(String value) {
        if (value == null || value.isEmpty()) {
            return 0L;
        }
        return value.chars().allMatch(Character::isDigit) ? Long.parseLong(value) : Instant.parse(value).toEpochMilli();
    }
}
