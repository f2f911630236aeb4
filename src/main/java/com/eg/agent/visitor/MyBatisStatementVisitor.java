/*
 * Wraps the MyBatis statement handler methods query, update, batch and queryCursor in an
 * IBatisMethodAdviceAdapter when both name and descriptor match. Classes whose names begin with
 * the RoutingStatementHandler path are left alone.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.IBatisMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.HashMap;

public class MyBatisStatementVisitor
  extends BaseAgentVisitor
{
  private static final String ROUTING_HANDLER_CLASS = "org/apache/ibatis/executor/statement/RoutingStatementHandler";
  /**
   * Maps each method name to the one descriptor accepted for it, so an update taking a Statement
   * and returning int is wrapped, but an update with any other descriptor is not.
   */
  private static final HashMap<String, String> statementMethods;
  
  static
  {
    statementMethods = new HashMap();
    try
    {
      statementMethods.put("query", "(Ljava/sql/Statement;Lorg/apache/ibatis/session/ResultHandler;)Ljava/util/List;");
      statementMethods.put("update", "(Ljava/sql/Statement;)I");
      statementMethods.put("batch", "(Ljava/sql/Statement;)V");
      statementMethods.put("queryCursor", "(Ljava/sql/Statement;)Lorg/apache/ibatis/cursor/Cursor;");
    }
    catch (RoutingMapException e) {}
  }
  
  public MyBatisStatementVisitor()
  {
    // 589824 equals Opcodes.ASM9, the ASM API level.
    super(589824);
  }
  
  public MethodVisitor visitMethod(int access, String name, String methodDesc, String signature, String[] exceptions)
  {
    MethodVisitor mv = this.cv.visitMethod(access, name, methodDesc, signature, exceptions);
    if (((access & 0x100) != 0) || ((access & 0x400) != 0)) {
      return mv;
    }
    if ((name.equals("init")) || (name.equals("<clinit>")) || (name.equals("<init>"))) {
      return mv;
    }
    if (mv != null) {
      // startsWith also excludes any class whose name extends this path, such as nested classes.
      if (!this.className.startsWith("org/apache/ibatis/executor/statement/RoutingStatementHandler")) {
        if (statementMethods.containsKey(name))
        {
          String descriptor = statementMethods.get(name);
          if ((descriptor != null) && (descriptor.equals(methodDesc))) {
            mv = new IBatisMethodAdviceAdapter(access, mv, this.className, name, methodDesc, this.superName);
          }
        }
      }
    }
    return mv;
  }
}
