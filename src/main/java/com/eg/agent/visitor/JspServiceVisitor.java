package com.eg.agent.visitor;

import com.eg.agent.adapter.JspAdviceAdapter;
import com.eg.btm.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ClassVisitor used to adapt the _jspService and init methods of JSP classes.
 *  
 */

public class JspServiceVisitor
    extends BaseAgentVisitor
{
  
  /**
   * Method name of the JSP Method that handles Requests and Responses into the
   * JSP file.
   */
  private static final String JSP_SERVICE_NAME = "_jspService";
  
  /**
   * Descriptors of the _jspService methods that are adapted.
   */
  private static final HashMap<String, String> serviceDescriptors;
  
  /**
   * Descriptors of the init methods that are adapted.
   */
  private static final HashMap<String, String> initDescriptors;
  
  // static constructor definitions
  static
  {
    // Both maps serve as sets: key and value are the same descriptor and only containsKey is used.
    // Both the javax and jakarta servlet packages are listed, so either container API matches.
    serviceDescriptors = new HashMap<String, String>(2);
    initDescriptors = new HashMap<String, String>(2);
    try
    {
      
      serviceDescriptors.put(
          "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
          "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
      serviceDescriptors.put(
          "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V",
          "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V");
      
      initDescriptors.put("(Ljavax/servlet/ServletConfig;)V",
          "(Ljavax/servlet/ServletConfig;)V");
      initDescriptors.put("(Ljakarta/servlet/ServletConfig;)V",
          "(Ljakarta/servlet/ServletConfig;)V");
      
    }
    catch (JspMapException ce)
    {
      // ignored
    }
    
  }
  
  /**
   * Flag that disables point cuts and general method advice for the class;
   * it is never set in this class.
   */
  private boolean disabled = false;
  
  public JspServiceVisitor()
  {
    super(Opcodes.ASM9);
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
      if (disabled)
      {
        hasPointCuts = false;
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
    catch (JspMapException jme)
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
   *         signature, null if the method is to be ignored.
   */
  public MethodVisitor visitMethod(final int access, final String name,
      final String methodDesc, final String signature,
      final String[] exceptions)
  {
    try
    {
      
      // Generate the original method visitor from parent
      MethodVisitor mv =
          this.cv.visitMethod(access, name, methodDesc, signature, exceptions);
      
      /* skip native and abstract methods */
      if (((access & Opcodes.ACC_NATIVE) != 0)
          || ((access & Opcodes.ACC_ABSTRACT) != 0))
      {
        return mv;
      }
      
      /* skip static and instance initializer methods and names containing '$' */
      if (name.equals("<clinit>")
          || name.equals("<init>")
          || (name.indexOf("$") > 0))
      {
        return mv;
      }
      
      if (mv != null)
      {
        
        /* skip methods that appear in the exclude list */
        boolean skip = false;

        // excludedMethods maps a method name to its descriptors, and the values must be ArrayLists
        // to pass the cast. A method is skipped only when both its name and its descriptor are
        // listed.
        if (super.excludedMethods != null && super.excludedMethods.containsKey(name)) {
          ArrayList descriptors = (ArrayList) super.excludedMethods.get(name);
          if (descriptors != null && descriptors.contains(methodDesc)) {
            skip = true;
          }
        }
        
        if (!skip)
        {
          if (name.equals("init") && initDescriptors.containsKey(methodDesc))
          {
            mv = new JspAdviceAdapter(access, mv, name, methodDesc,
                this.className, false, true, this.superName);
          }
          
          // Names differ, so a method takes at most one JspAdviceAdapter. An init method wrapped
          // above still reaches the else branch and is also passed to adviseMethod.
          if (name.equals(JSP_SERVICE_NAME)
              && serviceDescriptors.containsKey(methodDesc))
          {
            mv = new JspAdviceAdapter(access, mv, name, methodDesc,
                this.className, true, false, this.superName);
          }
          else if (!disabled)
          {
            // skip method if starts with an underscore
            boolean customize = true;
            // Names starting with '_' get no general advice. This also covers _jspService
            // overloads with unlisted descriptors.
            if (name.startsWith("_"))
            {
              customize = false;
            }
            if (customize)
            {
              mv = this.adviseMethod(access, mv, name, methodDesc);
            }
          }
        }
      }
      
      return mv;
    }
    catch (JspMapException e)
    {
      return null;
    }
    
  }
  
}
