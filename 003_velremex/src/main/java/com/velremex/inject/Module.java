package com.velremex.inject;

/**
 * Contract for resolving instances by class or key, checking bindings, lifecycle hooks and linking
 * a fallback parent.
 */
public interface Module {
    <T> T getInstance(Class<T> type);

    <T> T getInstance(Key<T> key);

    <T> boolean accept(Class<T> klass);

    <T> boolean accept(Key<T> key);

    void initialize();

    void afterInitialize();

    void setParent(Module parent);

}
