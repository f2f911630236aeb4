package com.eg.agent.visitor;

import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * 
 * Class visitor that passes every event on to the wrapped visitor.
 * 
 *
 */
public class PassThroughClassVisitor extends ClassVisitor {
  
  /**
   * Adds no behavior. Every event goes to cv at the ASM9 API level.
   */
  public PassThroughClassVisitor(final ClassVisitor cv) {
    super(Opcodes.ASM9, cv);  
  }
  
}
