// Stand-in for Confluence: the pages being rendered through includes, innermost last.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayDeque;
import java.util.Deque;

public class ContentIncludeStack {
    private static final ThreadLocal<Deque<ContentEntityObject>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static boolean isEmpty() {
        return STACK.get().isEmpty();
    }

    public static void push(ContentEntityObject content) {
        STACK.get().push(content);
    }

    public static ContentEntityObject pop() {
        return STACK.get().pop();
    }

    public static boolean contains(ContentEntityObject content) {
        return STACK.get().contains(content);
    }
}
