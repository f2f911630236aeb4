/*
 * Wraps each concrete method of the visited class in an EjbHideExitAdapter. It first passes the
 * method declaration on to the next class visitor, so the method is kept even when it is not
 * wrapped.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EjbHideExitAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class AdapterMethodVisitor extends BaseAgentVisitor {
  
  public AdapterMethodVisitor()
  {
    super(Opcodes.ASM9);
  }
  
  public MethodVisitor visitMethod(final int access, final String name, final String methodDesc, final String signature, final String[] exceptions)
  {
		  
    final MethodVisitor mv = this.cv.visitMethod(access, name, methodDesc, signature, exceptions);
      
    /* skip native and abstract methods */
    if ( ((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0) ) {
      return mv;
    }
      
    /* skip static and instance initializer methods and names containing '$' */
    if (name.equals("<clinit>") || name.equals("<init>") || (name.indexOf("$") > 0)) {
      // The '$' check needs an index above zero, so a name such as access$000 is skipped but a
      // name starting with '$' is wrapped.
      return mv;
    }
      
    if (mv != null)
        return new EjbHideExitAdapter(access, mv, name, methodDesc, this.className, this.superName);
      
    return mv;
    
  }
  
}
