// Stand-in for Confluence's plugin system: the kinds of plugin modules the host serves.
package standin;

import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.plugin.web.Condition;

import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.Servlet;

public final class Modules {
    private Modules() {
    }

    public record MacroModule(Plugin plugin, String name, Macro macro) {
    }

    /** A transformer in one of the chains storageToView, storageToEditor, editorToStorage. */
    public record TransformerModule(Plugin plugin, String chain, Transformer transformer) {
    }

    public record ActionModule(Plugin plugin, String namespace, String name, Class<?> actionClass, String method,
                               Map<String, Result> results) {
        public String path() {
            return (namespace.endsWith("/") ? namespace : namespace + "/") + name + ".action";
        }
    }

    public record Result(String type, String location) {
    }

    /** Conditions all must pass (or one, for OR); each may be inverted. */
    public record Conditions(boolean or, List<Object> conditions) {
    }

    public record ConditionRef(Condition condition, boolean invert) {
    }

    public record WebItemModule(Plugin plugin, String key, String section, int weight, String label, String link,
                                Conditions conditions) {
    }

    public record ServletModule(Plugin plugin, String key, List<String> urlPatterns, Servlet servlet) {
    }

    public record FilterModule(Plugin plugin, String key, List<String> urlPatterns, int weight, Filter filter) {
    }

    public record DownloadResource(Plugin plugin, String name, String location) {
    }
}
