// Stand-in for Confluence: the namespace of a label (global, personal, team).
package com.atlassian.confluence.labels;

import java.io.Serializable;

public final class Namespace implements Serializable {
    public static final Namespace GLOBAL = new Namespace("global");
    public static final Namespace PERSONAL = new Namespace("my");
    public static final Namespace TEAM = new Namespace("team");

    private final String prefix;

    private Namespace(String prefix) {
        this.prefix = prefix;
    }

    public static Namespace getNamespace(String prefix) {
        return PERSONAL.prefix.equals(prefix) ? PERSONAL : TEAM.prefix.equals(prefix) ? TEAM : GLOBAL;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return prefix;
    }
}
