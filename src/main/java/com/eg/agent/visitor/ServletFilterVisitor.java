package com.eg.agent.visitor;

import com.eg.agent.FilterException;
import com.eg.agent.adapter.EjbCommonExitAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * ClassVisitor that wraps every concrete, non-native method of the class in an
 * EjbCommonExitAdapter.
 */
public class ServletFilterVisitor
  extends BaseAgentVisitor
{
  
  public ServletFilterVisitor()
  {
    super(Opcodes.ASM9);
  }
  
  /**
   * Wraps the method visitor of every method that is not native, abstract, an
   * initializer or a name containing '$'.
   * 
   * @param access bitfield of access control information for the method.
   * @param name name of the method.
   * @param methodDesc ASM method signature for the method.
   * @param signature generic signature visitor used in some java implementations.
   * @param exceptions internal names of the method's exception classes.
   * @returns MethodVisitor chain to be used for processing the associated method signature
   */
  public MethodVisitor visitMethod(final int access, final String name, final String methodDesc, final String signature, final String[] exceptions)
  {
    try
    {
      // The next visitor is asked first, so every method, wrapped or not, is still passed on.
      final MethodVisitor mv = this.cv.visitMethod(access, name, methodDesc, signature, exceptions);
      
      /* skip native and abstract methods */
      if ( ((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0) ) {
        return mv;
      }
      
      /* skip static and instance initializer methods and names containing '$' */
      if (name.equals("<clinit>") || name.equals("<init>") || (name.indexOf("$") > 0)) {
        return mv;
      }
      
      // A null visitor means the next visitor drops the method, so there is nothing to wrap.
      if (mv != null)
        return new EjbCommonExitAdapter(access, mv, name, methodDesc, this.className, this.superName);
      
      return mv;
    }
    catch (MethodFilterException e)
    {
      return null;
    }
    
  }
  
}
