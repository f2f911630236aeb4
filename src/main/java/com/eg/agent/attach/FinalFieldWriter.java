/*
 * Overwrites a static final field. It first clears the FINAL bit in the Field object's own
 * modifiers, then writes the value through a field accessor from the JDK's internal
 * ReflectionFactory. getModifiersField locates Field's private "modifiers" field. If plain
 * getDeclaredField cannot see that field, it falls back to Class.getDeclaredFields0.
 */
package com.eg.agent.attach;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import jdk.internal.reflect.ReflectionFactory;

/**
 * Writes static final fields through the JDK reflection factory.
 */
public class FinalFieldWriter {
    private static final ReflectionFactory REFLECTION_FACTORY;

    static {
        try {
            REFLECTION_FACTORY = ReflectionFactory.getReflectionFactory();
        } catch (ReflectionInitException e) {
            throw e;
        }
    }

    public static void setStaticFinalField(Field fieldToModify, Object value)
            throws NoSuchFieldException, IllegalAccessException{

        try {
            fieldToModify.setAccessible(true);
            Field modifiers = getModifiersField();
            modifiers.setAccessible(true);
            // Masks out only the FINAL bit, so for example "private static final" becomes "private
            // static".
            modifiers.setInt(fieldToModify, modifiers.getInt(fieldToModify) & ~Modifier.FINAL);
            // The target is null because the field is static; true asks the factory for an
            // accessor that overrides access checks.
            REFLECTION_FACTORY.newFieldAccessor(fieldToModify, true).set(null, value);
        } catch (ReflectionInitException e) {
            // ignored
        }
    }

    private static Field getModifiersField() throws NoSuchFieldException {
        try {
            return Field.class.getDeclaredField("modifiers");
        } catch (NoSuchFieldException e) {
            try {
                Method getDeclaredFields0 = Class.class.getDeclaredMethod("getDeclaredFields0", boolean.class);
                getDeclaredFields0.setAccessible(true);
                // false asks for every declared field, not only public ones, so the hidden
                // "modifiers" entry can be found.
                for (Field f : (Field[]) getDeclaredFields0.invoke(Field.class, false)) {
                    if ("modifiers".equals(f.getName())) {
                        return f;
                    }
                }
            } catch (ReflectiveOperationException ignored) {
                // fall through
            }
            // If the fallback fails or finds nothing, the original NoSuchFieldException is
            // rethrown.
            throw e;
        }
    }
}
