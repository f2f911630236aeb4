package com.eg.agent.visitor;

import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.Type;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Class hierarchy utility class used when adapting classes. This allows us to
 * load the class through a class loader and parse some structural information
 * (access flags, super class and interfaces) for the classes that we reference.
 * 
 */
public class ClassHierarchy {

  private static final int ACC_NONE = 0;

  private static final int ACC_PROTECTED = 0x0004;

  private static final int ACC_PROTECTED_PRIVATE = 0x0006;

  private static final int ACC_STATIC = 0x0008;
  
  /**
   * Class-file access flag for interfaces, the only flag isInterface tests.
   */
  private static final int ACC_INTERFACE = 0x0200;
	
  /**
   * Internal representation of the class as known by the ASM tool.
   */
  private Type type;
	
  /**
   * The loader used to load this class.
   */
  private ClassLoader loader;
  
  /**
   * The class reader associated with this class.
   */
  private ClassReader reader;
	
  /**
   * Bitfield storing necessary access control information for the class.
   */
  int access;
  
  /**
   * Internal name of our super class, null if the class file names none.
   */
  String superName;
	
  /**
   * A collection of interfaces (if any) that this class implements as String
   * names.
   */
  String[] interfaceNames;
	
  /**
   * Cached hierarchy of our super class.
   */
  ClassHierarchy parent;

  /**
   * Cached hierarchies of the interfaces implemented by this class.
   */
  ClassHierarchy[] parents;

  /**
   * Constructor for initializing a ClassHierarchy object.
   * 
   * @param typeName internal name of the type to load.
   * @param loader loader used to load this class object.
   */
  public ClassHierarchy(String typeName, ClassLoader loader) {
    // Fall back to the system class loader when none is supplied
    this.loader = loader;

    // A null loader falls back to the system class loader, so getResourceAsStream always has a
    // loader to ask.
    if (this.loader == null) {
      this.loader = ClassLoader.getSystemClassLoader();
    }

    // Store name in internal ASM notation
    this.type = Type.getObjectType(typeName);

    // Try to load the class reader associated with this name as a resource.
    this.reader = readClassReader(typeName, this.loader);
    
    // Grab low level class information as necessary
    this.access = reader.readUnsignedShort(reader.header + 0);
    // ASM decodes names into this buffer, so it must be at least as long as any class or interface
    // name read below.
    final char[] c = new char[2048];
    
    // Header offset 0 holds the access flags and offset 4 the super class entry. The entry is zero
    // in the class file for java/lang/Object, which gives item 0 and a null superName.
    final int superItem = this.reader.getItem(reader.readUnsignedShort(reader.header + 4));
    this.superName = (superItem == 0 ? null : this.reader.readUTF8(superItem, c));

    // Offset 6 holds the interface count, and the interface entries follow from offset 8 at two
    // bytes each. Example: with 3 interfaces they are read at header+8, +10 and +12.
    this.interfaceNames = new String[reader.readUnsignedShort(reader.header + 6)];
    int interfaceIndex = this.reader.header + 8;
    for (int i = 0; i < this.interfaceNames.length; ++i) {
      this.interfaceNames[i] = this.reader.readClass(interfaceIndex, c);
      interfaceIndex += 2;
    }
  }
  
  /**
   * Reads the class bytes as a resource named after the type, e.g. "java/lang/String" becomes
   * "java/lang/String.class". Dots become slashes, so a binary name works too. Returns null when
   * ClassReader throws IOException.
   */
  private final ClassReader readClassReader(String typeName, ClassLoader loader) {
	  
	String resourceName = typeName.replace('.', '/') + ".class";
	ClassReader reader = null;
	InputStream in = null;
	try {
		in = 
	        loader.getResourceAsStream(resourceName);
		// Create a reader to read the information from the associated stream.
		reader = new ClassReader(in);
	} catch (IOException e) {
		// the class could not be read, null is returned
	} finally {
		// The stream is closed whether or not parsing succeeded. Close errors are ignored because
		// they do not change the returned reader.
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
	
	return reader;
  }

  /**
   * Provides the internal name for the type we represent.
   * 
   * @returns internal name of this types name as known by the ASM tool.
   */
  final String internalName() {
    try {
    return this.type.getInternalName();
    } catch (TypeException te) {
    	return null;
    }
  }

  /**
   * Provides the super hierarchy object which could be null if the object is
   * java.lang.Object or a super is not known.
   * 
   * @return super hierarchy object or null if not found.
   */
  final ClassHierarchy getSuperHierarchy() {
    // No super name marks the top of the chain. The parent is loaded on first use and cached, so
    // it is read once per instance.
    if (this.superName == null) {
      return null;
    }

    if (this.parent == null) {
      this.parent = new ClassHierarchy(this.superName, this.loader);
    }

    return this.parent;
  }

  /**
   * Provides the list of interface hierarchies populating a cache of objects
   * that can be referenced at recursive depth.
   * 
   * @return hierarchies of the implemented interfaces
   */
  final ClassHierarchy[] getInterfaceHierarchies() {
    // Built on the first call and kept. The array is empty when the class lists no interfaces.
    if (this.parents == null) {
      this.parents = new ClassHierarchy[this.interfaceNames.length];
      for (int i = 0; i < this.interfaceNames.length; ++i) {
        this.parents[i] = new ClassHierarchy(this.interfaceNames[i], this.loader);
      }
    }

    return this.parents;
  }

  /**
   * Returns true if this class is considered to be an interface.
   * 
   * @return true if this class is considered to be an interface, false
   *         otherwise.
   */
  final boolean isInterface() {
    return (this.access & ACC_INTERFACE) > 0;
  }
	
  /**
   * Returns true if a class, or one of the class's ancestors implement the
   * given anOther class definition.
   * 
   * Ex.
   * 
   * x.hierarchyImplements(y);
   * 
   * should be read as x, or one of x's ancestors implement y.
   * 
   * @param other
   *            class hierarchy we are testing for
   * @return true if we are implementing other, else false.
   */
  private final boolean hasAncestorIn(ClassHierarchy other) {
    if (this == other) {
      return true;
    }

    // Walks this class and each super class, and searches the interfaces of every level
    // depth-first. An interface reached through a super class or a super-interface is therefore
    // found.
    ClassHierarchy current = this;
    do {
      final ClassHierarchy currentParents[] = current.getInterfaceHierarchies();

      // Cycle through the interface parents
      for (final ClassHierarchy currentParent : currentParents) {

    	// Check for any interface that identically matches
        if (currentParent.type.equals(other.type)) {
          return true;
        }

        // Now cycle over the interface's own parents
        if (currentParent.hasAncestorIn(other)) {
          return true;
        }
      }
      current = current.getSuperHierarchy();
    } while (current != null);

    return false;
  }

  /**
   * 
   * @param other
   *            class hierarchy we are testing for
   * @return true if class represented by this hierarchy is a sub-class of other
   *         hierarchy, false otherwise
   */
  private final boolean hasSuperclassIn(ClassHierarchy other) {
      
	  try {
        // Types are compared rather than instances, because every level is a freshly loaded
        // ClassHierarchy. The class itself is not counted as its own superclass.
        ClassHierarchy current = this;
        do {
    	  final ClassHierarchy currentParent = current.getSuperHierarchy();
          if (currentParent != null && currentParent.type.equals(other.type)) {
            return true;
          }
          current = current.getSuperHierarchy();
        } while (current != null);
      } catch (TypeException t) {
      }

    return false;
  }

  /**
   * Determines assignment given a passed in hierarchy object and computing this
   * representation as it relates to the hierarchy objects construction. Similar
   * to the Reflection API's Class.isAssignableFrom method
   * 
   * NOTE: We have to check if the passed in hierarchy object is an interface
   * and the current class representation is java.lang.Object. This is because
   * interface types do not extend java.lang.Object even though they are
   * assignment qualified.
   * 
   * @param other
   *            hierarchy object as the right hand side operator
   * @return true if other is assignable to this type
   * 
   */
  public boolean isAssignableFrom(ClassHierarchy other) {
	// Checked in order: identity, then interfaces of other and its supers, then super classes of
	// other, then the interface-to-Object rule above.
	return 	((this == other) || 
			  other.hasAncestorIn(this) || 
				other.hasSuperclassIn(this) || 
				(other.isInterface() && 
					this.type.getDescriptor().equals("Ljava/lang/Object;")));
  }

}
