package com.velremex.inject;

/** Dependency injection service. */
public interface Module {
  /**
   * Gets the instance.
   *
   * @param type interface/concrete type
   * @return instance
   */
  <T> T getInstance(Class<T> type);

  /**
   * Gets the instance with the given id (sames as type) and qualifier (same as name).
   *
   * @param key key.
   * @return instance
   */
  <T> T getInstance(Key<T> key);

  /**
   * Checks if the type was declared in `typeMapping`.
   *
   * @param klass class to check.
   * @return true if corresponding instance will be returned.
   */
  <T> boolean accept(Class<T> klass);

  /**
   * Checks if the id-qualifier pair was declared in `typeMapping`.
   *
   * @param key key to check.
   * @return true is corresponding instance will be returned.
   */
  <T> boolean accept(Key<T> key);

  /**
   * Can be used to do any initialization, such as adding `bind`ings. Called by the container
   * when the module is added to it.
   */
  void initialize();

  /**
   * Called after initialize for each of the modules -- allows each can perform any work that
   * requires all of the modules in all namespaces to have already been initialized
   */
  void afterInitialize();

  /**
   * Sets the parent module of this module. This method is called by the container once the supplied
   * module instance has been added to it. The child will perform a safety check that the new parent
   * is different from the child, but that's the extent of the contract between the child and the
   * containing parent
   *
   * @param parent This supplied <code>parent</code> must eventually reference the child in its
   *               internal collection of modules (otherwise the child will never be able to access
   *               objects in that parent). The child will configure itself by passing in the parent.
   */
  void setParent(Module parent);

  /**
   * Shutdown the module.
   */
  void shutDown();
}
