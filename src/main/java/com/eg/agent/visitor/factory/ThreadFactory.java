package com.eg.agent.visitor.factory;

import com.eg.agent.adapter.ThreadAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * java.lang.Thread: run, start and join(long) (join() calls join(0)); in its subclasses every
 * method, which the adapter traces as POJO except run and start.
 */
public class ThreadFactory extends SelectiveFactory {

	public MethodVisitor advise(int access, MethodVisitor mv, String name, String desc, String owner) {
		if (owner.equals("java/lang/Thread") && !(desc.equals("()V") && (name.equals("run") || name.equals("start")))
				&& !(name.equals("join") && desc.equals("(J)V"))) {
			return null;
		}
		return new ThreadAdviceAdapter(access, mv, name, desc, owner, 0);
	}
}
