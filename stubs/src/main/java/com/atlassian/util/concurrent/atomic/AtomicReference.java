// Stand-in for the Atlassian concurrency library: a reference that threads may set and read.
package com.atlassian.util.concurrent.atomic;

public class AtomicReference<V> extends java.util.concurrent.atomic.AtomicReference<V> {
    public AtomicReference() {
    }

    public AtomicReference(V initialValue) {
        super(initialValue);
    }
}
