/*
 * Rewrites one method with ASM's AdviceAdapter. It first decides from the method name and its
 * exact JVM descriptor whether the method is one of the listed accessQueue, accessTopic, put or
 * putMsg2 overloads, and sets at most one matching flag. visitCode marks startLabel after any
 * entry advice, and onMethodExit runs emitAdviceEnd before each normal return. visitMaxs appends a
 * catch-all handler, running from startLabel to the end of the body, that runs emitAdviceEnd with
 * ATHROW and then rethrows. The flags, the boolean local and startLabel are per-instance state
 * shared by these callbacks, and the constructor is the only place that sets the flags.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * An instance is built with the name, descriptor and owning class of the method it rewrites, and
 * keeps them for the callbacks below.
 */
public class MQQueueManagerAdviceAdapter extends AdviceAdapter {

    /** 方法名 */
    private String methodName;

    /** 类名 */
    private String className;

    /** 类型 */
    private String descriptor;

    /** 是否是处理队列 */
    private boolean isAccessQueue = false;

    /** 是否是处理主题 */
    private boolean isAccessTopic = false;

    /** 是否是 put */
    private boolean isPut = false;

    /** 是否是 putMsg2 */
    private boolean isPutMsg2 = false;

    /* ******************************************************** */
    /**
     * accessQueue
     */

    /** accessQueue */
    private static final String QUEUE_DESC_WITH_NAME = "(" +
            "Ljava/lang/String;" +
            "I" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            ")Lcom/ibm/mq/MQQueue;";

    /** accessQueue */
    private static final String QUEUE_DESC_BASIC = "(" +
            "Ljava/lang/String;" +
            "I" +
            ")Lcom/ibm/mq/MQQueue;";

    /* ******************************************************** */
    /**
     * accessTopic
     */

    /** accessTopic */
    private static final String TOPIC_DESC_BASIC = "(" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "I" +
            "I" +
            ")Lcom/ibm/mq/MQTopic;";

    /** accessTopic */
    private static final String TOPIC_DESC_WITH_FLAGS = "(" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "I" +
            "I" +
            "Ljava/lang/String;" +
            ")Lcom/ibm/mq/MQTopic;";

    /** accessTopic */
    private static final String TOPIC_DESC_WITH_STRINGS = "(" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "I" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            ")Lcom/ibm/mq/MQTopic;";

    /** accessTopic */
    private static final String TOPIC_DESC_WITH_PROPERTIES = "(" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "I" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Ljava/util/Hashtable;" +
            ")Lcom/ibm/mq/MQTopic;";

    /** accessTopic */
    private static final String TOPIC_DESC_FROM_DESTINATION = "(" +
            "Lcom/ibm/mq/MQDestination;" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "I" +
            ")Lcom/ibm/mq/MQTopic;";

    /** accessTopic */
    private static final String TOPIC_DESC_FROM_DESTINATION_FLAGS = "(" +
            "Lcom/ibm/mq/MQDestination;" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "I" +
            "Ljava/lang/String;" +
            ")Lcom/ibm/mq/MQTopic;";

    /** accessTopic */
    private static final String TOPIC_DESC_FROM_DESTINATION_STRINGS = "(" +
            "Lcom/ibm/mq/MQDestination;" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "I" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            ")Lcom/ibm/mq/MQTopic;";

    /** accessTopic */
    private static final String TOPIC_DESC_FROM_DESTINATION_PROPERTIES = "(" +
            "Lcom/ibm/mq/MQDestination;" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "I" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Ljava/util/Hashtable;" +
            ")Lcom/ibm/mq/MQTopic;";

    /* ******************************************************** */
    /**
     * put
     */

    /** put */
    private static final String PUT_DESC_WITH_OPTIONS_AND_STRING = "(" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMessage;" +
            "Lcom/ibm/mq/MQPutMessageOptions;" +
            "Ljava/lang/String;" +
            ")V";

    /** put */
    private static final String PUT_DESC_WITH_OPTIONS = "(" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMessage;" +
            "Lcom/ibm/mq/MQPutMessageOptions;" +
            ")V";

    /** put */
    private static final String PUT_DESC_BASIC = "(" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMessage;" +
            ")V";

    /** put */
    private static final String PUT_DESC_SHORT = "(" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMessage;" +
            ")V";

    /** put */
    private static final String PUT_DESC_INT_QUEUE = "(" +
            "I" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMessage;" +
            ")V";

    /** put */
    private static final String PUT_DESC_INT_QUEUE_OPTIONS = "(" +
            "I" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMessage;" +
            "Lcom/ibm/mq/MQPutMessageOptions;" +
            ")V";

    /** put */
    private static final String PUT_DESC_INT_NAMES = "(" +
            "I" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMessage;" +
            ")V";

    /** put */
    private static final String PUT_DESC_INT_NAMES_OPTIONS = "(" +
            "I" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMessage;" +
            "Lcom/ibm/mq/MQPutMessageOptions;" +
            ")V";

    /** put */
    private static final String PUT_DESC_INT_NAMES_OPTIONS_STRING = "(" +
            "I" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMessage;" +
            "Lcom/ibm/mq/MQPutMessageOptions;" +
            "Ljava/lang/String;" +
            ")V";

    /* ******************************************************** */
    /**
     * putMsg2
     */

    /** putMsg2 */
    private static final String PUT_MSG2_DESC_WITH_OPTIONS_AND_STRING = "(" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMsg2;" +
            "Lcom/ibm/mq/MQPutMessageOptions;" +
            "Ljava/lang/String;" +
            ")V";

    /** putMsg2 */
    private static final String PUT_MSG2_DESC_WITH_OPTIONS = "(" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMsg2;" +
            "Lcom/ibm/mq/MQPutMessageOptions;" +
            ")V";

    /** putMsg2 */
    private static final String PUT_MSG2_DESC_BASIC = "(" +
            "Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMsg2;" +
            ")V";

    /** putMsg2 */
    private static final String PUT_MSG2_DESC_SHORT_OPTIONS = "(" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMsg2;" +
            "Lcom/ibm/mq/MQPutMessageOptions;" +
            ")V";

    /** putMsg2 */
    private static final String PUT_MSG2_DESC_SHORT = "(" +
            "Ljava/lang/String;" +
            "Lcom/ibm/mq/MQMsg2;" +
            ")V";

    /**
     * Slot index of a fresh boolean local placed after the method's own arguments and locals. The
     * initializer runs after the AdviceAdapter constructor, which newLocal depends on. The index
     * is already in the rewritten numbering, so instructions using it must go to mv directly;
     * sending them through this adapter would remap them a second time.
     */
    private int resultLocal = this.newLocal(Type.BOOLEAN_TYPE);

    /**
     * Start of the range guarded by the handler added in visitMaxs; it is visited in visitCode, so
     * the code onMethodEnter emits for an ordinary method lies before it.
     */
    Label startLabel = new Label();

    public MQQueueManagerAdviceAdapter(int access, MethodVisitor methodVisitor, String methodName, String descriptor, String className) {
        // AdviceAdapter needs the access flags, name and descriptor to locate argument slots and,
        // in constructors, to hold entry advice back until the super or this call.
        super(Opcodes.ASM9, methodVisitor, access, methodName, descriptor);
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;

        // A match needs both the name and the exact descriptor. For example, an accessQueue with
        // descriptor (Ljava/lang/String;I)Lcom/ibm/mq/MQQueue; takes a String and an int and
        // returns MQQueue, so it equals QUEUE_DESC_BASIC and sets isAccessQueue. An overload with
        // any other parameter list leaves every flag false.
        if (this.methodName.equals("accessQueue")) {
            if (descriptor.equals(QUEUE_DESC_WITH_NAME) || descriptor.equals(QUEUE_DESC_BASIC)) {
                isAccessQueue = true;
            }
        } else if (this.methodName.equals("accessTopic")) {
            // Eight accessTopic overloads are accepted. Four begin with two Strings and an int,
            // and four begin with an MQDestination and two Strings. They differ in their trailing
            // int, String and Hashtable parameters, and all return MQTopic.
            if (descriptor.equals(TOPIC_DESC_BASIC) || descriptor.equals(TOPIC_DESC_WITH_FLAGS) || descriptor.equals(TOPIC_DESC_WITH_STRINGS) || descriptor.equals(TOPIC_DESC_WITH_PROPERTIES)
                || descriptor.equals(TOPIC_DESC_FROM_DESTINATION) || descriptor.equals(TOPIC_DESC_FROM_DESTINATION_FLAGS) || descriptor.equals(TOPIC_DESC_FROM_DESTINATION_STRINGS) || descriptor.equals(TOPIC_DESC_FROM_DESTINATION_PROPERTIES)) {
                isAccessTopic = true;
            }
        } else if (this.methodName.equals("put")) {
            // Nine put overloads match, all void and all taking an MQMessage. Five of them begin
            // with an int, for example PUT_DESC_INT_QUEUE, which is (int, String, MQMessage).
            if (descriptor.equals(PUT_DESC_WITH_OPTIONS_AND_STRING) || descriptor.equals(PUT_DESC_WITH_OPTIONS) || descriptor.equals(PUT_DESC_BASIC) || descriptor.equals(PUT_DESC_SHORT) ||
                descriptor.equals(PUT_DESC_INT_QUEUE) || descriptor.equals(PUT_DESC_INT_QUEUE_OPTIONS) || descriptor.equals(PUT_DESC_INT_NAMES) || descriptor.equals(PUT_DESC_INT_NAMES_OPTIONS) ||
                    descriptor.equals(PUT_DESC_INT_NAMES_OPTIONS_STRING)) {
                isPut = true;
            }
        } else if (this.methodName.equals("putMsg2")) {
            // Five putMsg2 overloads match. They follow the put forms but carry an MQMsg2 in place
            // of an MQMessage, and none of them begins with an int.
            if (descriptor.equals(PUT_MSG2_DESC_WITH_OPTIONS_AND_STRING) || descriptor.equals(PUT_MSG2_DESC_WITH_OPTIONS) || descriptor.equals(PUT_MSG2_DESC_BASIC) || descriptor.equals(PUT_MSG2_DESC_SHORT_OPTIONS)
                || descriptor.equals(PUT_MSG2_DESC_SHORT)) {
                isPutMsg2 = true;
            }
        }

        // Logged for every method given to this adapter, whether or not a flag was set, so the log
        // lists what was visited rather than what matched.
        Log.logger.info(" [MQ - MQQueueManager MethodAdviceAdapter] : {} \t : {} \t : {} ", className, methodName, descriptor);
    }

    /**
     * super.visitCode runs onMethodEnter at once for ordinary methods; in constructors
     * AdviceAdapter postpones it until the super or this call. startLabel is visited right after,
     * so for ordinary methods the entry advice is outside the catch-all range. An
     * MQAdviceAbortException raised here is caught and dropped.
     */
    @Override
    public void visitCode() {
        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (MQAdviceAbortException e) {
        }
    }

    /**
     * Called by AdviceAdapter at method entry. The branches test the flags in the same order as
     * the constructor, and at most one can be taken because the constructor sets at most one flag.
     */
    @Override
    protected void onMethodEnter() {

        try {

            if (isAccessQueue) {

            } else if (isAccessTopic) {

            } else if (isPut) {

            }else if (isPutMsg2) {

            }
        } catch (MQAdviceAbortException e) {
        }
    }

    /**
     * AdviceAdapter calls this just before each return instruction and each ATHROW in the original
     * body. Explicit throws are skipped because the thrown exception lands in the handler from
     * visitMaxs, which already runs emitAdviceEnd(ATHROW). Handling it here as well would run the
     * exit advice twice for one exception.
     */
    @Override
    protected void onMethodExit(int opcode) {
        if (opcode != Opcodes.ATHROW) {
            emitAdviceEnd(opcode);
        }
    }

    /**
     * Runs after every body instruction has been visited, so the handler can be appended at the
     * very end of the method.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            // A null type catches any Throwable. The range runs from startLabel up to endLabel,
            // and the handler code begins at endLabel itself with the exception as the only stack
            // value.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            // The exception is on top of the stack here. Any end advice must leave it in place,
            // because the next ATHROW rethrows that same object to the caller.
            emitAdviceEnd(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);
            // Sent straight to mv rather than super, with four extra stack slots reserved for
            // values the end advice may push.
            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (MQAdviceAbortException e) {
        }
    }

    /**
     * Shared exit hook for two paths: normal returns, where opcode is the return instruction, and
     * the handler path, where opcode is ATHROW.
     */
    private final void emitAdviceEnd(int opcode) {

            if (isAccessQueue) {


            } else if (isAccessTopic) {


            }
    }
}
