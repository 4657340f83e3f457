// Stand-in for Confluence's HTML differ: the changes between two versions of content, marked in HTML.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.diff.Differ;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.util.List;

public class HtmlDiffer implements Differ {
    /** The right body, with removed words of the left marked diff-html-removed and added ones diff-html-added. */
    public String diff(ContentEntityObject left, ContentEntityObject right) {
        List<String> from = Merge.tokens(left.getBodyAsString());
        List<String> to = Merge.tokens(right.getBodyAsString());
        StringBuilder out = new StringBuilder("<div class=\"diff\">");
        int position = 0;
        for (AbstractDelta<String> delta : DiffUtils.diff(from, to).getDeltas()) {
            int start = delta.getSource().getPosition();
            for (int i = position; i < start; i++) {
                out.append(from.get(i));
            }
            mark(out, delta.getSource().getLines(), "diff-html-removed", false);
            mark(out, delta.getTarget().getLines(), "diff-html-added", true);
            position = start + delta.getSource().size();
        }
        for (int i = position; i < from.size(); i++) {
            out.append(from.get(i));
        }
        return out.append("</div>").toString();
    }

    /** Words are wrapped in a span of the class; tags are kept when added and dropped when removed. */
    private static void mark(StringBuilder out, List<String> tokens, String cssClass, boolean keepTags) {
        for (String token : tokens) {
            if (token.startsWith("<")) {
                if (keepTags) {
                    out.append(token);
                }
            } else if (!token.isBlank()) {
                out.append("<span class=\"").append(cssClass).append("\">").append(token).append("</span>");
            } else {
                out.append(token);
            }
        }
    }
}
