/*
 * Marks the visited class as an IBM MQ queue manager, distribution list, queue, topic or
 * destination from its name and interface names. It then wraps its concrete, non-initializer
 * methods in the matching adapter: IbmMqDistributionAdapter for distribution lists, and
 * IbmMqMethodAdapter for queues, topics and destinations.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.IbmMqMethodAdapter;
import com.eg.agent.adapter.IbmMqDistributionAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

public class MqClassVisitor
  extends BaseAgentVisitor
{
  private boolean isQueueManager = false;
  private boolean isDestination = false;
  private boolean isQueue = false;
  private boolean isTopic = false;
  private boolean isDistributionList = false;
  
  public MqClassVisitor()
  {
    // 589824 is the ASM API level, equal to the Opcodes.ASM9 passed by the other visitors.
    super(589824 );
  }
  
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    // The checks nest so at most one flag is set, with precedence queue manager, distribution
    // list, queue, topic, destination; a class named MQQueue that also lists MQDestination sets
    // only isQueue.
    if ((!this.className.equals("com/ibm/mq/MQQueueManager")) && (!this.interfaceNames.contains("com/ibm/mq/MQQueueManager"))) {
      if ((!this.className.equals("com/ibm/mq/MQDistributionList")) && (!this.interfaceNames.contains("com/ibm/mq/MQDistributionList"))) {
        if ((!this.className.equals("com/ibm/mq/MQQueue")) && (!this.interfaceNames.contains("com/ibm/mq/MQQueue"))) {
          if ((!this.className.equals("com/ibm/mq/MQTopic")) && (!this.interfaceNames.contains("com/ibm/mq/MQTopic"))) {
            if ((this.className.equals("com/ibm/mq/MQDestination")) || (this.interfaceNames.contains("com/ibm/mq/MQDestination"))) {
              this.isDestination = true;
            }
          } else {
            this.isTopic = true;
          }
        } else {
          this.isQueue = true;
        }
      } else {
        this.isDistributionList = true;
      }
    } else {
      this.isQueueManager = true;
    }
    if (this.cv != null) {
      this.cv.visit(version, access, name, signature, superName, interfaces);
    }
  }
  
  public MethodVisitor visitMethod(int access, String name, String methodDesc, String signature, String[] exceptions)
  {
    MethodVisitor mv = this.cv.visitMethod(access, name, methodDesc, signature, exceptions);
    // 0x100 and 0x400 are the JVM ACC_NATIVE and ACC_ABSTRACT flags, and such methods have no code
    // to adapt.
    if (((access & 0x100) != 0) || ((access & 0x400) != 0)) {
      return mv;
    }
    if ((name.equals("<clinit>")) || (name.equals("<init>"))) {
      return mv;
    }
    if (mv != null) {
      if (this.isDistributionList)
      {
        mv = new IbmMqDistributionAdapter(access, mv, name, methodDesc, this.className, this.superName);
      }
      else if ((this.isDestination) || (this.isQueue) || (this.isTopic))
      {
        mv = new IbmMqMethodAdapter(access, mv, name, methodDesc, this.className, this.superName);
        return mv;
      }
    }
    return mv;
  }
}
