// Stand-in for Confluence: a label on content.
package com.atlassian.confluence.labels;

import java.io.Serializable;
import java.util.Objects;

public class Label implements Serializable {
    private final String name;
    private final Namespace namespace;

    public Label(String name) {
        this(name, Namespace.GLOBAL);
    }

    public Label(String name, Namespace namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Label && ((Label) o).name.equals(name) && ((Label) o).namespace.equals(namespace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, namespace);
    }

    @Override
    public String toString() {
        return name;
    }
}
