package com.eg.agent.attach;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Sets a static final field on Java 8 and older, where clearing FINAL in Field.modifiers makes the
 * field writable (FinalFieldWriter does it on Java 9 and later).
 */
public class LegacyFieldPatcher {

	public static void patchField(Field field, Object value) throws Exception {
		field.setAccessible(true);
		Field modifiers = Field.class.getDeclaredField("modifiers");
		modifiers.setAccessible(true);
		modifiers.setInt(field, field.getModifiers() & ~Modifier.FINAL);
		field.set(null, value);
	}
}
