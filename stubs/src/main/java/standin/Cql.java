// Stand-in for Confluence's CQL: parses CQL into v2 search queries through the host's and the plugins' CQL fields; serves /rest/api/search?cql=.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.cql.spi.fields.AbstractDateRangeFieldHandler;
import com.atlassian.confluence.plugins.cql.spi.fields.AbstractUserFieldHandler;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchSortWrapper;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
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
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.RangeFieldHandler;
import com.atlassian.querylang.fields.TextFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.RangeExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.atlassian.querylang.fields.expressiondata.TextExpressionData;
import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public final class Cql {
    /** A plugin's CQL field: a cql-query-field module. */
    public record FieldModule(Plugin plugin, BaseFieldHandler handler) {
    }

    /** A CQL query made into a v2 search query and sort. */
    public record Parsed(SearchQuery query, SearchSort sort) {
    }

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:([(),])|(!=|!~|<=|>=|[=~<>])|\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)'|([^\\s(),=!~<>\"']+))");
    /** The host's own fields, by name in lower case. */
    private static final Map<String, BaseFieldHandler> FIELDS = new LinkedHashMap<>();

    static {
        builtIn("type", value -> {
            ContentTypeEnum type = ContentTypeEnum.getByRepresentation(value);
            if (type == null) {
                throw new IllegalArgumentException("CQL: no content type " + value);
            }
            return new ContentTypeQuery(List.of(type));
        }, null, null);
        builtIn("space", InSpaceQuery::new, null, null);
        builtIn("space.key", InSpaceQuery::new, null, null);
        builtIn("label", LabelQuery::new, null, null);
        builtIn("macro", MacroUsageQuery::new, null, null);
        builtIn("id", value -> new TextFieldQuery("id", value, BooleanOperator.AND), null, null);
        builtIn("title", value -> new TextFieldQuery("title", "\"" + value + "\"", BooleanOperator.AND),
                value -> new TextFieldQuery("title", value, BooleanOperator.AND), TitleSort::new);
        builtIn("text", null, value -> BooleanQuery.composeOrQuery(Set.of(new TextFieldQuery("title", value, BooleanOperator.AND),
                new TextFieldQuery("content", value, BooleanOperator.AND))), null);
        dateField("created", "created", CreatedSort::new);
        dateField("lastmodified", "modified", ModifiedSort::new);
        FIELDS.put("creator", new AbstractUserFieldHandler("creator", null) {
            protected String getIndexFieldName() {
                return "creator";
            }

            protected SearchQuery createUserQuery(String userName) {
                return new TextFieldQuery("creator", "\"" + userName + "\"", BooleanOperator.AND);
            }
        });
    }

    private final List<String> tokens = new ArrayList<>();
    private final Map<String, FieldModule> fields = new LinkedHashMap<>();
    private int next;

    private Cql(String cql, Host host) {
        Matcher token = TOKEN.matcher(cql);
        int end = 0;
        while (token.find() && token.start() == end) {
            end = token.end();
            tokens.add(token.group(1) != null || token.group(2) != null ? (token.group(1) != null ? token.group(1) : token.group(2))
                    : token.group(3) != null ? "\"" + token.group(3).replaceAll("\\\\(.)", "$1")
                    : token.group(4) != null ? "\"" + token.group(4).replaceAll("\\\\(.)", "$1") : token.group(5));
        }
        if (!cql.substring(end).isBlank()) {
            throw new IllegalArgumentException("CQL: cannot read " + cql.substring(end).trim());
        }
        FIELDS.forEach((name, handler) -> fields.put(name, new FieldModule(null, handler)));
        for (FieldModule module : host.modules(FieldModule.class)) {
            fields.put(module.handler().getFieldName().toLowerCase(Locale.ROOT), module);
        }
    }

    /** A cql-query-field module: class names a BaseFieldHandler, whose own field name is the CQL field's. */
    static void fieldModule(Plugin plugin, Element element) {
        BaseFieldHandler handler = (BaseFieldHandler) plugin.create(plugin.loadClass(element.getAttribute("class")));
        plugin.modules.put(element.getAttribute("key"), new FieldModule(plugin, handler));
    }

    private static void builtIn(String name, Function<String, SearchQuery> equal, Function<String, SearchQuery> contains,
                                Function<SearchSort.Order, SearchSort> sort) {
        FIELDS.put(name, new BuiltIn(name, equal, contains, sort));
    }

    private static void dateField(String name, String indexField, Function<SearchSort.Order, SearchSort> sort) {
        FIELDS.put(name, new AbstractDateRangeFieldHandler(name) {
            protected DateRangeQuery.Builder newDateRangeBuilder() {
                return DateRangeQuery.newDateRangeQuery(indexField);
            }

            protected SearchSort getSearchSort(SearchSort.Order order) {
                return sort.apply(order);
            }
        });
    }

    /** A host field: = != IN NOT IN where it has equal, ~ !~ where it has contains, ORDER BY where it has sort. */
    private static final class BuiltIn extends BaseFieldHandler
            implements EqualityFieldHandler<String, V2SearchQueryWrapper>, TextFieldHandler<V2SearchQueryWrapper> {
        private final Function<String, SearchQuery> equal;
        private final Function<String, SearchQuery> contains;
        private final Function<SearchSort.Order, SearchSort> sort;

        BuiltIn(String name, Function<String, SearchQuery> equal, Function<String, SearchQuery> contains,
                Function<SearchSort.Order, SearchSort> sort) {
            super(name, sort != null);
            this.equal = equal;
            this.contains = contains;
            this.sort = sort;
        }

        public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
            return V2FieldHandlerHelper.wrapV2Search(operator(equal, "=").apply(value), expressionData);
        }

        public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
            return V2FieldHandlerHelper.wrapV2Search(V2FieldHandlerHelper.joinSingleValueQueries(values, operator(equal, "IN")), expressionData);
        }

        public V2SearchQueryWrapper build(TextExpressionData expressionData, String value) {
            return V2FieldHandlerHelper.wrapV2Search(operator(contains, "~").apply(value), expressionData);
        }

        public FieldOrder buildOrder(OrderDirection direction) {
            return sort == null ? super.buildOrder(direction)
                    : new V2SearchSortWrapper(sort.apply(direction == OrderDirection.DESC ? SearchSort.Order.DESCENDING : SearchSort.Order.ASCENDING));
        }

        private Function<String, SearchQuery> operator(Function<String, SearchQuery> query, String op) {
            if (query == null) {
                throw new IllegalArgumentException("CQL: field " + getFieldName() + " does not take " + op);
            }
            return query;
        }
    }

    /** Parses CQL: clauses field op value (= != ~ !~ < <= > >=, [NOT] IN (...)), AND, OR, NOT, ( ), then ORDER BY field [ASC|DESC]. */
    public static Parsed parse(String cql) {
        Cql parser = new Cql(cql, Host.get());
        SearchQuery query = parser.or();
        SearchSort sort = null;
        if (parser.keyword("ORDER")) {
            parser.expectKeyword("BY");
            FieldModule field = parser.field();
            OrderDirection direction = parser.keyword("DESC") ? OrderDirection.DESC : OrderDirection.ASC;
            if (direction == OrderDirection.ASC) {
                parser.keyword("ASC");
            }
            FieldOrder order = call(field.plugin(), () -> field.handler().buildOrder(direction));
            sort = order instanceof V2SearchSortWrapper ? ((V2SearchSortWrapper) order).getSort() : null;
            // Only the first ORDER BY field sets the sort: further fields and their ASC or DESC
            // are read and then ignored, whereas CQL itself sorts by each listed field in turn.
            while (parser.accept(",")) {
                parser.field();
                if (!parser.keyword("ASC")) {
                    parser.keyword("DESC");
                }
            }
        }
        if (parser.next < parser.tokens.size()) {
            throw new IllegalArgumentException("CQL: unexpected " + parser.tokens.get(parser.next));
        }
        return new Parsed(query, sort);
    }

    private boolean accept(String token) {
        if (next < tokens.size() && tokens.get(next).equals(token)) {
            next++;
            return true;
        }
        return false;
    }

    private boolean keyword(String word) {
        if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(word)) {
            next++;
            return true;
        }
        return false;
    }

    private void expectKeyword(String word) {
        if (!keyword(word)) {
            throw new IllegalArgumentException("CQL: " + word + " expected");
        }
    }

    private SearchQuery or() {
        List<SearchQuery> any = new ArrayList<>();
        do {
            any.add(and());
        } while (keyword("OR"));
        return any.size() == 1 ? any.get(0) : new BooleanQuery(Set.of(), any, Set.of());
    }

    private SearchQuery and() {
        List<SearchQuery> all = new ArrayList<>();
        do {
            all.add(not());
        } while (keyword("AND"));
        return all.size() == 1 ? all.get(0) : new BooleanQuery(all, Set.of(), Set.of());
    }

    private SearchQuery not() {
        if (keyword("NOT")) {
            return new BooleanQuery(Set.of(), Set.of(), Set.of(not()));
        }
        if (accept("(")) {
            SearchQuery query = or();
            if (!accept(")")) {
                throw new IllegalArgumentException("CQL: ) expected");
            }
            return query;
        }
        return clause();
    }

    private FieldModule field() {
        if (next >= tokens.size()) {
            throw new IllegalArgumentException("CQL: a field is missing");
        }
        String name = tokens.get(next++);
        FieldModule field = fields.get(name.toLowerCase(Locale.ROOT));
        if (field == null) {
            throw new IllegalArgumentException("CQL: no field " + name);
        }
        return field;
    }

    @SuppressWarnings("unchecked")
    private SearchQuery clause() {
        FieldModule field = field();
        BaseFieldHandler handler = field.handler();
        String op = next < tokens.size() ? tokens.get(next++) : "";
        boolean notIn = op.equalsIgnoreCase("NOT") && keyword("IN");
        V2SearchQueryWrapper built;
        if (notIn || op.equalsIgnoreCase("IN")) {
            List<String> values = new ArrayList<>();
            if (!accept("(")) {
                throw new IllegalArgumentException("CQL: ( expected after IN");
            }
            do {
                values.add(value());
            } while (accept(","));
            if (!accept(")")) {
                throw new IllegalArgumentException("CQL: ) expected");
            }
            SetExpressionData data = new SetExpressionData(notIn ? SetExpressionData.Operator.NOT_IN : SetExpressionData.Operator.IN);
            built = call(field.plugin(), () -> ((EqualityFieldHandler<String, V2SearchQueryWrapper>) takes(handler, EqualityFieldHandler.class, op))
                    .build(data, values));
        } else {
            String value = value();
            built = call(field.plugin(), () -> switch (op) {
                case "=", "!=" -> ((EqualityFieldHandler<String, V2SearchQueryWrapper>) takes(handler, EqualityFieldHandler.class, op))
                        .build(new EqualityExpressionData(op.equals("=") ? EqualityExpressionData.Operator.EQUALS
                                : EqualityExpressionData.Operator.NOT_EQUALS), value);
                case "~", "!~" -> ((TextFieldHandler<V2SearchQueryWrapper>) takes(handler, TextFieldHandler.class, op))
                        .build(new TextExpressionData(op.equals("~") ? TextExpressionData.Operator.CONTAINS
                                : TextExpressionData.Operator.NOT_CONTAINS), value);
                case "<", "<=", ">", ">=" -> ((RangeFieldHandler<String, V2SearchQueryWrapper>) takes(handler, RangeFieldHandler.class, op))
                        .build(new RangeExpressionData(switch (op) {
                            case "<" -> RangeExpressionData.Operator.LESS_THAN;
                            case "<=" -> RangeExpressionData.Operator.LESS_THAN_OR_EQUALS;
                            case ">" -> RangeExpressionData.Operator.GREATER_THAN;
                            default -> RangeExpressionData.Operator.GREATER_THAN_OR_EQUALS;
                        }), value);
                default -> throw new IllegalArgumentException("CQL: no operator " + op);
            });
        }
        return built.getQuery();
    }

    private static Object takes(BaseFieldHandler handler, Class<?> type, String op) {
        if (!type.isInstance(handler)) {
            throw new IllegalArgumentException("CQL: field " + handler.getFieldName() + " does not take " + op);
        }
        return handler;
    }

    /** A value: "text", 'text', a word, or a function: currentUser(), now("-2d") (m h d w M y). */
    private String value() {
        if (next >= tokens.size()) {
            throw new IllegalArgumentException("CQL: a value is missing");
        }
        String token = tokens.get(next++);
        if (token.startsWith("\"")) {
            return token.substring(1);
        }
        if (!accept("(")) {
            return token;
        }
        String argument = accept(")") ? "" : value();
        if (!argument.isEmpty() && !accept(")")) {
            throw new IllegalArgumentException("CQL: ) expected");
        }
        // Only currentUser() and now() are known here, so any other function name fails as
        // unknown; CQL itself also offers functions such as startOfDay(), endOfMonth() and
        // currentSpace().
        switch (token) {
            case "currentUser":
                if (AuthenticatedUserThreadLocal.get() == null) {
                    throw new IllegalArgumentException("CQL: currentUser() needs a user");
                }
                return AuthenticatedUserThreadLocal.get().getName();
            case "now":
                Calendar now = Calendar.getInstance();
                Matcher offset = Pattern.compile("([+-]?\\d+)([mhdwMy])").matcher(argument.trim());
                if (offset.matches()) {
                    now.add(switch (offset.group(2)) {
                        case "m" -> Calendar.MINUTE;
                        case "h" -> Calendar.HOUR_OF_DAY;
                        case "d" -> Calendar.DAY_OF_MONTH;
                        case "w" -> Calendar.WEEK_OF_YEAR;
                        case "M" -> Calendar.MONTH;
                        default -> Calendar.YEAR;
                    }, Integer.parseInt(offset.group(1)));
                } else if (!argument.isBlank()) {
                    throw new IllegalArgumentException("CQL: now() takes an offset such as \"-2d\"");
                }
                return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now.getTime());
            default:
                throw new IllegalArgumentException("CQL: no function " + token + "()");
        }
    }

    private static <T> T call(Plugin plugin, Callable<T> work) {
        try {
            return plugin == null ? work.call() : plugin.call(work);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET /rest/api/search?cql=&start=&limit=: what the user may view, in the content API's shape. */
    static void search(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Host host = Host.get();
        int start = request.getParameter("start") == null ? 0 : Integer.parseInt(request.getParameter("start"));
        int limit = request.getParameter("limit") == null ? 25 : Integer.parseInt(request.getParameter("limit"));
        ObjectNode answer = ContentApi.JSON.createObjectNode();
        try {
            String cql = request.getParameter("cql");
            if (cql == null || cql.isBlank()) {
                throw new IllegalArgumentException("CQL: the cql parameter is needed");
            }
            Parsed parsed = parse(cql);
            Index.Results results = (Index.Results) host.index.search(new ContentSearch(parsed.query(), parsed.sort(),
                    SiteSearchPermissionsSearchFilter.getInstance(), new SubsetResultFilter(start, limit)));
            ArrayNode found = answer.putArray("results");
            for (ContentEntityObject content : host.index.<ContentEntityObject>convertToEntities(results, SearchManager.EntityVersionPolicy.LATEST_VERSION)) {
                found.addObject().put("entityType", "content").put("title", content.getTitle()).put("url", content.getUrlPath())
                        .set("content", ContentApi.content(content));
            }
            answer.put("start", start).put("limit", limit).put("size", found.size()).put("totalSize", results.total());
        } catch (IllegalArgumentException | InvalidSearchException e) {
            response.setStatus(400);
            answer.removeAll();
            answer.put("statusCode", 400).put("message", e.getMessage());
        }
        response.setContentType("application/json;charset=UTF-8");
        ContentApi.JSON.writeValue(response.getWriter(), answer);
    }
}
