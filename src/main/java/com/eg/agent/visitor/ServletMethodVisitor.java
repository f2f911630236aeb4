package com.eg.agent.visitor;

import com.eg.agent.ClassFilter;
import com.eg.agent.adapter.JsfServiceAdviceAdapter;
import com.eg.agent.matcher.DescriptorMatcher;
import com.eg.agent.matcher.MethodMatcher;
import com.eg.btm.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Class visitor that wraps matched init, custom and execute/render methods in
 * a JsfServiceAdviceAdapter and passes the other methods to the general
 * method advice.
 *  
 */
public class ServletMethodVisitor
    extends BaseAgentVisitor
{
  
  /**
   * flag set when the class is filtered out by name.
   */
  private boolean excluded = false;
  
  /**
   * Matcher instance used to identify custom methods by name and descriptor.
   */
  private MethodMatcher customMatcher;
  
  /**
   * Matcher instance used to identify init methods.
   */
  private DescriptorMatcher initMatcher;
  
  /**
   * Matcher instance used to identify execute and render methods.
   */
  private DescriptorMatcher executeMatcher;
  
  /**
   * Creates the visitor with the three matchers used to select the methods
   * that are wrapped.
   * 
   * @param customMatcher matcher instance used to match methods by name and
   *        descriptor.
   * @param initMatcher matcher instance used to determine if a class/method is
   *        an init method we care about.
   * @param executeMatcher matcher instance used to match execute and render
   *        methods.
   */
  public ServletMethodVisitor(final MethodMatcher customMatcher,
      final DescriptorMatcher initMatcher,
      final DescriptorMatcher executeMatcher)
  {
    super(Opcodes.ASM9);
    
    this.customMatcher = customMatcher;
    this.initMatcher = initMatcher;
    this.executeMatcher = executeMatcher;
    
  }
  
  /**
   * Sets the values needed to view the bytecode as well as any meta
   * information about the class and it's particulars.
   * 
   * @param version version of the class file itself.
   * @param access access bitflags of the class.
   * @param name name of the class.
   * @param signature signature object wrapper access to generic signature
   *          information.
   * @param superName name of the super class that this class inherited from.
   * @param interfaces interface names that the class this class implements if
   *          any.
   */
  public void visit(final int version, final int access, final String name,
      final String signature, final String superName, final String[] interfaces)
  {
    try
    {
      // Identify whether agent visitor should skip instrumenting all methods
      // based on an ignored name
      this.excluded = ClassFilter.isPojo(this.className);
      // An excluded class gets no point cuts.
      if (this.excluded)
      {
        this.hasPointCuts = false;
      }
      else
      {
        // set BTM point cuts if necessary
        this.pointCutMethods =
            CustomPointCutRegistry.getInstance().getPointCutMethods(className);
        // Point cuts count only when the registry returns a non-empty collection.
        if (this.pointCutMethods != null && this.pointCutMethods.size() > 0)
        {
          // we have custom point cuts
          hasPointCuts = true;
        }
      }
      
      /*
       * Notify next visitor in the chain.
       */
      if (this.cv != null)
      {
        this.cv.visit(version, access, name, signature, superName, interfaces);
      }
    }
    catch (WrapperException we)
    {
      return;
    }
    
  }
  
  /**
   * Selects the method adapter used to instrument the visited method.
   * 
   * @param access bitfield of access control information for the method.
   * @param name name of the method.
   * @param methodDesc ASM method signature for the method.
   * @param signature generic signature visitor used in some java
   *          implementations.
   * @param exceptions internal names of the method's exception classes.
   * @return MethodVisitor chain to be used for processing the associated method
   *         signature.
   */
  public MethodVisitor visitMethod(final int access, final String name,
      final String methodDesc, final String signature,
      final String[] exceptions)
  {
    
    // Generate the original method visitor from parent
    final MethodVisitor mv =
        this.cv.visitMethod(access, name, methodDesc, signature, exceptions);
    
    // Native and abstract methods have no bytecode to instrument.
    if (((access & Opcodes.ACC_NATIVE) != 0)
        || ((access & Opcodes.ACC_ABSTRACT) != 0))
    {
      return mv;
    }
    
    // Initializers are left alone, as are names with a '$' anywhere after the first character.
    if (name.equals("<clinit>")
        || name.equals("<init>")
        || (name.indexOf("$") > 0))
    {
      return mv;
    }
    
    if (mv != null)
    {
      
      // The checks run in order and the first match returns, so a method gets at most one
      // JsfServiceAdviceAdapter.
      if (name.equals("init")
          && this.initMatcher.matches(methodDesc))
      {
        
        return new JsfServiceAdviceAdapter(access, mv, name, methodDesc,
            this.className, this.superName);
        
      }
      
      // The custom matcher sees every name the init check did not take, including init methods
      // with other descriptors.
      if (this.customMatcher.matches(name, methodDesc))
      {
        
        return new JsfServiceAdviceAdapter(access, mv, name, methodDesc,
            this.className, this.superName);
        
      }
      
      // execute and render need both the name and a descriptor that executeMatcher accepts.
      if ((name.equals("execute") || name.equals("render"))
          && this.executeMatcher.matches(methodDesc))
      {
        
        return new JsfServiceAdviceAdapter(access, mv, name, methodDesc,
            this.className, this.superName);
        
      }
      // Any method not matched above goes to the general method advice.
      return this.adviseMethod(access, mv, name, methodDesc);
    }
    return mv;
    
  }
  
}
