/*
 * Tests the injection container. A module binds keys, some qualified by @Named, to instances or
 * suppliers, and getInstance builds an object and calls its @Inject setters with the bound values.
 * Modules added to one Container find keys bound in another module through it. A module on its own
 * refuses keys that are not bound, and a failed wiring is tried again on the next lookup.
 */
package com.velremex.inject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velremex.util.AppArgumentException;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class ContainerTest {

    /**
     * Its one dependency arrives through the annotated setter, so name stays null until the object
     * is wired.
     */
    static class Greeter {
        String name;

        @Inject
        @Named("user")
        public void setName(String name) {
            this.name = name;
        }
    }

    static class NamesModule extends AbstractBaseModule {
        @Override
        public void initialize() {
            bind(Key.get(String.class, Container.Names.named("user")), "alice");
            bind(String.class, "unnamed");
        }
    }

    static class GreeterModule extends AbstractBaseModule {
        @Override
        public void initialize() {
            // The cast gives the constructor reference the Supplier type it needs as an argument,
            // so the Greeter is created on lookup.
            bind(Greeter.class, (Supplier<Greeter>) Greeter::new);
        }
    }

    @Test
    void bindsNamedKeysAndResolvesThroughTheParent() {
        Container container = new Container().addModule(new NamesModule()).addModule(new GreeterModule());

        Greeter greeter = container.getInstance(Greeter.class);

        // the String comes from the other module, through the container, by its @Named qualifier
        assertEquals("alice", greeter.name);
        // The second lookup must return the very same object, so the supplier's result is kept
        // rather than built again.
        assertSame(greeter, container.getInstance(Greeter.class));
        // The unnamed String binding stays apart from the @Named one of the same type.
        assertEquals("unnamed", container.getInstance(String.class));
    }

    @Test
    void unboundKeyWithoutParentIsRefused() {
        GreeterModule module = new GreeterModule();
        // initialize is called by hand because no container runs it here.
        module.initialize();

        // Integer was never bound, so the lookup throws AppArgumentException rather than returning
        // null.
        assertThrows(AppArgumentException.class, () -> module.getInstance(Integer.class));
    }

    @Test
    void failedWiringIsRetriedOnTheNextLookup() {
        GreeterModule module = new GreeterModule();
        module.initialize();

        // the named String is not bound yet, so wiring the Greeter fails
        assertThrows(AppArgumentException.class, () -> module.getInstance(Greeter.class));
        // The binding added after the failure must count on the next lookup, so the failed attempt
        // left no result behind.
        module.bind(Key.get(String.class, Container.Names.named("user")), "alice");

        assertEquals("alice", module.getInstance(Greeter.class).name);
    }
}
