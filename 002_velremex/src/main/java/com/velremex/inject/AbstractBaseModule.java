package com.velremex.inject;

import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/** Reflection-based injection service. */
public abstract class AbstractBaseModule implements Module {
  private static final Log log = Log.getLogger(AbstractBaseModule.class);

  /**
   * A value is a Class, a Supplier, or a ready instance. On first lookup a Class or Supplier is
   * replaced by the object it produces, so each key yields one shared object per module.
   */
  private final Map<Key, Object> typeMapping = new HashMap<>();
  /**
   * The parent is consulted only for keys not bound in this module.
   */
  private Module parent;

  /** Track wire-in-progress to handle circular dependency. */
  private Set<Object> wireInProgress;

  public AbstractBaseModule() {
    // Requesting MembersInjector returns a callback that runs this module's autoWire on any
    // object. Because this binding exists from construction, binding MembersInjector again throws.
    typeMapping.put(Key.get(MembersInjector.class), (MembersInjector<Object>) this::autoWire);
    // Membership uses the instances' equals and hashCode, so equal objects count as the same
    // wiring.
    wireInProgress = new LinkedHashSet<>();
  }

  @Override
  public <T> T getInstance(Class<T> type) {
    return getInstance(Key.get(type));
  }

  @Override
  public <T> T getInstance(Key<T> key) {
    T returnValue = searchInstance(key);
    // Every lookup wires the result, so @Inject methods on a cached instance run again each time
    // it is fetched.
    return autoWire(returnValue);
  }

  public <T> T searchInstance(Key<T> key) {
    log.trace("Loading: {}", key);
    if (typeMapping.containsKey(key)) {
      return construct(key);
    }
    if (parent != null) {
      // An unbound key is resolved by the parent, e.g. a Container, which asks its modules in
      // order.
      return parent.getInstance(key);
    }
    // Reached only when the key is unbound here and there is no parent.
    throw new AppArgumentException(
        ErrorCode.INJECT_MISSING_MODULE,
        "Object/Class missing in the module hierarchy. Ensure it has been `bind`ed - " + key);
  }

  /**
   * Creates an instance based on the key type.
   *
   * @param key Key of the type, with @named (if any).
   * @param <T> type parameter.
   * @return constructed instance
   */
  private <T> T construct(Key<T> key) {
    T returnValue = (T) typeMapping.get(key);
    // A bound Class is instantiated once and the object replaces the class in the map.
    if (returnValue instanceof Class) {
      log.trace("Creating a new instance using default constructor");
      returnValue = instantiate((Class<T>) returnValue);
      typeMapping.put(key, returnValue);
    } else if (returnValue instanceof Supplier) {
      log.trace("Supplier<T> for creating object");
      // The Supplier is called at most once; its result, even null, is cached.
      returnValue = ((Supplier<T>) returnValue).get();
      typeMapping.put(key, returnValue);
    }
    return returnValue;
  }

  @Override
  public <T> boolean accept(Class<T> klass) {
    // Only this module's bindings are checked, never the parent's.
    return typeMapping.containsKey(Key.get(klass));
  }

  @Override
  public <T> boolean accept(Key<T> key) {
    return typeMapping.containsKey(key);
  }

  /**
   * Create a new instance.
   *
   * @param klass type
   * @param <T> parameter type
   * @return instance
   */
  public <T> T instantiate(Class<T> klass) {
    Constructor<T> constructor = findDefaultConstructor(klass);
    if (constructor == null) {
      throw new AppStateException(
          ErrorCode.INJECT_MISSING_CONSTRUCTOR,
          "Default constructor missing for class: " + klass.getName());
    }

    try {
      // An exception thrown by the constructor arrives wrapped in InvocationTargetException and is
      // rethrown as AppStateException.
      return constructor.newInstance();
    } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
      throw new AppStateException(
          "Unable to invoke default constructor on class: " + klass.getName(), e);
    }
  }

  /**
   * Finds parameter-less constructor.
   *
   * @param klass type
   * @param <T> parameter type
   * @return constructor
   */
  public <T> Constructor<T> findDefaultConstructor(Class<T> klass) {
    // getConstructors returns only public constructors, so a class whose no-arg constructor is not
    // public fails with INJECT_MISSING_CONSTRUCTOR.
    Constructor<T>[] constructors = (Constructor<T>[]) klass.getConstructors();
    return Arrays.stream(constructors)
        .filter(constructor -> constructor.getParameterCount() == 0)
        .findFirst()
        .orElse(null);
  }

  /**
   * Performs wiring for the given object.
   *
   * @param instance object for which dependencies must be injected.
   * @return instance with all the dependencies automatically injected.
   */
  public <T> T autoWire(T instance) {
    // An instance already being wired is returned untouched. This breaks A→B→A cycles, leaving the
    // inner reference only partly wired.
    if (instance == null || isWireInProgress(instance)) {
      return instance;
    }
    startAutoWire(instance);
    try {
      // getMethods covers public methods, inherited ones included, so only public @Inject methods
      // are called. Their order is not defined.
      final Method[] methods = instance.getClass().getMethods();
      Arrays.stream(methods)
          .filter(method -> method.isAnnotationPresent(Inject.class))
          .forEach(method -> inject(instance, method));
    } finally {
      endAutoWire(instance);
    }
    return instance;
  }

  private <T> void inject(T instance, Method method) {
    // An @Inject method must take exactly one argument.
    if (method.getParameterCount() != 1) {
      throw new AppArgumentException(
          ErrorCode.INJECT_INCORRECT_ARGUMENT_COUNT,
          "Expected exactly one argument. Found: "
              + method.getParameterCount()
              + ". "
              + "Method: "
              + method.getName()
              + " Class: "
              + method.getDeclaringClass().getName());
    }
    Key key = injectionParameterKey(method);
    // This goes through getInstance, so the dependency may come from the parent and is itself
    // autowired.
    Object injectionParameter = getInstance(key);
    // Missing keys already throw during lookup, so null means the binding itself produced null.
    if (injectionParameter == null) {
      throw new AppArgumentException(
          ErrorCode.NULL_VALUE,
          "No matching instance found for "
              + method.getDeclaringClass()
              + "."
              + method.getName()
              + ". Require type: "
              + key);
    }

    try {
      log.trace(
          "injecting {} for {}#{}",
          key,
          method.getDeclaringClass(),
          method.getName());
      method.invoke(instance, injectionParameter);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new AppStateException("Dependency injection failure.", e);
    }
  }

  public <T> Key<T> injectionParameterKey(Method method) {
    // The key uses the erased parameter class, so generic variants of one type share a key.
    final Class<T> parameterType = (Class<T>) method.getParameterTypes()[0];
    // With @Named, the key matches only a binding made with an equal qualifier.
    if (method.isAnnotationPresent(Named.class)) {
      final Named named = method.getAnnotation(Named.class);
      return Key.get(parameterType, named);
    }
    return Key.get(parameterType);
  }

  /**
   * Checks if the wire-in-progress.
   *
   * @param instance object on which wiring is done.
   * @return true if the wiring is in progress.
   */
  public <T> boolean isWireInProgress(T instance) {
    return wireInProgress.contains(instance);
  }

  /** Start the auto-wire. */
  public <T> void startAutoWire(T instance) {
    wireInProgress.add(instance);
  }

  /** End the state of auto-wire. */
  public <T> void endAutoWire(T instance) {
    log.trace("dependencies injected for {}", instance.getClass().getCanonicalName());
    wireInProgress.remove(instance);
  }

  /**
   * Map the dependency
   *
   * @param type interface/tye
   * @param implementation implementation/concrete type
   */
  public <T> void bind(Class<T> type, Class<? extends T> implementation) {
    // The class is stored and instantiated on first lookup through its public no-arg constructor.
    Key<T> key = Key.get(type);
    assertNotPresent(key);
    typeMapping.put(key, implementation);
  }

  /**
   * Map the dependency.
   *
   * @param type interface/type
   * @param implementation implementation as an instance
   */
  public <T> void bind(Class<T> type, T implementation) {
    final Key<T> key = Key.get(type);
    assertNotPresent(key);
    typeMapping.put(key, implementation);
  }

  /**
   * Bind the given instance for the given key.
   *
   * @param key key.
   * @param implementation instance
   */
  public <T> void bind(Key<T> key, T implementation) {
    assertNotPresent(key);
    typeMapping.put(key, implementation);
  }

  /**
   * Map the dependency.
   *
   * @param type interface/tye
   * @param factoryMethod a supplier to construct the instance.
   */
  public <T> void bind(Class<T> type, Supplier<T> factoryMethod) {
    final Key<T> key = Key.get(type);
    assertNotPresent(key);
    // The supplier runs lazily, on the first lookup of this key.
    typeMapping.put(key, factoryMethod);
  }

  /**
   * Every bind overload rejects a key already present, including the MembersInjector key bound in
   * the constructor.
   */
  public void assertNotPresent(Key key) {
    if (typeMapping.containsKey(key)) {
      throw new AppArgumentException(
          ErrorCode.INJECT_CLASS_ALREADY_REGISTERED,
          key + " is already registered for " + typeMapping.get(key));
    }
  }

  @Override
  public void setParent(Module parent) {
    // Only a direct self-reference is rejected.
    if (parent == this) {
      throw new AppArgumentException("parent can't be same object");
    }
    this.parent = parent;
  }

  @Override
  public void afterInitialize() {}

  @Override
  public void shutDown() {}
}
