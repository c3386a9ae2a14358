package com.velremex.inject;

import com.velremex.log.Log;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A container for one or more DI modules that provides functionality for initializing, retrieving, de-initializing, and managing DI modules */
public class Container implements Module {
  private static final Log log = Log.getLogger(Container.class);
  /**
   * Insertion order decides which module wins when several accept the same key.
   */
  public List<Module> moduleList = new ArrayList<>();

  /**
   * Adds the supplied DI module to the container, initializes the module and sets this
   * container as its parent
   *
   * @param module a module instance
   * @return this container instance
   */
  public Container addModule(Module module) {
    moduleList.add(module);
    // initialize runs before setParent, so bindings added during initialize cannot yet resolve
    // through the container.
    module.initialize();
    // Unbound lookups in the module now fall back to every module in this container.
    module.setParent(this);
    return this;
  }

  /**
   * For a supplied class type, retrieves the object from the first added module that accepts
   * that type.
   *
   * @param type class type
   * @return instance associated with that type
   */
  @Override
  public <T> T getInstance(Class<T> type) {
    return getInstance(Key.get(type));
  }

  /**
   * Retrieves the object from the first added module that accepts the supplied key. Throws if
   * no module yields an object for the key.
   *
   * @param key the key type of the object to retrieve
   * @param <T> the type of the object to retrieve
   * @return the object that the module container has associated with the supplied key
   */
  @Override
  public <T> T getInstance(Key<T> key) {
    // Modules are asked in insertion order, and the stream stops at the first accepting one. If
    // that module returns null, findFirst throws NullPointerException before the check below.
    final T object =
        moduleList
            .stream()
            .filter(module -> module.accept(key))
            .map(module -> module.getInstance(key))
            .findFirst()
            .orElse(null);
    // Reached when no module accepts the key.
    if (object == null) {
      throw new AppStateException(ErrorCode.INJECT_UNSUPPORTED_TYPE, "Unsupported type: " + key);
    }
    return object;
  }

  /**
   * Whether the container let's you get an instance for the corresponding Class.
   *
   * @param klass class of the object.
   * @return true if container will return the corresponding instance.
   */
  @Override
  public boolean accept(Class klass) {
    return moduleList.stream().anyMatch(module -> module.accept(klass));
  }

  @Override
  public <T> boolean accept(Key<T> key) {
    return moduleList.stream().anyMatch(module -> module.accept(key));
  }

  /**
   * We don't need to intialize a container... each child is initialized when it is added
   */
  @Override
  public void initialize() {
    // not used by the container logic
  }

  /**
   * Give each of the children the opportunity to do additional work after initialization
   */
  @Override
  public void afterInitialize() {
    // Modules run in the order they were added.
    for (Module module : moduleList) {
      module.afterInitialize();
    }
  }

  /**
   * we don't need to set the parent of a container... we instead addModules...  if we throw an
   * exception here, it'll be user unfriendly, so proceed quietly with a comment
   *
   * @param parent the parent module to set for the supplied module
   */
  @Override
  public void setParent(Module parent) {
    // this is a no-op for the container.
  }


  /**
   * De-initializes the container and all of its modules
   */
  @Override
  public void shutDown() {
    for (Module module : moduleList) {
      // One failing module does not stop the others from shutting down.
      try {
        module.shutDown();
      } catch (Exception e) {
        log.info("Ignoring exception during shutdown", e);
      }
    }
    // After clearing, every lookup fails with INJECT_UNSUPPORTED_TYPE.
    moduleList.clear();
    log.warn("Container shutdown");
  }


  public interface Names {

    /**
     * Converts a String into a Named
     *
     * @param value the String to convert to a Named
     * @return the Named corresponding to the supplied String
     */
    public static Named named(String value) {
      return new NamedImpl(value);
    }

    /**
     * Binds each property value as a String, named by its property key, in a recipient module
     *
     * @param module     recipient module
     * @param properties properties to add
     */
    public static void addProperties(AbstractBaseModule module, Map<String, String> properties) {
      for (Map.Entry<String, String> entry : properties.entrySet()) {
        // Each value is bound as a String under its property name. A name that is already bound
        // throws, and the remaining entries are not added.
        module.bind(Key.get(String.class, named(entry.getKey())), entry.getValue());
      }
    }
  }


}
