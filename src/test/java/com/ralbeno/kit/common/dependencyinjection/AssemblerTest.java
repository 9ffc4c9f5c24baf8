/*
 * Checks that an Assembler builds a class named by a string through its one constructor marked
 * InjectionConstructor, filling parameters by type from the given values or a per-call resolver.
 * Each failure reaches the caller as an AssemblyException carrying the cause.
 */
package com.ralbeno.kit.common.dependencyinjection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

public class AssemblerTest {

    public static class Engine {
        final CharSequence name;
        final Integer size;

        /**
         * Unmarked, so the assembler must pick the two-argument constructor; the asserts would
         * otherwise see "none" and 0.
         */
        public Engine() {
            this("none", 0);
        }

        @InjectionConstructor
        public Engine(CharSequence name, Integer size) {
            this.name = name;
            this.size = size;
        }
    }

    public static class Unmarked {
        public Unmarked(String name) {
        }
    }

    public static class TwiceMarked {
        @InjectionConstructor
        public TwiceMarked(String name) {
        }

        @InjectionConstructor
        public TwiceMarked(Integer size) {
        }
    }

    public static class NeedsALong {
        @InjectionConstructor
        public NeedsALong(Long value) {
        }
    }

    @Test
    public void aNamedClassIsBuiltThroughItsInjectionConstructor() throws Exception {
        Assembler assembler = Assemblers.assemblerWithInjection("v8", 8);

        Engine engine = (Engine) assembler.assemble(Engine.class.getName());
        assertEquals("v8", engine.name);
        assertEquals(Integer.valueOf(8), engine.size);

        // The strict resolver does not fill the CharSequence parameter from the String "w12", so
        // "v8" stays; the plain resolver does, giving "w12".
        Engine other = (Engine) assembler.assemble(Engine.class.getName(),
                DependencyResolvers.strictResolverFor("w12"));
        assertEquals("v8", other.name);
        other = (Engine) assembler.assemble(Engine.class.getName(), DependencyResolvers.resolverFor("w12"));
        assertEquals("w12", other.name);

        // Unlike Unmarked, a class with no marked constructor but a public no-argument one is
        // still built, here with no values at all.
        assertTrue(Assembler.builder().build().assemble(ArrayList.class.getName()) instanceof ArrayList);
    }

    /**
     * Returns the cause of the AssemblyException, so the callers can check which kind of failure
     * stopped the assembly.
     */
    private static Throwable failure(Assembler assembler, String type) {
        try {
            assembler.assemble(type);
        } catch (AssemblyException e) {
            return e.getCause();
        }
        throw new AssertionError(type + " was assembled");
    }

    @Test
    public void failuresThrowAssemblyExceptionWithTheCause() {
        Assembler assembler = Assemblers.assemblerWithInjection("v8", 8);
        // An unknown name fails in loading. No marked constructor, two marked ones, and a Long
        // that no value supplies each fail in injection.
        assertTrue(failure(assembler, "no.such.Type") instanceof ClassNotFoundException);
        assertTrue(failure(assembler, Unmarked.class.getName()) instanceof InjectionException);
        assertTrue(failure(assembler, TwiceMarked.class.getName()) instanceof InjectionException);
        assertTrue(failure(assembler, NeedsALong.class.getName()) instanceof InjectionException);
    }

    @Test
    public void anUnresolvableParameterThrowsInjectionException() {
        // Only a String resolver is given, so Engine's Integer parameter cannot be filled, and the
        // message must name its type.
        ConstructorInjector injector = ConstructorInjector.builder(DependencyResolvers.nullResolver(String.class))
                .build();
        try {
            injector.inject(Engine.class);
            fail("injected");
        } catch (InjectionException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("java.lang.Integer"));
        }
    }
}
