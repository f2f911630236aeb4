/*
 * Selects the cache get, put, remove and replace operations for an EhCacheAdviceAdapter by looking
 * the method descriptor up in methodNames and requiring the stored name to match. Every other
 * method keeps the next visitor's method visitor.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EhCacheAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.HashMap;

public class EhcacheMethodVisitor
  extends BaseAgentVisitor
{
  /**
   * Keyed by descriptor, so one descriptor can name only one method, and a later put with the same
   * descriptor replaces the earlier name.
   */
  private static HashMap<String, String> methodNames;
  
  static 
  {
	try {
      methodNames = new HashMap<String, String>();
      methodNames.put("(Ljava/lang/Object;)Lnet/sf/ehcache/Element;", "get");
      methodNames.put("(Lnet/sf/ehcache/Element;Z)V", "put");
      methodNames.put("(Lnet/sf/ehcache/Element;)V", "putQuiet");
      methodNames.put("(Lnet/sf/ehcache/Element;Z)Lnet/sf/ehcache/Element;", "putIfAbsent");
      methodNames.put("(Z)V", "removeAll");
      methodNames.put("(Ljava/util/Collection;Z)V", "removeAll");
      methodNames.put("(Ljava/lang/Object;Z)Z", "remove");
      methodNames.put("(Ljava/io/Serializable;Z)Z", "remove");
      methodNames.put("(Ljava/io/Serializable;)Z", "removeQuiet");
      methodNames.put("(Ljava/lang/Object;)Z", "removeQuiet");
      methodNames.put("(Lnet/sf/ehcache/Element;)Lnet/sf/ehcache/Element;", "replace");
      methodNames.put("(Lnet/sf/ehcache/Element;Lnet/sf/ehcache/Element;)Z", "replace");
	} catch (MapInitException me) { }
  }

  public EhcacheMethodVisitor()
  {
    super(Opcodes.ASM9);
    
  }
  
  public MethodVisitor visitMethod(final int access, final String name, final String methodDesc, final String signature, final String[] exceptions)
  {
    final MethodVisitor mv = this.cv.visitMethod(access, name, methodDesc, signature, exceptions);
    
    /* skip native and abstract methods */
    if (((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0)) {
      return mv;
    }
    
    String currentName = methodNames.get(methodDesc);
    
    if (currentName != null) {
      // Both the descriptor and the name must agree: a method named get with descriptor
      // (Ljava/lang/Object;)Z finds removeQuiet and is left alone, while remove with
      // (Ljava/lang/Object;Z)Z is wrapped.
      if (currentName.equals(name)) {
        if (mv != null) {
          return new EhCacheAdviceAdapter(access, mv, name, methodDesc, this.className, this.superName);
        }
      }
    }
    
    return mv;
    
  }
  
}
