/*
 * Stores bindings from keys to a class, a finished object or a Supplier, and resolves them on
 * request. A class or Supplier binding is built and cached the first time it is looked up. Keys
 * not bound here are looked up through the parent module. Each object returned from getInstance
 * goes through autoWire, which calls every public @Inject method with an instance resolved for its
 * single parameter. A set of objects being wired stops recursion on cycles. Each key can be bound
 * once; a second bind throws.
 */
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

@SuppressWarnings("unchecked")
public abstract class AbstractBaseModule implements Module {
	private static final Log log = Log.getLogger(AbstractBaseModule.class);

	/**
	 * Values are a Class (instantiated lazily), a Supplier (called lazily) or a ready object;
	 * construct replaces the first two with the built object, so later lookups return that same
	 * instance.
	 */
	private final Map<Key, Object> typeMapping = new HashMap<>();

	//Optional parent module
	private Module parent;

	private Set<Object> wireInProgress;

	public AbstractBaseModule() {
		// Lets code ask for a MembersInjector to have objects it created itself wired by this
		// module.
		typeMapping.put(Key.get(MembersInjector.class), (MembersInjector<Object>) this::autoWire);
		wireInProgress = new LinkedHashSet<>();
	}

	@Override
	public <T> T getInstance(Class<T> type) {
		return getInstance(Key.get(type));
	}

	@Override
	public <T> T getInstance(Key<T> key) {
		T returnValue = searchInstance(key);
		// Wiring runs on every lookup, including cached objects, so @Inject setters are called
		// again each time an object is fetched.
		return autoWire(returnValue);
	}


	public <T> T searchInstance(Key<T> key) {
		log.trace("Loading: {}", key);

		if (typeMapping.containsKey(key)) {
			return construct(key);

		} else if (null != parent) {
			// The parent's getInstance may already have wired the object; the caller here then
			// wires it again with this module's autoWire.
			return parent.getInstance(key);
		}

		throw new AppArgumentException(ErrorCode.INJECT_MISSING_MODULE, "Object/Class missing in the module hierarchy. Ensure it has been `bind`ed - " + key);
	}

	private <T> T construct(Key<T> key) {
		// A bound object that is neither a Class nor a Supplier is returned as is.
		T returnValue = (T) typeMapping.get(key);
		if (returnValue instanceof Class) {
			log.trace("Creating a new instance using default constructor");
			returnValue = instantiate((Class<T>) returnValue);
			// Storing the created instance over the Class makes the binding behave as a single
			// shared instance from now on.
			typeMapping.put(key, returnValue);

		} else if (returnValue instanceof Supplier) {
			log.trace("Supplier<T> for creating object");
			returnValue = ((Supplier<T>) returnValue).get();
			typeMapping.put(key, returnValue);
		}
		return returnValue;
	}

	@Override
	public <T> boolean accept(Class<T> type) {
		return typeMapping.containsKey(Key.get(type));
	}

	@Override
	public <T> boolean accept(Key<T> key) {
		return typeMapping.containsKey(key);
	}

	/**
	 * Invokes the public no-argument constructor of the given class.
	 *
	 * @param klass indicates the class to be invoked
	 * @return an instance of default constructor.
	 */
	public <T> T instantiate(Class<T> klass) {
		Constructor<T> constructor = findDefaultConstructor(klass);

		if (constructor == null) {
			throw new AppStateException(ErrorCode.INJECT_MISSING_CONSTRUCTOR, "Default constructor missing for class: " + klass.getName());
		}

		try {
			return constructor.newInstance();
		} catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
			throw new AppStateException("Unable to invoke default constructor on class: " + klass.getName(), e);
		}
	}

	public <T> Constructor<T> findDefaultConstructor(Class<T> klass) {
		Constructor<T>[] constructors = (Constructor<T>[]) klass.getConstructors();
		// getConstructors returns only public constructors, so a class whose no-argument
		// constructor is not public yields null and instantiate throws.
		return Arrays.stream(constructors).filter(c -> c.getParameterCount() == 0).findFirst().orElse(null);
	}

	public <T> T autoWire(T instance) {
		// Null passes through unchanged; an object already being wired is returned at once, which
		// ends cycles such as A needs B needs A.
		if (instance == null || isWireInProgress(instance)) {
			return instance;
		}
		startAutoWire(instance);
		try {
			Method[] methods = instance.getClass().getMethods();
			// getMethods includes inherited public methods.
			Arrays.stream(methods).filter(m -> m.isAnnotationPresent(Inject.class)).forEach(m -> inject(instance, m));
		} finally {
			// Runs even when an injection throws, so the object leaves the in-progress set and a
			// later call can try wiring it again.
			endAutoWire(instance);
		}
		return instance;
	}

	private <T> void inject(T instance, Method m) {
		if (m.getParameterCount() != 1) {
			throw new AppArgumentException(ErrorCode.INJECT_INCORRECT_ARGUMENT_COUNT, "Expected exactly one argument. Found: " + m.getParameterCount() + ". Method: " + m.getName() + " Class: " + m.getDeclaringClass().getName());
		}
		Key injectionParameterKey = injectionParameterKey(m);
		// Resolved through getInstance, so the dependency is itself wired before it is passed in,
		// and an unbound key throws there.
		Object injectionParameter = getInstance(injectionParameterKey);

		if (injectionParameter == null) {
			throw new AppArgumentException(ErrorCode.NULL_VALUE, "No matching instance found for " + m.getDeclaringClass() + "." + m.getName() + ". Require type: " + injectionParameterKey);
		}

		try {
			log.trace("injecting {} for {}#{}", injectionParameterKey, m.getDeclaringClass(), m.getName());
			m.invoke(instance, injectionParameter);

		} catch (IllegalAccessException | InvocationTargetException ex) {
			throw new AppStateException("Dependency injection failure.", ex);
		}
	}

	/**
	 * Constructs a Key using the parameter type and the Named qualifier of the Inject setter function. If the method is not
	 * annotated with Named, the Key is created only with the type.
	 *
	 * @param m The setter for injection.
	 * @return the Key to use for autowiring.
	 */
	public <T> Key<T> injectionParameterKey(Method m) {
		Class<T> parameterType = (Class<T>) m.getParameterTypes()[0];
		// For example, a String setter with @Named gets Key.get(String.class, named), the same
		// shape of key that Container.Names.addProperties binds.
		if (m.isAnnotationPresent(Named.class)) {
			Named named = m.getAnnotation(Named.class);
			return Key.get(parameterType, named);
		}
		return Key.get(parameterType);
	}


	public <T> boolean isWireInProgress(T instance) {
		return wireInProgress.contains(instance);
	}

	public <T> void startAutoWire(T instance) {
		wireInProgress.add(instance);
	}

	public <T> void endAutoWire(T instance) {
		log.trace("dependencies injected for {}", instance.getClass().getCanonicalName());
		wireInProgress.remove(instance);
	}

	public <T> void bind(Class<T> type, Class<? extends T> implementation) {
		Key<T> key = Key.get(type);
		assertNotPresent(key);
		typeMapping.put(key, implementation);
	}

	public <T> void bind(Class<T> type, T implementation) {
		Key<T> key = Key.get(type);
		assertNotPresent(key);
		typeMapping.put(key, implementation);
	}

	public <T> void bind(Key<T> key, T implementation) {
		assertNotPresent(key);
		typeMapping.put(key, implementation);
	}

	public <T> void bind(Class<T> type, Supplier<T> factoryMethod) {
		Key<T> key = Key.get(type);
		assertNotPresent(key);
		typeMapping.put(key, factoryMethod);
	}

	public void assertNotPresent(Key key) {
		if (typeMapping.containsKey(key)) {
			// The message shows the binding already stored for the key.
			throw new AppArgumentException(ErrorCode.INJECT_CLASS_ALREADY_REGISTERED, key + " is already registered for " + typeMapping.get(key));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterInitialize() {
	}

	@Override
	public void setParent(Module parent) {
		// Only a module set as its own parent is rejected.
		if (parent == this) {
			throw new AppArgumentException("parent can't be same object");
		}
		this.parent = parent;
	}

}
