package com.eg.agent.visitor;

import com.eg.agent.adapter.HttpMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.HashMap;

/**
 * Wraps methods whose names appear in httpMethods in an HttpMethodAdviceAdapter, whatever their
 * class or descriptor.
 */
public class HttpClientMethodVisitor extends BaseAgentVisitor
{

  /**
   * Names of the methods that are instrumented as outgoing HTTP calls.
   */
  private static final HashMap<String, String> httpMethods;

  static
  {
    // Only the keys are consulted in this class. The values are never read here.
    httpMethods = new HashMap<String, String>();
    try
    {
      httpMethods.put("connect", "HTTP");
      httpMethods.put("getOutputStream", "HTTP");
      httpMethods.put("getInputStream", "HTTP");
      httpMethods.put("getErrorStream", "HTTP");
      httpMethods.put("execute", "HTTP");
      httpMethods.put("executeMethod", "HTTP");
    }
    catch (HttpMapException he)
    {
    }
  }

  public HttpClientMethodVisitor()
  {
    super(Opcodes.ASM9);
  }

  /**
   * Wraps the methods whose names are listed in httpMethods.
   * 
   * @param access bitfield of access control information for the method.
   * @param name name of the method.
   * @param methodDesc ASM method signature for the method.
   * @param signature generic signature visitor used in some java implementations.
   * @param exceptions internal names of the method's exception classes.
   * @return method visitor chain.
   */
  public MethodVisitor visitMethod(final int access, final String name, final String methodDesc,
      final String signature, final String[] exceptions)
  {
    try
    {
      final MethodVisitor mv = this.cv.visitMethod(access, name, methodDesc, signature, exceptions);
      if (((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0))
      {
        return mv;
      }
      if ((name.equals("<clinit>")) || (name.equals("<init>")))
      {
        return mv;
      }
      if (mv != null)
      {
        // Matching is by name alone, so every overload of a listed name is wrapped, e.g. all
        // execute methods.
        if (httpMethods.containsKey(name))
        {
          return new HttpMethodAdviceAdapter(access, mv, name, methodDesc, this.className, this.superName);
        }
      }
      return mv;
    } catch (HttpMapException he)
    {
      return null;
    }
  }
}
