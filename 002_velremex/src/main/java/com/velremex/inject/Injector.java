package com.velremex.inject;

/**
 * Injector gets instances of requested classes.
 */
public interface Injector {

  /**
   * Retrieves an object of the requested class type
   *
   * @param klass class of the object you want to retrieve
   * @param <T> type of the object you want to retrieve
   * @return an object of the requested class type
   */
  <T> T getInstance(Class<T> klass);
}
