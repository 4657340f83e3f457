// Stand-in for the Atlassian fugue library: a value that may be absent.
package com.atlassian.fugue;

import java.util.function.Function;

public abstract class Option<A> {
    private static final Option<Object> NONE = new Option<>() {
        public Object get() {
            throw new java.util.NoSuchElementException();
        }

        public boolean isDefined() {
            return false;
        }
    };

    public static <A> Option<A> some(A value) {
        // A new instance per call with no equals: unlike fugue, two Somes of equal values compare
        // unequal.
        return new Option<>() {
            public A get() {
                return value;
            }

            public boolean isDefined() {
                return true;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public static <A> Option<A> option(A value) {
        return value == null ? none() : some(value);
    }

    public abstract A get();

    public abstract boolean isDefined();

    public A getOrElse(A other) {
        return isDefined() ? get() : other;
    }

    public <B> Option<B> map(Function<? super A, ? extends B> f) {
        return isDefined() ? option(f.apply(get())) : none();
    }
}
