package com.velremex.inject;

public interface Module {
    <T> T getInstance(Class<T> clazz);

    <T> T getInstance(Key<T> type);

    <T> boolean accept(Class<T> type);

    <T> boolean accept(Key<T> type);

    /**
     * Container.addModule calls this before setParent, so no parent is set yet.
     */
    void initialize();

    void afterInitialize();

    void setParent(Module module);

}
