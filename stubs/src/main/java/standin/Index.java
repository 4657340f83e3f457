// Stand-in for Confluence's search index: indexes content on each change, running the plugins' extractors, and answers v2 searches and site searches.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.confluence.search.v2.searchfilter.SiteSearchPermissionsSearchFilter;
import com.atlassian.confluence.search.v2.sort.AbstractSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;
import com.atlassian.confluence.search.v2.sort.RelevanceSort;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Keeps an in-memory map from content id to its indexed fields, rewrites that map whenever content
 * changes, and answers a content search by testing each stored document against the query tree,
 * then sorting the hits, filtering them by permission and cutting out the requested subset. Unlike
 * Confluence, which queues index changes and flushes them later in the background, this stub
 * indexes at once on the calling thread. A thread-local queue holds back content that is touched
 * during indexing or inside a SAL transaction until the outermost call finishes. Only content
 * searches and a fixed set of query types run here, and any other search or query fails with
 * InvalidSearchException. Site-search query strings are parsed into those same query types by a
 * small recursive-descent parser.
 */
public class Index implements SearchManager, PredefinedSearchBuilder, ConfluenceIndexer {
    /** A plugin's extractor: an extractor2 module, or a service it exports as Extractor2. */
    public record ExtractorModule(Plugin plugin, Extractor2 extractor) {
    }

    /** The content found by a search, after its filters, and how many there were before the subset. */
    record Results(List<ContentEntityObject> contents, int total) implements SearchResults {
    }

    /** A site search query string that does not parse: its search fails. */
    private record Unparsable(String message) implements SearchQuery {
    }

    private static final Pattern MACRO = Pattern.compile("<ac:(?:structured-)?macro\\b[^>]*?\\bac:name=\"([^\"]*)\"");
    private static final Pattern QUERY_TOKEN = Pattern.compile("\\s*(?:([()])|\"([^\"]*)\"|([^\\s()\"]+))");
    private static final Pattern QUERY_FIELD = Pattern.compile("([A-Za-z][\\w.]*)[:=](.*)");
    private static final ThreadLocal<Deque<ContentEntityObject>> PENDING = new ThreadLocal<>();

    /** Each indexed content by id: its fields, each with its values. */
    private final Map<Long, Map<String, List<String>>> documents = new ConcurrentHashMap<>();
    private final Host host;

    static {
        PluginLoader.MODULES.put("extractor2", Index::extractorModule);
        PluginLoader.MODULES.put("cql-query-field", Cql::fieldModule);
        Web.ROUTES.put("/rest/api/search", Cql::search);
    }

    Index(Host host) {
        this.host = host;
        host.contents.changeListeners.add(this::changed);
    }

    /** An extractor2 module: class names an Extractor2, created with its constructor arguments autowired. */
    private static void extractorModule(Plugin plugin, Element element) {
        Extractor2 extractor = (Extractor2) plugin.create(plugin.loadClass(element.getAttribute("class")));
        plugin.modules.put(element.getAttribute("key"), new ExtractorModule(plugin, extractor));
    }

    /** The extractors of every plugin: its extractor2 modules and the services it exports as Extractor2. */
    public List<ExtractorModule> extractors() {
        List<ExtractorModule> found = new ArrayList<>(host.modules(ExtractorModule.class));
        for (Host.Exported export : host.exported) {
            if (Arrays.asList(export.interfaces()).contains(Extractor2.class)) {
                found.add(new ExtractorModule(export.plugin(), (Extractor2) export.service()));
            }
        }
        return found;
    }

    public void index(com.atlassian.bonnie.Searchable searchable) {
        changed((ContentEntityObject) searchable);
    }

    public void reIndex(com.atlassian.bonnie.Searchable searchable) {
        changed((ContentEntityObject) searchable);
    }

    /** Indexes content now; content changed meanwhile by the extractors is indexed after it, in the same thread. */
    void changed(ContentEntityObject content) {
        Deque<ContentEntityObject> pending = PENDING.get();
        if (pending != null) {
            if (!pending.contains(content)) {
                pending.add(content);
            }
            return;
        }
        pending = new ArrayDeque<>(List.of(content));
        PENDING.set(pending);
        try {
            while (!pending.isEmpty()) {
                write(pending.poll());
            }
        } finally {
            PENDING.remove();
        }
    }

    /**
     * Runs a SAL transaction: as in Confluence, whose index queue takes a transaction's changes when it
     * commits, content changed inside it is indexed when the outermost transaction ends.
     */
    public <T> T inTransaction(com.atlassian.sal.api.transaction.TransactionCallback<T> callback) {
        if (PENDING.get() != null) {
            return callback.doInTransaction();
        }
        Deque<ContentEntityObject> pending = new ArrayDeque<>();
        PENDING.set(pending);
        try {
            return callback.doInTransaction();
        } finally {
            try {
                while (!pending.isEmpty()) {
                    write(pending.poll());
                }
            } finally {
                PENDING.remove();
            }
        }
    }

    /** The content's document: its own fields, then those of every extractor, run as no user, as Confluence's indexer does. */
    private void write(ContentEntityObject content) {
        if (content.isDeleted() || !content.isLatestVersion() || !host.service(CustomContents.class).isIndexable(content)) {
            documents.remove(content.getId());
            return;
        }
        Map<String, List<String>> document = new LinkedHashMap<>();
        Function<String, List<String>> field = name -> document.computeIfAbsent(name, k -> new ArrayList<>());
        field.apply("id").add(content.getIdAsString());
        field.apply("type").add(content.getType());
        String spaceKey = spaceKey(content);
        if (spaceKey != null) {
            field.apply("spacekey").add(spaceKey);
        }
        field.apply("title").add(content instanceof Attachment ? ((Attachment) content).getFileName() : content.getTitle());
        for (Label label : content.getLabels()) {
            field.apply("labelText").add(label.getName());
        }
        String body = content.getBodyAsString() == null ? "" : content.getBodyAsString();
        for (Matcher macro = MACRO.matcher(body); macro.find(); ) {
            field.apply("macroName").add(macro.group(1));
        }
        field.apply("created").add(stamp(content.getCreationDate()));
        field.apply("modified").add(stamp(content.getLastModificationDate()));
        if (content.getCreator() != null) {
            field.apply("creator").add(content.getCreator().getName());
        }
        StringBuilder text = new StringBuilder(org.jsoup.Jsoup.parse(body.replace("<![CDATA[", " ").replace("]]>", " ")
                .replaceAll("<[^>]*>", " ")).text());
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        AuthenticatedUserThreadLocal.reset();
        try {
            for (ExtractorModule module : extractors()) {
                try {
                    module.plugin().call(() -> {
                        StringBuilder extracted = module.extractor().extractText(content);
                        if (extracted != null) {
                            text.append(' ').append(extracted);
                        }
                        for (FieldDescriptor descriptor : module.extractor().extractFields(content)) {
                            if (descriptor.getValue() != null) {
                                field.apply(descriptor.getName()).add(descriptor.getValue());
                            }
                        }
                        return null;
                    });
                } catch (Exception e) {
                    System.err.println("standin: extractor " + module.extractor().getClass().getName() + " failed on content "
                            + content.getId() + ": " + e);
                }
            }
        } finally {
            AuthenticatedUserThreadLocal.set(user);
        }
        field.apply("content").add(text.toString());
        documents.put(content.getId(), document);
    }

    /** The indexed fields of content, or null when it is not in the index. */
    public Map<String, List<String>> document(long contentId) {
        return documents.get(contentId);
    }

    private static String spaceKey(ContentEntityObject content) {
        if (content instanceof Comment) {
            return spaceKey(((Comment) content).getContainer());
        }
        if (content instanceof Attachment) {
            return spaceKey(((Attachment) content).getContainer());
        }
        return content instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) content).getSpaceKey() : null;
    }

    /** Dates are indexed as yyyyMMddHHmmssSSS, so that they order as text and as numbers. */
    private static String stamp(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);
    }

    public SearchResults search(ISearch search) throws InvalidSearchException {
        if (!(search instanceof ContentSearch)) {
            // Confluence's SearchManager also runs other kinds of ISearch, but this stub rejects
            // every search that is not a ContentSearch.
            throw new InvalidSearchException("The stand-in runs content searches only");
        }
        ContentSearch contentSearch = (ContentSearch) search;
        List<Map.Entry<Long, Map<String, List<String>>>> hits = new ArrayList<>();
        for (Map.Entry<Long, Map<String, List<String>>> entry : documents.entrySet()) {
            if (matches(contentSearch.getQuery(), entry.getValue())) {
                hits.add(entry);
            }
        }
        hits.sort(order(contentSearch.getSort()));
        boolean permitted = contentSearch.getSearchFilter() instanceof SiteSearchPermissionsSearchFilter;
        List<ContentEntityObject> found = new ArrayList<>();
        for (Map.Entry<Long, Map<String, List<String>>> hit : hits) {
            ContentEntityObject content = host.contents.getById(hit.getKey());
            if (content != null && !content.isDeleted() && (!permitted
                    || host.permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, content))) {
                found.add(content);
            }
        }
        int total = found.size();
        if (contentSearch.getResultFilter() instanceof SubsetResultFilter) {
            SubsetResultFilter subset = (SubsetResultFilter) contentSearch.getResultFilter();
            int from = Math.min(subset.getStartOffset(), total);
            found = new ArrayList<>(found.subList(from, Math.min(total, from + Math.max(0, subset.getMaxResults()))));
        }
        return new Results(found, total);
    }

    public List<com.atlassian.bonnie.Searchable> searchEntities(ISearch search, EntityVersionPolicy versionPolicy) throws InvalidSearchException {
        return convertToEntities(search(search), versionPolicy);
    }

    /** The content found; the index holds only latest versions, so both policies give the same. */
    @SuppressWarnings("unchecked")
    public <T> List<T> convertToEntities(SearchResults searchResults, EntityVersionPolicy versionPolicy) {
        return (List<T>) new ArrayList<>(((Results) searchResults).contents());
    }

    /** The site search: the query string, content types and space all met, what the user may view, by relevance unless sorted. */
    public ISearch buildSiteSearch(SearchQueryParameters params, int startIndex, int numberOfResults) {
        Set<SearchQuery> all = new LinkedHashSet<>();
        all.add(new ContentTypeQuery(params.getContentTypes() == null || params.getContentTypes().isEmpty()
                ? EnumSet.allOf(ContentTypeEnum.class) : params.getContentTypes()));
        if (params.getSpaceKey() != null && !params.getSpaceKey().isEmpty()) {
            all.add(new InSpaceQuery(params.getSpaceKey()));
        }
        if (params.getQuery() != null && !params.getQuery().isBlank()) {
            try {
                all.add(new QueryString(params.getQuery()).parse());
            } catch (IllegalArgumentException e) {
                all.add(new Unparsable(e.getMessage()));
            }
        }
        return new ContentSearch(BooleanQuery.composeAndQuery(all), params.getSort() == null ? new RelevanceSort() : params.getSort(),
                SiteSearchPermissionsSearchFilter.getInstance(), new SubsetResultFilter(startIndex, numberOfResults));
    }

    private boolean matches(SearchQuery query, Map<String, List<String>> document) throws InvalidSearchException {
        if (query instanceof BooleanQuery) {
            BooleanQuery bool = (BooleanQuery) query;
            for (SearchQuery must : bool.getMustQueries()) {
                if (!matches(must, document)) {
                    return false;
                }
            }
            for (SearchQuery mustNot : bool.getMustNotQueries()) {
                if (matches(mustNot, document)) {
                    return false;
                }
            }
            for (SearchQuery should : bool.getShouldQueries()) {
                if (matches(should, document)) {
                    return true;
                }
            }
            return bool.getShouldQueries().isEmpty() && !(bool.getMustQueries().isEmpty() && bool.getMustNotQueries().isEmpty());
        }
        List<String> values;
        if (query instanceof ContentTypeQuery) {
            values = document.get("type");
            return ((ContentTypeQuery) query).getContentTypes().stream().anyMatch(type -> values.contains(type.getRepresentation()));
        } else if (query instanceof InSpaceQuery) {
            return document.getOrDefault("spacekey", List.of()).contains(((InSpaceQuery) query).getSpaceKey());
        } else if (query instanceof LabelQuery) {
            return document.getOrDefault("labelText", List.of()).stream().anyMatch(((LabelQuery) query).getLabel()::equalsIgnoreCase);
        } else if (query instanceof MacroUsageQuery) {
            return document.getOrDefault("macroName", List.of()).contains(((MacroUsageQuery) query).getMacroName());
        } else if (query instanceof TextFieldQuery) {
            TextFieldQuery text = (TextFieldQuery) query;
            return matchesText(document.getOrDefault(text.getFieldName(), List.of()), text.getRawQuery(), text.getOperator());
        } else if (query instanceof DateRangeQuery) {
            DateRangeQuery range = (DateRangeQuery) query;
            return document.getOrDefault(range.getFieldName(), List.of()).stream().anyMatch(value -> inRange(value, range));
        } else if (query instanceof Unparsable) {
            throw new InvalidSearchException(((Unparsable) query).message());
        }
        // Confluence hands many more query types to its search engine, but here any other type, or
        // a null query, makes the whole search fail.
        throw new InvalidSearchException("The stand-in does not run " + (query == null ? "no query" : query.getClass().getName()));
    }

    /** Words of an analysed field: lower case, split at all but letters and digits. */
    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** Each "phrase" or word of the query (a word of several parts is a phrase; word* a prefix) found in a value. */
    private static boolean matchesText(List<String> values, String rawQuery, BooleanOperator operator) {
        Matcher part = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(rawQuery == null ? "" : rawQuery);
        boolean any = false;
        while (part.find()) {
            String term = part.group(1) != null ? part.group(1) : part.group(2);
            boolean prefix = part.group(2) != null && term.endsWith("*");
            List<String> wanted = words(term);
            boolean found = values.stream().anyMatch(value -> containsWords(words(value), wanted, prefix));
            if (found && operator == BooleanOperator.OR) {
                return true;
            }
            if (!found && operator != BooleanOperator.OR) {
                return false;
            }
            any = true;
        }
        return any && operator != BooleanOperator.OR;
    }

    private static boolean containsWords(List<String> words, List<String> wanted, boolean prefix) {
        if (wanted.isEmpty()) {
            return prefix && !words.isEmpty();
        }
        for (int start = 0; start + wanted.size() <= words.size(); start++) {
            int i = 0;
            while (i < wanted.size() && (words.get(start + i).equals(wanted.get(i))
                    || prefix && i == wanted.size() - 1 && words.get(start + i).startsWith(wanted.get(i)))) {
                i++;
            }
            if (i == wanted.size()) {
                return true;
            }
        }
        return false;
    }

    /** A date value (digits, such as yyyyMMdd or yyyyMMddHHmmssSSS) against the range's ends cut to its length. */
    private static boolean inRange(String value, DateRangeQuery range) {
        if (!value.matches("\\d+")) {
            return false;
        }
        if (range.getFrom() != null) {
            String from = stamp(range.getFrom());
            int c = value.compareTo(from.substring(0, Math.min(from.length(), value.length())));
            if (c < 0 || c == 0 && !range.isIncludeFrom()) {
                return false;
            }
        }
        if (range.getTo() != null) {
            String to = stamp(range.getTo());
            int c = value.compareTo(to.substring(0, Math.min(to.length(), value.length())));
            return c < 0 || c == 0 && range.isIncludeTo();
        }
        return true;
    }

    /** The order of a sort (expanded): relevance is newest modified first; others by their field, LONG ones as numbers. */
    private static Comparator<Map.Entry<Long, Map<String, List<String>>>> order(SearchSort sort) {
        for (int i = 0; sort != null && sort.expand() != sort && i < 10; i++) {
            sort = sort.expand();
        }
        Comparator<Map.Entry<Long, Map<String, List<String>>>> byId = Map.Entry.comparingByKey();
        if (!(sort instanceof AbstractSort) || sort instanceof RelevanceSort) {
            // Relevance here is not a text score as it is in Confluence's search engine: hits are
            // ordered newest modified first, and ties go by ascending id; every document written
            // by this index has a modified value, possibly an empty string.
            return Comparator.comparing((Map.Entry<Long, Map<String, List<String>>> e) -> e.getValue().get("modified").get(0))
                    .reversed().thenComparing(byId);
        }
        AbstractSort fieldSort = (AbstractSort) sort;
        boolean numeric = sort instanceof FieldSort && ((FieldSort) sort).getType() == SearchSort.Type.LONG;
        Comparator<String> values = numeric ? Comparator.comparing(v -> v.matches("-?\\d+") ? Long.parseLong(v) : Long.MAX_VALUE)
                : String.CASE_INSENSITIVE_ORDER;
        if (fieldSort.getOrder() == SearchSort.Order.DESCENDING) {
            values = values.reversed();
        }
        return Comparator.comparing((Map.Entry<Long, Map<String, List<String>>> e) -> {
            List<String> found = e.getValue().get(fieldSort.getKey());
            return found == null || found.isEmpty() ? null : found.get(0);
        }, Comparator.nullsLast(values)).thenComparing(byId);
    }

    /**
     * A site search query string: words, "phrases", word*, field:value or field="value" (labelText, macroName,
     * space, type; any other field is searched as text; no field means title or body), AND, OR, NOT and
     * parentheses; clauses side by side must all match.
     */
    private static final class QueryString {
        private final List<String> tokens = new ArrayList<>();
        private int next;

        QueryString(String query) {
            Matcher token = QUERY_TOKEN.matcher(query);
            while (token.find() && token.end() > token.start()) {
                tokens.add(token.group(1) != null ? token.group(1) : token.group(2) != null ? "\"" + token.group(2) + "\"" : token.group(3));
            }
        }

        SearchQuery parse() {
            SearchQuery query = or();
            if (next < tokens.size()) {
                throw new IllegalArgumentException("Unexpected " + tokens.get(next) + " in the search query");
            }
            return query;
        }

        private boolean accept(String token) {
            if (next < tokens.size() && tokens.get(next).equals(token)) {
                next++;
                return true;
            }
            return false;
        }

        private SearchQuery or() {
            Set<SearchQuery> any = new LinkedHashSet<>();
            do {
                any.add(and());
            } while (accept("OR"));
            return any.size() == 1 ? any.iterator().next() : BooleanQuery.composeOrQuery(any);
        }

        private SearchQuery and() {
            List<SearchQuery> must = new ArrayList<>();
            List<SearchQuery> mustNot = new ArrayList<>();
            do {
                boolean not = accept("NOT");
                (not ? mustNot : must).add(primary());
            } while (accept("AND") || next < tokens.size() && !tokens.get(next).equals(")") && !tokens.get(next).equals("OR"));
            return must.size() == 1 && mustNot.isEmpty() ? must.get(0) : new BooleanQuery(must, Set.of(), mustNot);
        }

        private SearchQuery primary() {
            if (accept("(")) {
                SearchQuery query = or();
                if (!accept(")")) {
                    throw new IllegalArgumentException("A ( without its ) in the search query");
                }
                return query;
            }
            if (next >= tokens.size() || Set.of(")", "AND", "OR", "NOT").contains(tokens.get(next))) {
                throw new IllegalArgumentException("A term is missing in the search query");
            }
            String token = tokens.get(next++);
            Matcher field = QUERY_FIELD.matcher(token);
            if (!field.matches()) {
                return BooleanQuery.composeOrQuery(Set.of(new TextFieldQuery("title", token, BooleanOperator.AND),
                        new TextFieldQuery("content", token, BooleanOperator.AND)));
            }
            String value = field.group(2);
            if (value.isEmpty() && next < tokens.size() && tokens.get(next).startsWith("\"")) {
                value = tokens.get(next++);
            }
            String plain = value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
            switch (field.group(1)) {
                case "labelText":
                case "label":
                    return new LabelQuery(plain);
                case "macroName":
                    return new MacroUsageQuery(plain);
                case "space":
                case "spacekey":
                    return new InSpaceQuery(plain);
                case "type":
                    ContentTypeEnum type = ContentTypeEnum.getByRepresentation(plain);
                    if (type == null) {
                        throw new IllegalArgumentException("No content type " + plain);
                    }
                    return new ContentTypeQuery(List.of(type));
                default:
                    return new TextFieldQuery(field.group(1), value, BooleanOperator.AND);
            }
        }
    }
}
