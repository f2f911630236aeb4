package com.eg.agent.visitor;

import com.eg.agent.FilterException;
import com.eg.agent.ClassFilter;
import com.eg.agent.adapter.HttpServletMethodAdapter;
import com.eg.agent.matcher.DescriptorMatcher;
import com.eg.agent.matcher.MethodMatcher;
import com.eg.btm.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Servlet specific implementation of a class visitor that is used to hook into
 * servlet and servlet filter methods.
 */
public class HttpServletClassVisitor
    extends BaseAgentVisitor
{
  
  /**
   * flag set when the class is filtered out from general method advice.
   */
  private boolean skipAll;
  
  /**
   * flag used to alter how method adapters instrument the method.
   */
  private boolean isAbstract = false;
  
  /**
   * Matcher instance used to identify service methods.
   */
  private MethodMatcher servletMatcher;
  
  /**
   * Matcher instance used to identify init methods associated with a servlet.
   */
  private DescriptorMatcher initMatcher;
  
  /**
   * Overrides the default constructor providing the two necessary matcher
   * implementations used to identify methods associated with the servlet
   * implementation itself and not the callback filter.
   * 
   * @param initMatcher matcher instance used to determine if a class/method is
   *        an init method we care about.
   * @param servletMatcher matcher instance used to match methods signature of
   *        the target servlet implementation itself.
   */
  public HttpServletClassVisitor(final DescriptorMatcher initMatcher,
      final MethodMatcher servletMatcher)
  {
    super(Opcodes.ASM9);
    
    this.initMatcher = initMatcher;
    this.servletMatcher = servletMatcher;
    
  }
  
  /**
   * Sets the values needed to view the bytecode as well as any meta
   * information about the class and it's particulars.
   * 
   * @param version version of the class file itself.
   * @param access access bitflags of the class.
   * @param name name of the class.
   * @param signature signature object wrapper access to generic signature information.
   * @param superName name of the super class that this class inherited from.
   * @param interfaces interface names that the class this class implements
   *        if any.
   */
  public void visit(final int version, final int access, final String name,
      final String signature, final String superName, final String[] interfaces)
  {
    try
    {
      // Identify whether agent visitor should skip instrumenting all methods
      // based on an ignored name
      this.skipAll = ClassFilter.isPojo(this.className);
      // A filtered class gets no point cuts. The init and servlet adapters in visitMethod are
      // still applied to it.
      if (this.skipAll)
      {
        this.hasPointCuts = false;
      }
      else
      {
        // set BTM point cuts if necessary
        this.pointCutMethods =
            CustomPointCutRegistry.getInstance().getPointCutMethods(className);
        // Point cuts count only when the registry returns a non-empty collection. Otherwise
        // hasPointCuts keeps its earlier value.
        if (this.pointCutMethods != null && this.pointCutMethods.size() > 0)
        {
          // we have custom point cuts
          hasPointCuts = true;
        }
      }
      
      /*
       * Record whether the class is abstract and notify the next visitor in
       * the chain.
       */
      if (this.cv != null)
      {
        // visitMethod reads isAbstract, so it must be set before the methods are visited. It is
        // only set when a next visitor exists.
        this.isAbstract = (access & Opcodes.ACC_ABSTRACT) != 0;
        this.cv.visit(version, access, name, signature, superName, interfaces);
      }
    }
    catch (FilterException fe)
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
   * @param signature generic signature visitor used in some java implementations.
   * @param exceptions internal names of the method's exception classes.
   * @return MethodVisitor chain to be used for processing the associated method signature.
   */
  public MethodVisitor visitMethod(final int access, final String name,
      final String methodDesc, final String signature,
      final String[] exceptions)
  {
    
    // Generate the original method visitor from parent
    MethodVisitor mv =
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
    
    // Both adapters can apply. An init method that the servlet matcher also accepts is wrapped
    // twice, with HTTPSERVLET outermost around INIT_FILTER.
    if (mv != null)
    {
      // an init method keeps going through the servlet check below
      if (name.equals("init")
          && this.initMatcher.matches(methodDesc))
      {
        mv = new HttpServletMethodAdapter(access, mv, name, methodDesc,
            this.className, this.isAbstract, "INIT_FILTER", this.superName);
      }
      
      if (matchesServlet(name, methodDesc))
      {
        mv = new HttpServletMethodAdapter(access, mv, name, methodDesc,
            this.className, this.isAbstract, "HTTPSERVLET", this.superName);
      }
      else
      {
        // A filtered class skips general advice. An init method wrapped above still returns with
        // its INIT_FILTER wrapper.
        if (this.skipAll)
        {
          return mv;
        }
        
        mv = this.adviseMethod(access, mv, name, methodDesc);
      }

    }
    
    return mv;
    
  }
  
  /**
   * Simple method that leverages an existing MethodMatcher instance for the
   * purpose of identifying methods that are servlet methods themselves and not
   * the filter callback.
   * 
   * @param name method name
   * @param methodDesc method signature
   * @return true if the methodDesc matches, false otherwise.
   */
  private final boolean matchesServlet(final String name, final String methodDesc)
  {
    boolean matchStatus = false;
    
    if (this.servletMatcher.matches(name, methodDesc))
    {
      matchStatus = true;
    }
    
    return matchStatus;
  }
  
}
