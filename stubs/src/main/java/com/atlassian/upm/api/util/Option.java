// Stand-in for the UPM API: a value that may be absent.
package com.atlassian.upm.api.util;

import java.util.function.Function;
import java.util.function.Supplier;

public abstract class Option<A> {
    private static final Option<Object> NONE = new Option<>() {
        public boolean isDefined() {
            return false;
        }

        public Object get() {
            throw new IllegalStateException("none");
        }
    };

    public static <A> Option<A> option(A value) {
        return value == null ? none() : some(value);
    }

    public static <A> Option<A> some(A value) {
        return new Option<>() {
            public boolean isDefined() {
                return true;
            }

            public A get() {
                return value;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public abstract boolean isDefined();

    public abstract A get();

    public A getOrElse(A orElse) {
        return isDefined() ? get() : orElse;
    }

    public A getOrElse(Supplier<? extends A> supplier) {
        return isDefined() ? get() : supplier.get();
    }

    public <B> Option<B> map(Function<? super A, B> f) {
        return isDefined() ? option(f.apply(get())) : none();
    }
}
