/*
 * Stand-in for com.github.dmstocking:support-optional (a backport of java.util.Optional), which no
 * registry here serves. Only the members the app calls.
 */
package com.github.dmstocking.optional.java.util;

import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Without equals, two Optionals holding equal values compare unequal here, unlike
 * java.util.Optional.
 */
public final class Optional<T> {

    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        if (value == null) throw new NullPointerException();
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) throw new NoSuchElementException("No value present");
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) consumer.accept(value);
    }

    public void ifPresentOrElse(Consumer<? super T> consumer, Runnable emptyAction) {
        if (value != null) consumer.accept(value);
        else emptyAction.run();
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        return value == null ? empty() : ofNullable(mapper.apply(value));
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> flatMap(Function<? super T, Optional<U>> mapper) {
        // A mapper returning null yields null here, where java.util.Optional throws
        // NullPointerException.
        return value == null ? empty() : mapper.apply(value);
    }
}
