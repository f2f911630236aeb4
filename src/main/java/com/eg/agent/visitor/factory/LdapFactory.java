package com.eg.agent.visitor.factory;

import com.eg.agent.adapter.LdapMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The LDAP operations, by point cut type (the tracer reads the end point from the object):
 * 1 LdapClient requests, 2 LdapClientFactory connections, 3 LdapNamingEnumeration reads and
 * referrals, 4 InitialDirContext operations.
 */
public class LdapFactory extends SelectiveFactory {

	private static final String[][] METHODS = {
			{ "search", "add", "delete", "modify", "moddn", "compare" },
			{ "createPooledConnection" },
			{ "hasMore", "next", "getReferredResults" },
			{ "search", "getAttributes", "modifyAttributes", "bind", "rebind", "createSubcontext" } };

	private final int pointCutType;
	private final Set<String> methods;

	public LdapFactory(final int pointCutType) {
		this.pointCutType = pointCutType;
		this.methods = new HashSet<String>(Arrays.asList(METHODS[pointCutType - 1]));
	}

	public MethodVisitor advise(int access, MethodVisitor mv, String name, String desc, String owner) {
		if ((access & Opcodes.ACC_STATIC) != 0 || !methods.contains(name)) {
			return null;
		}
		return new LdapMethodAdviceAdapter(access, mv, name, desc, owner, 0, pointCutType);
	}
}
