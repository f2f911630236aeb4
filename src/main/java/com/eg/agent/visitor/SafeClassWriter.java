/*
 * ClassWriter that answers ASM's common-superclass queries through ClassHierarchy, which reads
 * class files as resources from the given loader.
 */
package com.eg.agent.visitor;

import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassWriter;

public class SafeClassWriter extends ClassWriter {

	static final String OBJECT_INTERNAL_NAME = "java/lang/Object";		
	ClassLoader classLoader = null;	

	public SafeClassWriter(ClassReader classReader, ClassLoader cl, int flag) {
		super(classReader, flag);
		classLoader = cl;
	}

	protected String getCommonSuperClass(String type1, String type2) {
		try {
			ClassHierarchy thisRight = new ClassHierarchy(type1, classLoader);
			ClassHierarchy otherRight = new ClassHierarchy(type2, classLoader);
			if (thisRight.isAssignableFrom(otherRight)) {
				return type1;
			}
			if (otherRight.isAssignableFrom(thisRight)) {
				return type2;
			}
			// When either type is an interface and neither is assignable from the other, the
			// answer is java/lang/Object.
			if (thisRight.isInterface() || otherRight.isInterface()) {
				return OBJECT_INTERNAL_NAME;
			} else {
				// Climbs type1's superclasses until one is assignable from type2; for ArrayList
				// and LinkedList this stops at java/util/AbstractList.
				do {
					thisRight = thisRight.getSuperHierarchy();
				} while (!thisRight.isAssignableFrom(otherRight));
				return thisRight.internalName().replace('.', '/');
			}
		} catch (HierarchyException e) {
			// the hierarchy could not be resolved
			return OBJECT_INTERNAL_NAME;
		}
	}
	
}
