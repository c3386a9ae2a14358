package com.velremex.inject;

import java.util.Objects;

/** Key used for mapping a type to instances. */
public class Key<T> {
  /** class. */
  private Class<T> klass;

  /** Named qualifier. */
  private Named named;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final Key<?> key = (Key<?>) o;
    // A class with a qualifier and the same class without one are different keys.
    return Objects.equals(klass, key.klass) && Objects.equals(named, key.named);
  }

  @Override
  public int hashCode() {
    return Objects.hash(klass, named);
  }

  @Override
  public String toString() {
    // klass must be set, or getName throws NullPointerException.
    return "Key{"
        + "class="
        + klass.getName()
        + ", @named="
        + (named != null ? named.value() : "null")
        + '}';
  }

  /**
   * Key without qualifier.
   *
   * @param klass class
   * @return key
   */
  public static <T> Key<T> get(Class<T> klass) {
    final Key<T> key = new Key<>();
    key.klass = klass;
    return key;
  }

  /**
   * Key with named qualifier.
   *
   * @param klass class
   * @param named named qualifier
   * @return key
   */
  public static <T> Key<T> get(Class<T> klass, Named named) {
    final Key<T> key = new Key<>();
    key.klass = klass;
    key.named = named;
    return key;
  }
}
