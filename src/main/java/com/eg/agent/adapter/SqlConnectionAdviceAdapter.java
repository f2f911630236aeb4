/*
 * Adds ASM tracing around JDBC connection methods, chosen in the constructor by exact name and
 * descriptor. Three are transaction methods: commit(), close(), and rollback with or without a
 * Savepoint. The others create statements: the prepareCall, prepareStatement,
 * clientPrepareStatement and serverPrepareStatement overloads listed in the constants. Transaction
 * methods report through jdbcCommitCloseRollbackMethodBegin and adviceEnd. Statement methods
 * report through a begin hook and an end hook that also receives the returned statement and the
 * SQL string. Each begin result is kept in a new local that guards the end call on every return
 * and in visitMaxs's catch-all handler, which records throws with recordSQLException and rethrows.
 */
package com.eg.agent.adapter;

import com.eg.btm.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class SqlConnectionAdviceAdapter extends AdviceAdapter
{

    /**
     * Variable that stores method name
     */
    private String methodName;
    /**
     * Variable that stores the owner name
     */
    private String owner;
    /**
     * Variable that stores method-description
     */
    private String methodDesc;

    /**
     * Variable that stores the required method in transaction commit method
     */
    private boolean isCommit;
    /**
     * Variable that stores the required method closes a Connection object
     */
    private boolean isClose;
    /**
     * Variable that stores the required method rollbacks the Connection object
     */
    private boolean isRollback;

    /**
     * Variable that stores the required method creates a CallableStatement object
     */
    private boolean isCallable = false;
    /**
     * Variable that stores the required method creates a PreparedStatement object
     */
    private boolean isPrepareStatement = false;
    /**
     * Variable that stores the method clinent Or server PrepareStatement
     */
    private boolean isClientOrServerPrepare = false;

    /**
     * NO_ARG_VOID_DESC and the COMMIT and CLOSE variants all hold ()V, so commit and close are
     * matched only in their no-argument void form.
     */
    private static final String NO_ARG_VOID_DESC = "()V";

    private static final String NO_ARG_VOID_DESC_COMMIT = "()V";

    private static final String NO_ARG_VOID_DESC_CLOSE = "()V";

    /**
     * A rollback taking a java.sql.Savepoint also qualifies, besides the no-argument form.
     */
    private static final String SAVEPOINT_VOID_DESC = "(Ljava/sql/Savepoint;)V";

    /* The descriptors of the prepareCall(), prepareStatement method adaptor */
    private static final String PREPARE_SQL_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_INT_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_INT_INT_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_INT_INT_INT_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_INT_ARRAY_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_STRING_ARRAY_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

    private static final String CALL_SQL_DESC = "(Ljava/lang/String;)Ljava/sql/CallableStatement;";

    private static final String CALL_SQL_INT_INT_DESC = "(Ljava/lang/String;II)Ljava/sql/CallableStatement;";

    private static final String CALL_SQL_INT_INT_INT_DESC = "(Ljava/lang/String;III)Ljava/sql/CallableStatement;";

    /**
     * The _ALT and _EXTRA constants repeat the prepareStatement strings. The client list adds the
     * (String,int,int,boolean) form, which is accepted only for clientPrepareStatement.
     */
    private static final String PREPARE_SQL_DESC_ALT = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_INT_DESC_ALT = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_INT_INT_DESC_ALT = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_INT_INT_BOOL_DESC = "(Ljava/lang/String;IIZ)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_INT_ARRAY_DESC_ALT = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_STRING_ARRAY_DESC_ALT = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_INT_INT_INT_DESC_ALT = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_DESC_EXTRA = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_INT_DESC_EXTRA = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_INT_INT_DESC_EXTRA = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_INT_INT_INT_DESC_EXTRA = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_INT_ARRAY_DESC_EXTRA = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";

    private static final String PREPARE_SQL_STRING_ARRAY_DESC_EXTRA = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

    /**
     * Holds the begin hook's result for both groups. It is allocated by newLocal after the
     * superclass constructor has run.
     */
    private int resultLocal = newLocal(Type.BOOLEAN_TYPE);

    Label startLabel = new Label();

    /**
     * Method constructor to initialize the AdviceAdapter
     *
     * @param access : access
     * @param mv     : MethodVisitor
     * @param name   : method name
     * @param desc   : method description
     * @param owner  : owner name
     */
    public SqlConnectionAdviceAdapter(final int access, final MethodVisitor mv,
                                      final String name, final String desc,
                                      final String owner, final int line)
    {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.owner = owner;
        methodName = name;
        methodDesc = desc;
        // Only the transaction flags are reset here; the statement flags rely on their false
        // initializers.
        isClose = false;
        isCommit = false;
        isRollback = false;

        // Example: commit with descriptor (Z)V fails this test and matches no later name. Every
        // flag then stays false, so the method gets no tracing calls, only the rethrowing handler.
        if (methodName.equals("commit")
                && (methodDesc.equals(NO_ARG_VOID_DESC_COMMIT))) {
            isCommit = true;
        } else if (methodName.equals("close")
                && (methodDesc.equals(NO_ARG_VOID_DESC_CLOSE))) {
            isClose = true;
        } else if (name.equals("rollback")) {
            // rollback with any descriptor other than ()V or (Ljava/sql/Savepoint;)V leaves
            // isRollback false.
            if (methodDesc.equals(NO_ARG_VOID_DESC)|| methodDesc.equals(SAVEPOINT_VOID_DESC))
                isRollback = true;
        } else if (name.equals("prepareCall")) {
            if (methodDesc.equals(CALL_SQL_DESC)
                    || methodDesc.equals(CALL_SQL_INT_INT_DESC)
                    || methodDesc.equals(CALL_SQL_INT_INT_INT_DESC)
                    )
                isCallable = true;
        } else if (name.equals("prepareStatement")) {
            // Example: prepareStatement with (Ljava/lang/String;I)Ljava/sql/PreparedStatement;
            // equals PREPARE_SQL_INT_DESC and sets isPrepareStatement. A descriptor outside these
            // six gets no tracing calls.
            if (methodDesc.equals(PREPARE_SQL_DESC)
                    || methodDesc.equals(PREPARE_SQL_INT_DESC)
                    || methodDesc.equals(PREPARE_SQL_INT_INT_DESC)
                    || methodDesc.equals(PREPARE_SQL_INT_INT_INT_DESC)
                    || methodDesc.equals(PREPARE_SQL_INT_ARRAY_DESC)
                    || methodDesc.equals(PREPARE_SQL_STRING_ARRAY_DESC)
                    )
                isPrepareStatement = true;
        } else if (name.equals("clientPrepareStatement")) {
            if (methodDesc.equals(PREPARE_SQL_DESC_ALT)
                    || methodDesc.equals(PREPARE_SQL_INT_DESC_ALT)
                    || methodDesc.equals(PREPARE_SQL_INT_INT_DESC_ALT)
                    || methodDesc.equals(PREPARE_SQL_INT_INT_BOOL_DESC)
                    || methodDesc.equals(PREPARE_SQL_INT_ARRAY_DESC_ALT)
                    || methodDesc.equals(PREPARE_SQL_STRING_ARRAY_DESC_ALT)
                    || methodDesc.equals(PREPARE_SQL_INT_INT_INT_DESC_ALT)
                    )
                isClientOrServerPrepare = true;
        } else if (name.equals("serverPrepareStatement")) {
            if (methodDesc.equals(PREPARE_SQL_DESC_EXTRA)
                    || methodDesc.equals(PREPARE_SQL_INT_DESC_EXTRA)
                    || methodDesc.equals(PREPARE_SQL_INT_INT_DESC_EXTRA)
                    || methodDesc.equals(PREPARE_SQL_INT_INT_INT_DESC_EXTRA)
                    || methodDesc.equals(PREPARE_SQL_INT_ARRAY_DESC_EXTRA)
                    || methodDesc.equals(PREPARE_SQL_STRING_ARRAY_DESC_EXTRA)
                    )
                isClientOrServerPrepare = true;
        }
        Log.logger.info(" [SQL-Connection MethodAdviceAdapter] : {} \t : {} \t : {} ", this.owner, this.methodName, this.methodDesc);
    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (SqlAdviceException vmepe) {
        }
    }

    @Override
    protected void onMethodEnter() {
        try {
            // Both groups pass this with owner, name and descriptor; they differ only in which
            // begin hook is called.
            if (isCommit || isClose || isRollback) {
                //--ICONST_FALSE
                mv.visitInsn(Opcodes.ICONST_0);
                //--ISTORE result
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);

                //--ALOAD 0
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "jdbcCommitCloseRollbackMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);

                // The hook's boolean replaces the false stored above. A false result makes each
                // exit skip its end call.
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            } else if (isCallable || isPrepareStatement
                    || isClientOrServerPrepare) {
                //--ICONST_FALSE
                mv.visitInsn(Opcodes.ICONST_0);
                //--ISTORE result
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
                //--ALOAD 0
                mv.visitVarInsn(ALOAD, 0);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "jdbcPrepareCallPreparedStatmentMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            }
        } catch (SqlAdviceException vmepe) {
        }
    }

    @Override
    protected void onMethodExit(final int opcode) {
        // Throws are handled once, by the catch-all handler from visitMaxs, rather than here as
        // well.
        if (opcode != ATHROW) {
            emitExitAdvice(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label handler = new Label();
            // A null type makes the handler catch every Throwable from startLabel to this label,
            // which follows all original code.
            mv.visitTryCatchBlock(startLabel, handler, handler, null);
            mv.visitLabel(handler);

            // At this point the thrown object is the only stack value, and the advice below must
            // leave it there for the ATHROW.
            emitExitAdvice(ATHROW);
            mv.visitInsn(ATHROW);
            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (SqlAdviceException vmepe) {
        }
    }

    private final void emitExitAdvice(final int opcode) {
        try {
            // The transaction end hook takes no object. On a normal return the method's own return
            // value, if any, is left untouched on the stack.
            if (isCommit || isClose || isRollback) {
                Label label_jsr1 = new Label();
                mv.visitVarInsn(ILOAD, resultLocal);
                // IFEQ skips all reporting when the begin hook returned false.
                mv.visitJumpInsn(IFEQ, label_jsr1);
                if (opcode == ATHROW) {
                    // DUP gives recordSQLException a copy of the thrown object and keeps the
                    // original for the rethrow.
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitLdcInsn(owner);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDesc);
                    mv.visitMethodInsn(INVOKESTATIC,
                            "com/eg/agent/trace/RootTracer", "recordSQLException",
                            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
                }

                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitLdcInsn(opcode);
                mv.visitMethodInsn(INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer",
                        "adviceEnd",
                        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                mv.visitLabel(label_jsr1);
            } else if (isCallable || isPrepareStatement
                    || isClientOrServerPrepare) {
                Label label_jsr1 = new Label();
                mv.visitVarInsn(ILOAD, resultLocal);
                // Same guard as above: a false begin result skips both the exception record and
                // the end hook.
                mv.visitJumpInsn(IFEQ, label_jsr1);
                if (opcode == ATHROW) {
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitLdcInsn(owner);
                    mv.visitLdcInsn(methodName);
                    mv.visitLdcInsn(methodDesc);
                    mv.visitMethodInsn(INVOKESTATIC,
                            "com/eg/agent/trace/RootTracer", "recordSQLException",
                            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
                }
                //DUP the value on top of the stack
                mv.visitInsn(Opcodes.DUP);

                //ALOAD 1
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                // Local 1 is the first parameter, which is the SQL string in every accepted
                // descriptor. It fills the end hook's second argument.
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);

                // The opcode tells the end hook whether the method returned (176) or threw (191).
                mv.visitLdcInsn(opcode);
                mv.visitMethodInsn(INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer",
                        "jdbcPrepareCallPreparedStatmentMethodEnd",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V", false);
                mv.visitLabel(label_jsr1);
            }
        } catch (SqlAdviceException vmepe) {
        }
    }
}
