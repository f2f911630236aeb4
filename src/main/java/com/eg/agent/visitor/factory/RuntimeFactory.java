package com.eg.agent.visitor.factory;

import com.eg.agent.adapter.RuntimePointCutMethodAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Runtime.exec, ProcessBuilder.start and ProcessImpl.waitFor.
 */
public class RuntimeFactory extends SelectiveFactory {

	/** every Runtime.exec overload ends in this one, so a command is one event */
	static final String EXEC_DESC = "([Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;";

	public MethodVisitor advise(int access, MethodVisitor mv, String name, String desc, String owner) {
		int kind = -1;
		if (name.equals("exec") && desc.equals(EXEC_DESC) && (access & Opcodes.ACC_STATIC) == 0) {
			kind = 0; // command array in local 1
		} else if (owner.equals("java/lang/ProcessBuilder") && name.equals("start") && desc.equals("()Ljava/lang/Process;")) {
			kind = 1; // the ProcessBuilder itself
		} else if (name.equals("waitFor") && desc.equals("()I")) {
			kind = 2;
		}
		return kind < 0 ? null : new RuntimePointCutMethodAdapter(access, mv, name, desc, owner, 0, kind);
	}
}
