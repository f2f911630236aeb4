/*
 * Rewrites selected JMS and Runnable methods so they report to the static hooks of
 * com/eg/agent/trace/RootTracer at entry and at every exit. The constructor matches the method's
 * name and exact descriptor once and sets at most one kind flag. AdviceAdapter then calls
 * onMethodEnter, onMethodExit and visitMaxs in that order, and each of these reads the same flags.
 * Entry code stores the begin hook's boolean result in a fresh local. Each normal return, and a
 * catch-all handler added in visitMaxs, read that local to decide whether to emit the matching end
 * hook.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * <p>Class: JmsMethodAdviceAdapter</p>
 * <p>Description: jms method adviceAdapter</p>
 */
public class JmsMethodAdviceAdapter extends AdviceAdapter {

    /**
     * constant desc
     */
    //createDesc xConnectionFactory
    private static final String voidNoArgDesc = "()V";
    /**
     * Descriptors are in JVM internal form and are compared to the visited method's descriptor
     * with exact string equality, so an overload with any other signature gets no flag and no
     * instrumentation.
     */
    private static final String sessionFactoryZIDesc = "(ZI)Ljavax/jms/Session;";
    private static final String sessionFactoryIDesc = "(I)Ljavax/jms/Session;";
    private static final String sessionNoArgDesc = "()Ljavax/jms/Session;";
    private static final String contextFactoryIDesc = "(I)Ljavax/jms/JMSContext;";

    //createDesc xSession
    private static final String producerDestinationDesc = "(Ljavax/jms/Destination;)Ljavax/jms/MessageProducer;";
    private static final String consumerDestinationDesc = "(Ljavax/jms/Destination;)Ljavax/jms/MessageConsumer;";
    private static final String consumerDestinationSelectorDesc = "(Ljavax/jms/Destination;Ljava/lang/String;)Ljavax/jms/MessageConsumer;";
    private static final String consumerDestinationSelectorNoLocalDesc = "(Ljavax/jms/Destination;Ljava/lang/String;Z)Ljavax/jms/MessageConsumer;";
    private static final String sendMessageDesc = "(Ljavax/jms/Message;)V";
    private static final String sendMessageParamsDesc = "(Ljavax/jms/Message;IIJ)V";
    private static final String producerSendDestinationDesc = "(Ljavax/jms/Destination;Ljavax/jms/Message;)V";
    private static final String producerSendDestinationParamsDesc = "(Ljavax/jms/Destination;Ljavax/jms/Message;IIJ)V";
    private static final String receiveNoArgDesc = "()Ljavax/jms/Message;";
    private static final String receiveTimeoutDesc = "(J)Ljavax/jms/Message;";
    private static final String receiveNoWaitDesc = "()Ljavax/jms/Message;";

    //createDesc xSession
    private static final String createQueueReceiverDesc = "(Ljavax/jms/Queue;)Ljavax/jms/QueueReceiver;";
    private static final String createQueueReceiverSelectorDesc = "(Ljavax/jms/Queue;Ljava/lang/String;)Ljavax/jms/QueueReceiver;";
    private static final String createQueueSenderDesc = "(Ljavax/jms/Queue;)Ljavax/jms/QueueSender;";
    private static final String queueSendMessageDesc = "(Ljavax/jms/Message;)V";
    private static final String queueSendMessageParamsDesc = "(Ljavax/jms/Message;IIJ)V";
    private static final String queueSendQueueDesc = "(Ljavax/jms/Queue;Ljavax/jms/Message;)V";
    private static final String queueSendQueueParamsDesc = "(Ljavax/jms/Queue;Ljavax/jms/Message;IIJ)V";
    private static final String queueSessionZIDesc = "(ZI)Ljavax/jms/QueueSession;";
    private static final String topicSessionZIDesc = "(ZI)Ljavax/jms/TopicSession;";
    private static final String createPublisherTopicDesc = "(Ljavax/jms/Topic;)Ljavax/jms/TopicPublisher;";
    private static final String createSubscriberTopicDesc = "(Ljavax/jms/Topic;)Ljavax/jms/TopicSubscriber;";
    private static final String createSubscriberTopicSelectorNoLocalDesc = "(Ljavax/jms/Topic;Ljava/lang/String;Z)Ljavax/jms/TopicSubscriber;";
    private static final String createDurableSubscriberTopicDesc = "(Ljavax/jms/Topic;Ljava/lang/String;)Ljavax/jms/TopicSubscriber;";
    private static final String createDurableSubscriberTopicSelectorDesc = "(Ljavax/jms/Topic;Ljava/lang/String;Ljava/lang/String;Z)Ljavax/jms/TopicSubscriber;";

    //close Desc
    private static final String closeDesc = "()V";

    /**
     * 公共变量
     */
    private String methodName;
    /**
     * The owner, name and descriptor of the visited method are pushed as string constants into
     * every tracer call, so the hooks can tell which method fired.
     */
    private String ownerClass;
    private String methodDesc;
    /**
     * Slot index returned by newLocal. It holds the begin hook's boolean result and is read again
     * at every exit to decide whether the end hook runs.
     */
    private int enterFlagLocal;
    /**
     * Placed right after the entry code; it starts the range of the catch-all handler that
     * visitMaxs adds.
     */
    Label startLabel;

    /**
     * flag
     */
    private boolean isProducerSend;
    private boolean isConsumerReceive;
    private boolean isSessionCreate;
    private boolean isClose;

    private boolean isConsumerCreate;
    private boolean isProducerCreate;
    private boolean isReceiverCreate;
    private boolean isSenderCreate;
    private boolean isSendToDestination;
    private boolean isSubscriberCreate;
    private boolean isDurableSubscriberCreate;
    private boolean isPublisherCreate;
    private boolean isRunMethod;

    /**
     * The isRunnable argument only gates the run() check. The owner is kept for the tracer calls.
     */
    public JmsMethodAdviceAdapter(int access, MethodVisitor methodVisitor, String name, String descriptor, String owner, boolean isRunnable, int extra) {
        // Passes a fixed ASM API level to AdviceAdapter together with the method's access, name
        // and descriptor.
        super(589824, methodVisitor, access, name, descriptor);
        // Allocated before any code is visited so the same slot can be used by the entry code,
        // every return and the exception handler.
        enterFlagLocal = newLocal(Type.BOOLEAN_TYPE);
        startLabel = new Label();
        ownerClass = owner;
        methodName = name;
        methodDesc = descriptor;

        isSessionCreate = false;
        isProducerCreate = false;
        isProducerSend = false;
        isSendToDestination = false;

        isConsumerCreate = false;
        isConsumerReceive = false;

        isSenderCreate = false;
        isReceiverCreate = false;
        isSubscriberCreate = false;
        isDurableSubscriberCreate = false;
        isPublisherCreate = false;
        isClose = false;

        // receive and receiveNoWait are handled in the outer else. Because receiveNoWaitDesc
        // equals receiveNoArgDesc, both names taking no arguments, as well as receive taking a
        // long timeout, set isConsumerReceive.
        if(!name.equals("receive") && !name.equals("receiveNoWait")) {
            // createSession and createContext overloads with no argument, an int, or a boolean and
            // an int are all treated as session creation, whether they return a Session or a
            // JMSContext.
            if(name.equals("createSession") || name.equals("createContext")) {
                if(descriptor.equals(sessionFactoryZIDesc)) {
                    isSessionCreate = true;
                } else if(descriptor.equals(sessionFactoryIDesc)) {
                    isSessionCreate = true;
                } else if(descriptor.equals(sessionNoArgDesc)) {
                    isSessionCreate = true;
                } else if(descriptor.equals(contextFactoryIDesc)) {
                    isSessionCreate = true;
                }
            } else if(name.equals("createQueueSession")) {
                if(descriptor.equals(queueSessionZIDesc)) {
                    isSessionCreate = true;
                }
            } else if(name.equals("createTopicSession")){
                if(descriptor.equals(topicSessionZIDesc)) {
                    isSessionCreate = true;
                }
            } else if(name.equals("createProducer")) {
                if(descriptor.equals(producerDestinationDesc)) {
                    isProducerCreate = true;
                }
            } else if(name.equals("send")) {
                // A send whose first parameter is the message, optionally followed by two ints and
                // a long, is a plain producer send. A send whose first parameter is a Destination
                // or Queue falls to the next test.
                if(descriptor.equals(sendMessageDesc) || descriptor.equals(sendMessageParamsDesc) ||
                        descriptor.equals(sendMessageDesc) || descriptor.equals(sendMessageParamsDesc)) {
                    isProducerSend = true;
                }
                else if(descriptor.equals(producerSendDestinationDesc) ||
                        descriptor.equals(producerSendDestinationParamsDesc) ||
                        descriptor.equals(queueSendQueueDesc) || descriptor.equals(queueSendQueueParamsDesc)) {
                    isSendToDestination = true;
                }
            } else if (name.equals("createConsumer")) {
                // Each of the three createConsumer overloads takes a Destination as its first
                // parameter, which the exit hook later loads from slot 1.
                if(descriptor.equals(consumerDestinationDesc) || descriptor.equals(consumerDestinationSelectorDesc) ||
                        descriptor.equals(consumerDestinationSelectorNoLocalDesc)) {
                    isConsumerCreate = true;
                }

            } else if(name.equals("close") && descriptor.equals(closeDesc)) {
                // The no-argument void close on any owner type gets only an entry call and no
                // enter flag.
                isClose = true;
            }else if(name.equals("createSender") && descriptor.equals(createQueueSenderDesc)) {
                isSenderCreate = true;
            } else if(name.equals("createReceiver")) {
                if(descriptor.equals(createQueueReceiverDesc) || descriptor.equals(createQueueReceiverSelectorDesc)) {
                    isReceiverCreate = true;
                }
            } else if(name.equals("createSubscriber")) {
                if(descriptor.equals(createSubscriberTopicDesc) || descriptor.equals(createSubscriberTopicSelectorNoLocalDesc)) {
                    isSubscriberCreate = true;
                }
            } else if(name.equals("createDurableSubscriber")) {
                if(descriptor.equals(createDurableSubscriberTopicDesc) ||
                        descriptor.equals(createDurableSubscriberTopicSelectorDesc)) {
                    isDurableSubscriberCreate = true;
                }
            } else if(name.equals("createPublisher")) {
                if(descriptor.equals(createPublisherTopicDesc)) {
                    isPublisherCreate = true;
                }
            }
        } else if(descriptor.equals(receiveNoArgDesc) ||
                descriptor.equals(receiveTimeoutDesc) || descriptor.equals(receiveNoWaitDesc)) {
            // For example, receive with descriptor (J)Ljavax/jms/Message; lands here and gets
            // consumer begin and end hooks.
            isConsumerReceive = true;
        }
        // The caller's isRunnable flag plus an exact run()V match select thread-run tracing. None
        // of the JMS names above is run, so this never coincides with a JMS flag.
        if(isRunnable && name.equals("run") && descriptor.equals("()V")) {
            isRunMethod = true;
        }
        // Every adapted method is logged at info level, including methods that end up with no flag
        // and stay unchanged.
        Log.logger.info(" [JMS MethodAdviceAdapter] : {} \t {} \t {}", owner, name, descriptor);
    }

    /**
     * For a non-constructor, AdviceAdapter.visitCode emits the entry code through onMethodEnter.
     * The label therefore goes after the enter flag is stored, so the protected range never runs
     * before that local is written.
     */
    @Override
    public void visitCode() {
        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        }catch (TraceAbortException e) {
        }
    }

    /**
     * 参数传递
     * jmsMethodBegin() 首部注入
     * --jmsProducerMethodBegin
     * --jmsConsumerMethodBegin
     * receive()
     * queueSend
     * send
     */
    @Override
    protected void onMethodEnter() {
        // The chain is checked in order, and the first true flag picks the hook. Each branch
        // except close first stores 0 into the flag, then overwrites it with the hook's boolean
        // result.
        try {
            if (isSessionCreate) {
                // Session creation only calls the argument-free jmsMethodBegin. Its context is
                // supplied at exit, where the created session and this are passed.
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "jmsMethodBegin", "()Z", false);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
            } else if (isProducerCreate) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "jmsMethodBegin", "()Z", false);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
            } else if(isSendToDestination) {
                // For send(destination, message, ...), slot 0 is this, slot 1 the destination and
                // slot 2 the message. Any trailing int or long parameters sit after slot 2 and do
                // not shift these indices.
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
                //0 this 1 destination 2 message
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 1);
                mv.visitVarInsn(ALOAD, 2);
                mv.visitLdcInsn(ownerClass);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                // The stack holds three objects and three strings, which match the six-argument
                // descriptor. The Z result is stored straight into the flag.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jms2ProducerMethodBegin",
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
            } else if (isProducerSend) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
                //按照this参数去存储
                //0 this 1 message
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 1);
                mv.visitLdcInsn(ownerClass);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsProducerMethodBegin",
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
            } else if (isConsumerReceive) {
                // Receive passes only this. Any timeout argument is not forwarded.
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
                //按照this参数去存储
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn(ownerClass);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsConsumerMethodBegin",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
            } else if (isConsumerCreate) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "jmsMethodBegin", "()Z", false);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
            } else if (isSubscriberCreate || isPublisherCreate || isDurableSubscriberCreate) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "jmsMethodBegin", "()Z", false);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
            } else if (isSenderCreate || isReceiverCreate) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "jmsMethodBegin", "()Z", false);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
            } else if (isClose) {
                // Close passes only this and leaves the flag untouched, and emitExitTrace emits
                // nothing for close.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "jmsCloseMethod", "(Ljava/lang/Object;)V", false);
            } else if (isRunMethod) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn(ownerClass);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "threadRunMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(ISTORE, enterFlagLocal);
            }
        } catch (TraceAbortException e) {
        }
    }

    /**
     * AdviceAdapter calls this before each return and each explicit throw.
     */
    @Override
    protected void onMethodExit(int opcode) {
        // Throws are skipped because the catch-all handler from visitMaxs covers the whole body,
        // including explicit throws. Tracing them here as well would run the end hooks twice.
        if(opcode != ATHROW) {
            emitExitTrace(opcode);
        }
    }

    /**
     * Emits the catch-all handler after all of the method's own code.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            // A null type makes this handler catch any Throwable raised between startLabel and
            // endLabel. The handler begins at endLabel, so its code is not inside its own range.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            // Within the handler the caught Throwable is on top of the stack. Passing ATHROW makes
            // emitExitTrace record it as an exception before the end hook runs.
            emitExitTrace(ATHROW);

            // Rethrows the same Throwable, so callers see the original exception after tracing.
            mv.visitInsn(ATHROW);
            // Forwards the incoming maxima unchanged, without adding the handler's extra stack
            // use.
            mv.visitMaxs(maxStack, maxLocals);
        } catch (TraceAbortException e) {
        }
    }

    /**
     * Emits the end-of-method trace for a return or for the handler's throw. The value on top of
     * the stack is the return value or the Throwable, and it must still be there when the emitted
     * code finishes.
     */
    private final void emitExitTrace(int opcode) {
        try {
            // The JMS kinds listed here all share the flag check. Close is not listed, so it gets
            // no exit code.
            if (isProducerCreate || isProducerSend || isSendToDestination || isConsumerReceive || isSessionCreate || isConsumerCreate ||
                    isSenderCreate || isReceiverCreate || isSubscriberCreate || isPublisherCreate || isDurableSubscriberCreate) {
                Label endTracerLabel = new Label();
                // skip when the enter flag is false
                mv.visitVarInsn(ILOAD, enterFlagLocal);
                // A zero flag means the begin hook returned false, and the jump skips every end
                // hook for that exit.
                mv.visitJumpInsn(IFEQ, endTracerLabel);
                if (opcode == ATHROW) {
                    // The DUP copy is consumed by recordPOJOException, which leaves the original
                    // Throwable for the rethrow.
                    mv.visitInsn(DUP);
                    mv.visitLdcInsn(ownerClass);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDesc);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException",
                            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
                }
                // Sends return void, so there is nothing to duplicate. adviceEnd receives only the
                // method identity and the opcode.
                if (isProducerSend || isSendToDestination) {
                    mv.visitLdcInsn(ownerClass);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDesc);
                    mv.visitLdcInsn(opcode);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                            "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                } else if (isSessionCreate) {
                    // Example for a normal session return: the stack starts as [session] and
                    // becomes [session, session] after DUP. The code then pushes this, three
                    // strings and the ARETURN opcode 176. The call consumes six values and leaves
                    // [session] for the return. On the handler path the Throwable is duplicated
                    // instead.
                    mv.visitInsn(DUP);
                    mv.visitVarInsn(ALOAD, 0);
                    mv.visitLdcInsn(ownerClass);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDesc);
                    mv.visitLdcInsn(opcode);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                            "jmsConnectionMethodEnd", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                } else if (isProducerCreate) {
                    // The created producer, this and the Destination from slot 1 are passed,
                    // followed by the method identity and the exit opcode.
                    mv.visitInsn(DUP);
                    mv.visitVarInsn(ALOAD, 0);
                    // Slot 1 holds the first parameter, here the Destination given to
                    // createProducer.
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitLdcInsn(ownerClass);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDesc);
                    mv.visitLdcInsn(opcode);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                            "jmsCreateProducerMethodEnd", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                } else if (isConsumerReceive) {
                    // Receive uses the same end hook as a send. The received message on the stack
                    // is not passed to it.
                    mv.visitLdcInsn(ownerClass);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDesc);
                    mv.visitLdcInsn(opcode);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                            "adviceEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                } else if (isConsumerCreate) {
                    mv.visitInsn(DUP);
                    mv.visitVarInsn(ALOAD, 0);
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitLdcInsn(ownerClass);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDesc);
                    mv.visitLdcInsn(opcode);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                            "jmsCreateConsumerMethodEnd", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                } else if (isSenderCreate || isReceiverCreate) {
                    mv.visitInsn(DUP);
                    mv.visitVarInsn(ALOAD, 0);
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitLdcInsn(ownerClass);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDesc);
                    mv.visitLdcInsn(opcode);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                            "jmsCreateSenderOrCreateReceiverMethodEnd", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                } else if (isSubscriberCreate || isPublisherCreate || isDurableSubscriberCreate) {
                    mv.visitInsn(DUP);
                    mv.visitVarInsn(ALOAD, 0);
                    mv.visitVarInsn(ALOAD, 1);
                    mv.visitLdcInsn(ownerClass);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDesc);
                    mv.visitLdcInsn(opcode);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                            "jmsCreateSubscriberOrPublisherMethodEnd", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                }
                // Every exit of the enabled kinds lands here, whether it was traced or skipped.
                // The return value or Throwable is still on the stack.
                mv.visitLabel(endTracerLabel);

            } else if (isRunMethod) {
                // Run methods keep their own flag check so that exceptions go to
                // recordEntryPointException instead of recordPOJOException.
                Label endTracerLabel = new Label();
                // skip when the enter flag is false
                mv.visitVarInsn(ILOAD, enterFlagLocal);
                mv.visitJumpInsn(IFEQ, endTracerLabel);
                // When run throws, the duplicated Throwable is consumed by
                // recordEntryPointException, and the original stays on the stack for the rethrow.
                if (opcode == ATHROW) {
                    mv.visitInsn(DUP);
                    mv.visitLdcInsn(ownerClass);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDesc);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException",
                            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
                }
                // run returns void, so nothing needs duplicating. This, the method identity and
                // the exit opcode are passed to threadRunMethodEnd.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn(ownerClass);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitLdcInsn(opcode);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "threadRunMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                // The jump target for a false enter flag, placed after the end hook so that the
                // skip leaves the stack unchanged.
                mv.visitLabel(endTracerLabel);
            }

        } catch (TraceAbortException e) {
        }
    }
}
