package com.velremex.inject;

import java.lang.annotation.Annotation;

/**
 * A Named built from a String; equal to any Named annotation with the same value, as the
 * contract of {@link Annotation} requires.
 */
public class NamedImpl implements Named {

    private final String value;

    public NamedImpl(String value) {
        if (value == null) {
            throw new NullPointerException("name");
        }
        this.value = value;
    }

    @Override
    public String value() {
        return value;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return Named.class;
    }

    @Override
    public int hashCode() {
        // This is specified in java.lang.Annotation.
        return (127 * "value".hashCode()) ^ value.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Named && value.equals(((Named) o).value());
    }

    @Override
    public String toString() {
        return "@" + Named.class.getName() + "(value=" + value + ")";
    }
}
