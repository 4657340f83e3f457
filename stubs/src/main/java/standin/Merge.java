// Stand-in for Confluence's three-way merge of storage format content.
package standin;

import com.atlassian.confluence.util.diffs.MergeResult;
import com.atlassian.confluence.util.diffs.Merger;
import com.atlassian.confluence.util.diffs.MergerManager;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Merges token by token (tags, CDATA sections, words, white space): changes of either side to parts of
 * the base that the other side left alone are both kept; where both sides changed the same part
 * differently, that is a conflict and the right side's text is kept.
 */
public class Merge implements MergerManager, Merger {
    private static final Pattern TOKEN = Pattern.compile("<!\\[CDATA\\[.*?]]>|<[^>]*>|[^<\\s]+|\\s+", Pattern.DOTALL);

    public Merger getMerger() {
        return this;
    }

    public MergeResult mergeContent(String base, String left, String right) {
        List<String> baseTokens = tokens(base);
        List<Change> changes = new ArrayList<>();
        for (AbstractDelta<String> delta : DiffUtils.diff(baseTokens, tokens(left)).getDeltas()) {
            changes.add(new Change(delta, true));
        }
        for (AbstractDelta<String> delta : DiffUtils.diff(baseTokens, tokens(right)).getDeltas()) {
            changes.add(new Change(delta, false));
        }
        changes.sort((a, b) -> a.start != b.start ? Integer.compare(a.start, b.start) : Integer.compare(a.end, b.end));

        StringBuilder merged = new StringBuilder();
        boolean conflicts = false;
        int position = 0;
        for (int i = 0; i < changes.size(); ) {
            int start = changes.get(i).start;
            int end = changes.get(i).end;
            List<Change> group = new ArrayList<>();
            while (i < changes.size() && (group.isEmpty() || overlaps(changes.get(i), start, end))) {
                Change change = changes.get(i++);
                group.add(change);
                end = Math.max(end, change.end);
            }
            String leftText = apply(baseTokens, start, end, group, true);
            String rightText = apply(baseTokens, start, end, group, false);
            boolean leftChanged = group.stream().anyMatch(c -> c.left);
            boolean rightChanged = group.stream().anyMatch(c -> !c.left);
            join(merged, baseTokens, position, start);
            if (leftChanged && rightChanged && !leftText.equals(rightText)) {
                conflicts = true;
            }
            merged.append(rightChanged ? rightText : leftText);
            position = end;
        }
        join(merged, baseTokens, position, baseTokens.size());
        boolean hasConflicts = conflicts;
        String content = merged.toString();
        return new MergeResult() {
            public boolean hasConflicts() {
                return hasConflicts;
            }

            public String getMergedContent() {
                return content;
            }
        };
    }

    private static boolean overlaps(Change change, int start, int end) {
        return change.start < end || (change.start == end && (change.start == change.end || start == end));
    }

    /** The base tokens from start to end with one side's changes of the group applied. */
    private static String apply(List<String> base, int start, int end, List<Change> group, boolean left) {
        StringBuilder out = new StringBuilder();
        int position = start;
        for (Change change : group) {
            if (change.left == left) {
                join(out, base, position, change.start);
                change.replacement.forEach(out::append);
                position = change.end;
            }
        }
        join(out, base, position, end);
        return out.toString();
    }

    private static void join(StringBuilder out, List<String> tokens, int from, int to) {
        for (int i = from; i < to; i++) {
            out.append(tokens.get(i));
        }
    }

    static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text == null ? "" : text);
        while (m.find()) {
            tokens.add(m.group());
        }
        return tokens;
    }

    private static final class Change {
        final int start;
        final int end;
        final List<String> replacement;
        final boolean left;

        Change(AbstractDelta<String> delta, boolean left) {
            this.start = delta.getSource().getPosition();
            this.end = start + delta.getSource().size();
            this.replacement = delta.getTarget().getLines();
            this.left = left;
        }
    }
}
