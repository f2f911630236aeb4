/*
 * Adds a private static Integer marker field to a class for each concrete method whose name is in
 * CommonUtils.methodNames, but only when this adapter's config key is present in
 * InstrumentationHelper.supportedTypes. visitMethod passes every method through unchanged and
 * records the methods that qualify as name#descriptor keys in markedMethods. visitEnd then turns
 * each key into one field just before the class is closed. Methods of interfaces, abstract and
 * native methods, constructors and static initializers are never recorded.
 */
package com.eg.agent.adapter;

import com.eg.agent.InstrumentationHelper;
import com.eg.btm.CommonUtils;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.FieldVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class MethodMarkerFieldAdapter extends ClassVisitor {
  private String configKey;
  /**
   * Keys join the name and descriptor, so overloads get separate fields and a repeated signature
   * keeps a single entry.
   */
  private HashMap markedMethods = new HashMap();
  private boolean isInterface = false;

  private String className;

  public MethodMarkerFieldAdapter(ClassVisitor cv, String configKey) {
    super(Opcodes.ASM9, cv);
    this.configKey = configKey;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces){
    // Set before any method is visited, so visitMethod can pass every method of an interface
    // through untouched.
    isInterface = ((access & Opcodes.ACC_INTERFACE) != 0);
    this.className = name;
    cv.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc,
      String signature, Object value) {
    try {
      return cv.visitField(access, name, desc, signature, value);
    }catch (DuplicateFieldException e) {
      // The field could not be added; skip it
    }
    return null;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc,
      String signature, String[] exceptions){
    try {
      if (isInterface || (access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0) {
        return cv.visitMethod(access, name, desc, signature, exceptions);
      }

      if (name.equals("<init>") || name.equals("<clinit>")) {
        return cv.visitMethod(access, name, desc, signature, exceptions);
      }

      // Remember the method so that visitEnd adds a marker field for it
      if(InstrumentationHelper.supportedTypes.get(configKey) != null && CommonUtils.methodNames.get(name) != null) {
        // For example, run with descriptor ()V is stored as "run#()V".
        markedMethods.put(name + '#' + desc, 0);
      }

      return cv.visitMethod(access, name, desc, signature, exceptions);
    } catch (DuplicateFieldException e) {
      return null;
    }
  }

  @Override
  public void visitEnd(){
    if (markedMethods != null && markedMethods.size() > 0) {
      Set methodAndDescSet = markedMethods.keySet();
      Iterator<String> it = methodAndDescSet.iterator();
      while (it.hasNext()) {
        String methodWithDesc = it.next();
        StringTokenizer st = new StringTokenizer(methodWithDesc, "#");
        // Splits the key back at '#', so "run#()V" gives "run" and "()V", and sanitizeName builds
        // the field name from both parts.
        String methodName = CommonUtils.sanitizeName(st.nextToken(), st.nextToken());
        // Must come before cv.visitEnd below, since a class visitor takes no members after its
        // end; the field gets no initial value.
        FieldVisitor fv = cv.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, methodName, "Ljava/lang/Integer;", null, null);
        if (fv != null) {
          fv.visitEnd();
        }
      }
    }
    cv.visitEnd();
  }
}
