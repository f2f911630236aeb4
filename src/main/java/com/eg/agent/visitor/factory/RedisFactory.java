package com.eg.agent.visitor.factory;

import com.eg.agent.adapter.RedisMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Jedis Connection: sendCommand* (the command is the first argument) and the reply readers
 * get*Reply, getOne and getAll.
 */
public class RedisFactory extends SelectiveFactory {

	public MethodVisitor advise(int access, MethodVisitor mv, String name, String desc, String owner) {
		if ((access & Opcodes.ACC_STATIC) != 0) {
			return null;
		}
		boolean send = name.startsWith("sendCommand") && (desc.startsWith("(L") || desc.startsWith("(["));
		boolean read = (name.startsWith("get") && name.endsWith("Reply")) || name.equals("getOne") || name.equals("getAll");
		if (!send && !read) {
			return null;
		}
		return new RedisMethodAdviceAdapter(access, mv, name, desc, owner, 0, send, read);
	}
}
