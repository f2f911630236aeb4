package com.eg.agent.attach;

import java.lang.reflect.Field;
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
            Field modifiers = Field.class.getDeclaredField("modifiers");
            modifiers.setAccessible(true);
            modifiers.setInt(fieldToModify, modifiers.getInt(fieldToModify) & ~Modifier.FINAL);
            REFLECTION_FACTORY.newFieldAccessor(fieldToModify, true).set(null, value);
        } catch (ReflectionInitException e) {
            // ignored
        }
    }
}
