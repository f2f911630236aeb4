/*
 * Advises only a method named executeCall that takes no arguments and returns void. Access flags
 * are not checked, so a static one qualifies too.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.adapter.RmiMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * sun.rmi.transport.StreamRemoteCall.executeCall(): the remote call.
 */
public class RmiFactory extends SelectiveFactory {

	public MethodVisitor advise(int access, MethodVisitor mv, String name, String desc, String owner) {
		if (name.equals("executeCall") && desc.equals("()V")) {
			return new RmiMethodAdviceAdapter(access, mv, name, desc, owner, 0);
		}
		return null;
	}
}
