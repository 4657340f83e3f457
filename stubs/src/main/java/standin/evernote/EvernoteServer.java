// Stand-in for the Evernote service: OAuth 1.0a as scribe's EvernoteApi calls it, and the UserStore/NoteStore Thrift calls 001_evernote makes.
package standin.evernote;

import com.evernote.edam.error.*;
import com.evernote.edam.notestore.*;
import com.evernote.edam.type.*;
import com.evernote.edam.userstore.AuthenticationResult;
import com.evernote.thrift.TApplicationException;
import com.evernote.thrift.TBase;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.transport.TTransport;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import standin.evernote.EvernoteData.NoteEntry;
import standin.evernote.EvernoteData.UserEntry;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A small Evernote on localhost. Paths below {@link #getBaseUrl()}:
 * {@code POST /oauth} (request token, or access token when {@code oauth_token} is given; parameters
 * from the {@code Authorization: OAuth} header, query or form; signatures unchecked),
 * {@code GET /OAuth.action?oauth_token=..[&user=name-or-id][&deny=true]} (logs in and redirects to
 * the callback), {@code POST /edam/user} (UserStore), {@code POST /shard/s1/notestore} (NoteStore for
 * personal tokens) and {@code POST /shard/b1/notestore} (NoteStore for business tokens).
 */
public class EvernoteServer {

    public static final String SHARD = "s1";
    public static final String BUSINESS_SHARD = "b1";
    private static final long ACCESS_TOKEN_LIFE = 365L * 24 * 3600 * 1000;
    private static final long BUSINESS_TOKEN_LIFE = 24L * 3600 * 1000;
    private static final int MAX_NOTES = 250;
    private static final String USER_STORE = "com.evernote.edam.userstore.UserStore";
    private static final String NOTE_STORE = "com.evernote.edam.notestore.NoteStore";
    private static final Set<String> METHODS = Set.of("getUser", "authenticateToBusiness", "listNotebooks", "listTags",
            "listTagsByNotebook", "findNotesMetadata");
    private static final Pattern OAUTH_HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern SEARCH_TERM = Pattern.compile("(-?)(?:\"([^\"]*)\"|(\\S+))");

    private final EvernoteData data;
    private final Server jetty;
    private final Map<String, RequestToken> requestTokens = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> rateLimits = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private record RequestToken(String callback, UserEntry user, String verifier) {
    }

    private record Session(UserEntry user, boolean business, long expires) {
    }

    /** The plugin whose installation starts the shared server. */
    public static final String PLUGIN_KEY = "com.norvonex.confluence.evernote";
    /** The setting the plugin takes its Evernote address from; unset, it talks to www.evernote.com. */
    public static final String URL_PROPERTY = "evernote.url";
    /** The setting naming the data file of the shared server; unset, the classpath sample. */
    public static final String DATA_PROPERTY = "standin.evernote.data";
    private static EvernoteServer shared;

    private EvernoteServer(EvernoteData data, Server jetty) {
        this.data = data;
        this.jetty = jetty;
        data.users.stream().filter(u -> u.rateLimited).forEach(u -> rateLimits.put(u.id, u.rateLimitDuration));
    }

    /** Starts on localhost; port 0 picks a free port; a null file loads the classpath sample. */
    public static EvernoteServer start(int port, Path dataFile) {
        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setName("evernote-standin");
        pool.setDaemon(true);
        Server jetty = new Server(pool);
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("localhost");
        connector.setPort(port);
        jetty.addConnector(connector);
        EvernoteServer server = new EvernoteServer(EvernoteData.load(dataFile), jetty);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(server.new Handler()), "/*");
        jetty.setHandler(context);
        try {
            jetty.start();
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the Evernote stand-in on port " + port, e);
        }
        return server;
    }

    /**
     * The server the plugin talks to, started once per JVM (the plugin reads its address once) when the
     * host installs the plugin, unless {@value #URL_PROPERTY} already names another Evernote; null then.
     */
    public static synchronized EvernoteServer shared() {
        if (shared == null && System.getProperty(URL_PROPERTY) == null) {
            String data = System.getProperty(DATA_PROPERTY);
            shared = start(0, data == null ? null : Path.of(data));
            System.setProperty(URL_PROPERTY, shared.getBaseUrl());
            System.out.println("Evernote stand-in serving at " + shared.getBaseUrl() + " (data " + (data == null ? EvernoteData.DEFAULT_RESOURCE : data) + ")");
        }
        return shared;
    }

    public int getPort() {
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public String getNoteStoreUrl() {
        return getBaseUrl() + "/shard/" + SHARD + "/notestore";
    }

    public String getBusinessNoteStoreUrl() {
        return getBaseUrl() + "/shard/" + BUSINESS_SHARD + "/notestore";
    }

    /** Makes every UserStore and NoteStore call of the user fail with RATE_LIMIT_REACHED; 0 seconds lifts it. */
    public void setRateLimit(String username, int seconds) {
        int id = requireUser(username).id;
        if (seconds > 0) {
            rateLimits.put(id, seconds);
        } else {
            rateLimits.remove(id);
        }
    }

    /** A personal access token without the OAuth steps. */
    public String issueAccessToken(String username) {
        return newSession(requireUser(username), false, ACCESS_TOKEN_LIFE);
    }

    public void stop() {
        try {
            jetty.stop();
        } catch (Exception e) {
            throw new IllegalStateException("cannot stop the Evernote stand-in", e);
        }
    }

    private UserEntry requireUser(String username) {
        return Objects.requireNonNull(data.user(username), () -> "no Evernote user " + username);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Tokens look like Evernote's: {@code S=s1:U=3e9:E=<expiry>:C=<created>:P=1cd:A=standin:V=2:H=<random>}. */
    private String newSession(UserEntry user, boolean business, long life) {
        long now = System.currentTimeMillis();
        String token = "S=" + (business ? BUSINESS_SHARD : SHARD) + ":U=" + Integer.toHexString(user.id)
                + ":E=" + Long.toHexString(now + life) + ":C=" + Long.toHexString(now)
                + (business ? ":B=" + user.businessId : "") + ":P=1cd:A=standin:V=2:H=" + hex(16);
        sessions.put(token, new Session(user, business, now + life));
        return token;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void text(HttpServletResponse resp, int status, String body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }

    private class Handler extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getRequestURI();
            boolean post = "POST".equals(req.getMethod());
            try {
                if (path.equals("/oauth")) {
                    oauth(req, resp);
                } else if (path.equals("/OAuth.action")) {
                    authorize(req, resp);
                } else if (post && path.equals("/edam/user")) {
                    thrift(req, resp, USER_STORE, false);
                } else if (post && path.equals("/shard/" + SHARD + "/notestore")) {
                    thrift(req, resp, NOTE_STORE, false);
                } else if (post && path.equals("/shard/" + BUSINESS_SHARD + "/notestore")) {
                    thrift(req, resp, NOTE_STORE, true);
                } else {
                    text(resp, 404, "Evernote stand-in: nothing at " + req.getMethod() + " " + path);
                }
            } catch (RuntimeException | TException | ReflectiveOperationException e) {
                text(resp, 500, "Evernote stand-in failed: " + e);
            }
        }
    }

    // ---- OAuth 1.0a ----

    private void oauth(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> p = new HashMap<>();
        req.getParameterMap().forEach((k, v) -> p.put(k, v[0]));
        String auth = req.getHeader("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "OAuth ", 0, 6)) {
            Matcher m = OAUTH_HEADER_PARAM.matcher(auth);
            while (m.find()) {
                p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        String token = p.get("oauth_token");
        if (token == null) {
            String requestToken = "standin-rt-" + hex(12);
            requestTokens.put(requestToken, new RequestToken(p.getOrDefault("oauth_callback", "oob"), null, null));
            text(resp, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + hex(12)
                    + "&oauth_callback_confirmed=true");
            return;
        }
        RequestToken rt = requestTokens.get(token);
        if (rt == null || rt.verifier() == null || !rt.verifier().equals(p.get("oauth_verifier"))) {
            text(resp, 401, "oauth_problem=" + (rt == null ? "token_rejected" : "permission_denied"));
            return;
        }
        requestTokens.remove(token);
        String access = newSession(rt.user(), false, ACCESS_TOKEN_LIFE);
        text(resp, 200, "oauth_token=" + enc(access) + "&oauth_token_secret="
                + "&edam_shard=" + SHARD + "&edam_userId=" + rt.user().id
                + "&edam_expires=" + sessions.get(access).expires()
                + "&edam_noteStoreUrl=" + enc(getNoteStoreUrl())
                + "&edam_webApiUrlPrefix=" + enc(getBaseUrl() + "/shard/" + SHARD + "/"));
    }

    private void authorize(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String token = req.getParameter("oauth_token");
        RequestToken rt = token == null ? null : requestTokens.get(token);
        if (rt == null) {
            text(resp, 401, "Evernote stand-in: unknown request token " + token);
            return;
        }
        String name = req.getParameter("user");
        UserEntry user = name == null ? data.users.stream().findFirst().orElse(null) : data.user(name);
        if (user == null) {
            text(resp, 404, "Evernote stand-in: no Evernote user " + name);
            return;
        }
        boolean deny = "true".equals(req.getParameter("deny"));
        String verifier = deny ? null : hex(16);
        requestTokens.put(token, new RequestToken(rt.callback(), user, verifier));
        resp.sendRedirect(rt.callback() + (rt.callback().contains("?") ? "&" : "?") + "oauth_token=" + enc(token)
                + (deny ? "" : "&oauth_verifier=" + verifier));
    }

    // ---- Thrift over HTTP, through evernote-api's generated (package-private) *_args/*_result structs ----

    /** Reads the request body, writes into the response buffer. */
    private static final class StreamTransport extends TTransport {
        private final ByteArrayInputStream in;
        private final ByteArrayOutputStream out;

        StreamTransport(ByteArrayInputStream in, ByteArrayOutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override public boolean isOpen() { return true; }
        @Override public void open() { }
        @Override public void close() { }
        @Override public int read(byte[] buf, int off, int len) { return Math.max(0, in.read(buf, off, len)); }
        @Override public void write(byte[] buf, int off, int len) { out.write(buf, off, len); }
    }

    private void thrift(HttpServletRequest req, HttpServletResponse resp, String service, boolean businessStore)
            throws IOException, TException, ReflectiveOperationException {
        TBinaryProtocol in = new TBinaryProtocol(new StreamTransport(
                new ByteArrayInputStream(req.getInputStream().readAllBytes()), null));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        TBinaryProtocol out = new TBinaryProtocol(new StreamTransport(null, buffer));
        TMessage call = in.readMessageBegin();
        TBase<?> args = struct(service + "$" + call.name + "_args");
        TBase<?> result = struct(service + "$" + call.name + "_result");
        try {
            if (args == null || result == null) {
                throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + call.name + "'");
            }
            args.read(in);
            in.readMessageEnd();
            try {
                field(result, "success").set(result, answer(call.name, args, businessStore));
            } catch (EDAMUserException e) {
                field(result, "userException").set(result, e);
            } catch (EDAMSystemException e) {
                field(result, "systemException").set(result, e);
            } catch (EDAMNotFoundException e) {
                field(result, "notFoundException").set(result, e);
            }
            out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
            result.write(out);
        } catch (TApplicationException e) {
            out.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
            e.write(out);
        }
        out.writeMessageEnd();
        resp.setContentType("application/x-thrift");
        resp.setContentLength(buffer.size());
        buffer.writeTo(resp.getOutputStream());
    }

    /** A generated struct, or null when evernote-api has no such method. */
    private static TBase<?> struct(String className) {
        try {
            Constructor<?> c = Class.forName(className).getDeclaredConstructor();
            c.setAccessible(true);
            return (TBase<?>) c.newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Field field(Object struct, String name) throws NoSuchFieldException {
        Field f = struct.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object struct, String name) throws ReflectiveOperationException {
        return (T) field(struct, name).get(struct);
    }

    private Object answer(String method, Object args, boolean businessStore)
            throws TException, EDAMUserException, EDAMSystemException, EDAMNotFoundException, ReflectiveOperationException {
        // Only these six calls are answered. Any other UserStore or NoteStore method the real
        // Evernote service offers, such as fetching or creating a note, gets UNKNOWN_METHOD in
        // this stub instead of a result.
        if (!METHODS.contains(method)) {
            throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Evernote stand-in lacks " + method);
        }
        String token = get(args, "authenticationToken");
        Session s = token == null ? null : sessions.get(token);
        if (s == null || s.expires() < System.currentTimeMillis()) {
            throw userException(s == null ? EDAMErrorCode.INVALID_AUTH : EDAMErrorCode.AUTH_EXPIRED, "authenticationToken");
        }
        // Evernote limits accounts by how many calls they make. In this stub a listed user fails
        // every call, whatever they have called before, and the reported duration stays the same
        // instead of counting down until setRateLimit lifts it.
        Integer limit = rateLimits.get(s.user().id);
        if (limit != null) {
            EDAMSystemException e = new EDAMSystemException(EDAMErrorCode.RATE_LIMIT_REACHED);
            e.setRateLimitDuration(limit);
            e.setMessage("Rate limit reached");
            throw e;
        }
        if (method.equals("getUser")) {
            return user(s.user());
        } else if (method.equals("authenticateToBusiness")) {
            if (s.business() || s.user().businessId <= 0) {
                throw userException(s.business() ? EDAMErrorCode.INVALID_AUTH : EDAMErrorCode.PERMISSION_DENIED,
                        "authenticationToken");
            }
            long now = System.currentTimeMillis();
            AuthenticationResult r = new AuthenticationResult(now, newSession(s.user(), true, BUSINESS_TOKEN_LIFE),
                    now + BUSINESS_TOKEN_LIFE);
            r.setUser(user(s.user()));
            r.setNoteStoreUrl(getBusinessNoteStoreUrl());
            r.setWebApiUrlPrefix(getBaseUrl() + "/shard/" + BUSINESS_SHARD + "/");
            return r;
        }
        if (s.business() != businessStore) {
            throw userException(EDAMErrorCode.INVALID_AUTH, "authenticationToken");
        }
        switch (method) {
            case "listNotebooks":
                return data.notebooks.stream().filter(e -> data.seesNotebook(s.user(), s.business(), e.guid)).map(e -> {
                    Notebook nb = new Notebook();
                    nb.setGuid(e.guid);
                    nb.setName(e.name);
                    nb.setDefaultNotebook(e.defaultNotebook);
                    nb.setStack(e.stack);
                    return nb;
                }).collect(Collectors.toList());
            case "listTags":
                return tags(s, null);
            case "listTagsByNotebook":
                String guid = get(args, "notebookGuid");
                visibleNotebook(s, guid);
                return tags(s, data.notes.stream().filter(n -> guid.equals(n.notebook))
                        .flatMap(n -> n.tags.stream()).collect(Collectors.toSet()));
            default:
                return findNotesMetadata(s, get(args, "filter"), get(args, "offset"), get(args, "maxNotes"),
                        get(args, "resultSpec"));
        }
    }

    private static EDAMUserException userException(EDAMErrorCode code, String parameter) {
        EDAMUserException e = new EDAMUserException(code);
        e.setParameter(parameter);
        return e;
    }

    private static EDAMNotFoundException notFound(String identifier, String key) {
        EDAMNotFoundException e = new EDAMNotFoundException();
        e.setIdentifier(identifier);
        e.setKey(key);
        return e;
    }

    private void visibleNotebook(Session s, String guid) throws EDAMNotFoundException {
        if (!data.seesNotebook(s.user(), s.business(), guid)) {
            throw notFound("Notebook.guid", guid);
        }
    }

    /** The tags the session sees, only those in {@code only} when it is not null. */
    private List<Tag> tags(Session s, Set<String> only) {
        return data.tags.stream().filter(t -> (only == null || only.contains(t.guid)) && data.seesTag(s.user(), s.business(), t.guid))
                .map(e -> {
                    Tag t = new Tag();
                    t.setGuid(e.guid);
                    t.setName(e.name);
                    t.setParentGuid(e.parentGuid);
                    return t;
                }).collect(Collectors.toList());
    }

    private NotesMetadataList findNotesMetadata(Session s, NoteFilter filter, int offset, int maxNotes,
            NotesMetadataResultSpec spec) throws EDAMUserException, EDAMNotFoundException {
        NoteFilter f = filter == null ? new NoteFilter() : filter;
        NotesMetadataResultSpec rs = spec == null ? new NotesMetadataResultSpec() : spec;
        if (offset < 0 || maxNotes <= 0) {
            throw userException(EDAMErrorCode.BAD_DATA_FORMAT, offset < 0 ? "offset" : "maxNotes");
        }
        String notebook = f.getNotebookGuid() == null || f.getNotebookGuid().isEmpty() ? null : f.getNotebookGuid();
        if (notebook != null) {
            visibleNotebook(s, notebook);
        }
        List<String> tagGuids = f.getTagGuids() == null ? List.of() : f.getTagGuids();
        for (String guid : tagGuids) {
            if (!data.seesTag(s.user(), s.business(), guid)) {
                throw notFound("Tag.guid", guid);
            }
        }
        // Words: every term must occur in title or content, case-insensitively; "quoted phrase", -excluded, prefix*.
        List<String[]> terms = new ArrayList<>();
        // Evernote's search grammar understands operators such as notebook: or tag:. This stub
        // does not parse them, so each one becomes a plain term that must occur in the note's
        // title or content.
        Matcher m = SEARCH_TERM.matcher(f.getWords() == null ? "" : f.getWords());
        while (m.find()) {
            String word = (m.group(2) != null ? m.group(2) : m.group(3)).toLowerCase(Locale.ROOT).replaceAll("\\*$", "");
            if (!word.isEmpty()) {
                terms.add(new String[] {m.group(1), word});
            }
        }
        Comparator<NoteEntry> order;
        if (f.getOrder() == NoteSortOrder.TITLE.getValue()) {
            order = Comparator.comparing((NoteEntry n) -> n.title, String.CASE_INSENSITIVE_ORDER);
        } else if (f.getOrder() == NoteSortOrder.CREATED.getValue()) {
            order = Comparator.comparingLong(NoteEntry::createdMillis);
        } else {
            order = Comparator.comparingLong(NoteEntry::updatedMillis);
        }
        order = order.thenComparing(n -> n.guid);
        List<NoteEntry> hits = data.notes.stream()
                .filter(n -> data.seesNotebook(s.user(), s.business(), n.notebook))
                .filter(n -> notebook == null || notebook.equals(n.notebook))
                .filter(n -> n.tags.containsAll(tagGuids))
                .filter(n -> matches(n, terms))
                .sorted(f.isAscending() ? order : order.reversed())
                .collect(Collectors.toList());
        List<NoteMetadata> page = new ArrayList<>();
        for (int i = offset; i < Math.min(hits.size(), offset + Math.min(maxNotes, MAX_NOTES)); i++) {
            NoteEntry n = hits.get(i);
            NoteMetadata md = new NoteMetadata(n.guid);
            if (rs.isIncludeTitle()) {
                md.setTitle(n.title);
            }
            if (rs.isIncludeCreated()) {
                md.setCreated(n.createdMillis());
            }
            if (rs.isIncludeUpdated()) {
                md.setUpdated(n.updatedMillis());
            }
            if (rs.isIncludeNotebookGuid()) {
                md.setNotebookGuid(n.notebook);
            }
            if (rs.isIncludeTagGuids() && !n.tags.isEmpty()) {
                md.setTagGuids(new ArrayList<>(n.tags));
            }
            page.add(md);
        }
        return new NotesMetadataList(offset, hits.size(), page);
    }

    private static boolean matches(NoteEntry note, List<String[]> terms) {
        String text = (note.title + "\n" + note.content.replaceAll("<[^>]*>", " ")).toLowerCase(Locale.ROOT);
        // Terms match here as substrings of the lowercased text, so "cat" hits "concatenate",
        // unlike Evernote's word-based search. Because the trailing asterisk was already stripped,
        // prefix* and a plain word behave the same.
        return terms.stream().allMatch(t -> text.contains(t[1]) != "-".equals(t[0]));
    }

    private static User user(UserEntry e) {
        User u = new User();
        u.setId(e.id);
        u.setUsername(e.username);
        u.setName(e.name);
        u.setEmail(e.email);
        u.setShardId(SHARD);
        Accounting accounting = new Accounting();
        accounting.setBusinessId(e.businessId);
        accounting.setBusinessName(e.businessName);
        u.setAccounting(accounting);
        return u;
    }
}
