package com.eg.agent.visitor;

import com.eg.agent.ClassFilter;
import com.eg.agent.adapter.JmsEntryAdviceAdapter;
import com.eg.btm.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Wraps JMS onMessage methods in a JmsEntryAdviceAdapter and passes other methods to the general
 * method advice unless the class is filtered.
 */
public class JmsListenerVisitor extends BaseAgentVisitor {
  
  /**
   * Reusable constant strings for matching jms MessageListener implementations.
   */
  private static final String ON_MESSAGE_DESC = "(Ljavax/jms/Message;)V";

  /**
   * Reusable constant strings for matching jms MessageListener implementations.
   */
  private static final String ON_MESSAGE_SESSION_DESC =
    "(Ljavax/jms/Message;Ljavax/jms/Session;)V";
    
  /**
   * flag used to alter how the adapter instruments the method.
   */
  private boolean excluded = false;
  
  public JmsListenerVisitor()
  {
    super(Opcodes.ASM9);
    
  }
  
  public void visit(final int version, final int access, final String name,
    final String signature, final String superName, final String[] interfaces)
  {
    // Identify whether agent visitor should skip instrumenting all methods
    // based on an ignored name
    this.excluded = ClassFilter.isPojo(this.className);
    if (this.excluded)
    {
      this.hasPointCuts = false;
    }
    else
    {
      // set BTM point cuts if necessary
      this.pointCutMethods =
        CustomPointCutRegistry.getInstance().getPointCutMethods(className);
      if (this.pointCutMethods != null && this.pointCutMethods.size() > 0)
      {
        // we have custom point cuts
        hasPointCuts = true;
      }
    }
    // The next visitor is notified even when the class is filtered, so the class itself is still
    // written.
    if (this.cv != null)
    {
      this.cv.visit(version, access, name, signature, superName, interfaces);
    }
    
  }
  
  public MethodVisitor visitMethod(final int access, final String name,
    final String methodDesc, final String signature, final String[] exceptions)
  {
    
    final MethodVisitor mv =
      this.cv.visitMethod(access, name, methodDesc, signature, exceptions);
    
    if (((access & Opcodes.ACC_NATIVE) != 0)
      || ((access & Opcodes.ACC_ABSTRACT) != 0))
    {
      return mv;
    }
    
    // Methods named init are skipped along with the initializers, so they never receive general
    // advice.
    if (name.equals("<clinit>") || name.equals("<init>") || name.equals("init"))
    {
      return mv;
    }
    
    if (mv != null)
    {
      // onMessage must match one of the two listed descriptors. Any other onMessage overload falls
      // through to general advice.
      if (name.equals("onMessage")
        && (methodDesc.equals(JmsListenerVisitor.ON_MESSAGE_DESC) || methodDesc
          .equals(JmsListenerVisitor.ON_MESSAGE_SESSION_DESC)))
      {
        
        return new JmsEntryAdviceAdapter(access, mv, this.className, name,
          methodDesc, this.superName, true);
        
      }
      else
      {
        if (!this.excluded)
        {
          return this.adviseMethod(access, mv, name, methodDesc);
        }
      }
    }
    
    return mv;
    
  }

}
