/*
 * Advises public instance methods that are either drop() or one of the listed operations whose
 * first parameter is an object or an array, and passes both flags to the adapter. Every other
 * method gets null.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.adapter.MongoMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * com.mongodb.DBCollection: the public operations whose first argument is the query or document,
 * and drop().
 */
public class MongoDbFactory extends SelectiveFactory {

	private static final Set<String> OPERATIONS = new HashSet<String>(Arrays.asList("find", "findOne", "insert",
			"update", "remove", "save", "count", "getCount", "distinct", "findAndModify", "aggregate", "group",
			"mapReduce", "createIndex"));

	public MethodVisitor advise(int access, MethodVisitor mv, String name, String desc, String owner) {
		if ((access & Opcodes.ACC_PUBLIC) == 0 || (access & Opcodes.ACC_STATIC) != 0) {
			return null;
		}
		boolean drop = name.equals("drop") && desc.equals("()V");
		// The first-parameter test excludes no-argument and primitive-first overloads: count()
		// fails because '(' is followed by ')', while count(DBObject) passes.
		boolean operation = OPERATIONS.contains(name) && (desc.startsWith("(L") || desc.startsWith("(["));
		if (!drop && !operation) {
			return null;
		}
		return new MongoMethodAdviceAdapter(access, mv, name, desc, owner, 0, operation, drop);
	}
}
