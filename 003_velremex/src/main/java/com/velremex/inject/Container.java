/*
 * Groups modules and answers each lookup from the first added module whose accept reports the key
 * as bound, throwing when none does. Adding a module calls its initialize and then sets this
 * container as its parent, so an AbstractBaseModule missing a key falls back to the whole
 * container. afterInitialize is forwarded to each module in insertion order.
 */
package com.velremex.inject;

import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Container implements Module {

	public List<Module> moduleList = new ArrayList<>();

	public Container addModule(Module module) {
		moduleList.add(module);
		// initialize runs before setParent, so during initialize the module has no parent to fall
		// back to.
		module.initialize();
		module.setParent(this);
		return this;
	}

	@Override
	public <T> T getInstance(Class<T> klass) {
		return getInstance(Key.get(klass));
	}

	@Override
	public <T> T getInstance(Key<T> key) {
		// Modules are checked in the order they were added; later modules are asked only if
		// earlier ones do not accept the key.
		T object = moduleList.stream().filter(module -> module.accept(key)).map(m -> m.getInstance(key)).findFirst().orElse(null);
		if (object == null) {
			throw new AppStateException(ErrorCode.INJECT_UNSUPPORTED_TYPE, "Unsupported type: " + key);
		}
		return object;
	}

	/** {@inheritDoc} */
	@Override
	public boolean accept(Class type) {
		return moduleList.stream().anyMatch(m -> m.accept(type));
	}

	@Override
	public <T> boolean accept(Key<T> key) {
		return moduleList.stream().anyMatch(m -> m.accept(key));
	}

	/** {@inheritDoc} */
	@Override
	public void initialize() {
		//ignore
	}

	/** {@inheritDoc} */
	@Override
	public void afterInitialize() {
		for (Module module : moduleList) {
			module.afterInitialize();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setParent(Module parent) {

	}

	public interface Names {
        static Named named(String name) {
			return new NamedImpl(name);
		}

        /**
         * Binds each value as a String under a key named by the property name, e.g. an entry
         * port→8080 becomes a String bound under a Named "port"; a name already bound in the
         * module makes bind throw.
         */
        static void addProperties(AbstractBaseModule module, Map<String, String> properties) {
            for (Map.Entry<String, String> e : properties.entrySet()) {
                module.bind(Key.get(String.class, named(e.getKey())), e.getValue());
            }
        }
    }
}
