package com.velremex.inject;

/**
 * Indicates that the implementer can handle member injections.
 *
 * @param <T> type of the instance whose members are injected
 */
public interface MembersInjector<T> {
  /**
   * AbstractBaseModule provides this through its autoWire method; any value autoWire returns is
   * discarded.
   */
  void injectMembers(T instance);
}
