/*
 * Picks a tracing adapter for each method of a class that implements a JDBC interface. The
 * constructor sorts the class into one kind from its interface list, and notes whether it lies
 * under com/mysql/. visitMethod passes each method on to the next visitor first. If the kind and
 * the method name match, it wraps the returned visitor in that kind's adapter; statements and
 * connections get the MySQL variant for MySQL classes. Methods that fail
 * BaseAgentVisitor.isAdvisable, or match nothing, pass through unchanged.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.JdbcConnectionAdapter;
import com.eg.agent.adapter.JdbcDriverAdapter;
import com.eg.agent.adapter.MysqlConnectionAdviceAdapter;
import com.eg.agent.adapter.MysqlStatementAdviceAdapter;
import com.eg.agent.adapter.PreparedStatementAdapter;
import com.eg.agent.adapter.SqlConnectionAdviceAdapter;
import com.eg.agent.adapter.SqlStatementMethodAdapter;
import com.eg.agent.adapter.StatementAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Visitor of the classes on the JDBC path (ClassFilter.isJdbcPath). The JDBC interface the class
 * implements, most specific first, chooses the adapter; it is applied to the methods of that
 * interface which the adapter traces.
 */
public class JdbcMethodClassVisitor extends ClassVisitor {

	private static final int NONE = 0;
	private static final int CALLABLE = 1;
	private static final int PREPARED = 2;
	private static final int STATEMENT = 3;
	private static final int CONNECTION = 4;
	private static final int DRIVER = 5;
	private static final int DATASOURCE = 6;

	/**
	 * Only names are matched, not descriptors, so every overload is wrapped, for example both
	 * execute(String) and execute(String,int). The CALLABLE, PREPARED and STATEMENT kinds share
	 * this set.
	 */
	private static final Set<String> STATEMENT_METHODS = new HashSet<String>(Arrays.asList("close", "cancel",
			"getResultSet", "executeBatch", "execute", "executeUpdate", "executeQuery", "addBatch"));
	private static final Set<String> CONNECTION_METHODS = new HashSet<String>(Arrays.asList("commit", "close",
			"rollback", "prepareCall", "prepareStatement", "clientPrepareStatement", "serverPrepareStatement"));
	private static final Set<String> DATASOURCE_METHODS = new HashSet<String>(Arrays.asList("getConnection",
			"getPooledConnection", "getXAConnection"));

	private final String className;
	private final int kind;
	private final boolean mysql;

	/**
	 * @param interfaceList all interfaces of the class and its super classes
	 * @param majorVersion class file version; not used
	 */
	public JdbcMethodClassVisitor(final ClassVisitor cw, final String className, final ArrayList interfaceList,
			final int majorVersion) {
		super(Opcodes.ASM9, cw);
		this.className = className;
		this.kind = jdbcKind(interfaceList);
		// Class names arrive in internal form with slashes, hence the slash-separated prefix.
		this.mysql = className.startsWith("com/mysql/");
	}

	/**
	 * The checks run from most to least specific. A CallableStatement also implements
	 * PreparedStatement and Statement, so testing Statement first would send it to
	 * StatementAdapter. A class listing both Statement and Connection counts as a statement. A
	 * null list yields NONE.
	 */
	private static int jdbcKind(final ArrayList interfaces) {
		if (interfaces == null) {
			return NONE;
		}
		if (interfaces.contains("java/sql/CallableStatement")) {
			return CALLABLE;
		}
		if (interfaces.contains("java/sql/PreparedStatement")) {
			return PREPARED;
		}
		if (interfaces.contains("java/sql/Statement")) {
			return STATEMENT;
		}
		if (interfaces.contains("java/sql/Connection")) {
			return CONNECTION;
		}
		if (interfaces.contains("java/sql/Driver")) {
			return DRIVER;
		}
		if (interfaces.contains("javax/sql/DataSource") || interfaces.contains("javax/sql/ConnectionPoolDataSource")
				|| interfaces.contains("javax/sql/XADataSource")) {
			return DATASOURCE;
		}
		return NONE;
	}

	public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature,
			final String[] exceptions) {
		// The adapter wraps the next visitor's method visitor, so that call comes first. A null
		// from it means the method is dropped and is returned as is.
		MethodVisitor mv = this.cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || kind == NONE || !BaseAgentVisitor.isAdvisable(access, name)) {
			return mv;
		}
		switch (kind) {
		case CALLABLE:
			return STATEMENT_METHODS.contains(name) ? new SqlStatementMethodAdapter(access, mv, name, desc, className, 0) : mv;
		case PREPARED:
			return STATEMENT_METHODS.contains(name) ? new PreparedStatementAdapter(access, mv, name, desc, className, 0) : mv;
		case STATEMENT:
			if (!STATEMENT_METHODS.contains(name)) {
				return mv;
			}
			return mysql ? new MysqlStatementAdviceAdapter(access, mv, name, desc, className, 0)
					: new StatementAdapter(access, mv, name, desc, className, 0);
		case CONNECTION:
			if (!CONNECTION_METHODS.contains(name)) {
				return mv;
			}
			return mysql ? new MysqlConnectionAdviceAdapter(access, mv, name, desc, className, 0)
					: new SqlConnectionAdviceAdapter(access, mv, name, desc, className, 0);
		case DRIVER:
			// A driver gets only connect wrapped, with any descriptor.
			return name.equals("connect") ? new JdbcDriverAdapter(access, mv, name, desc, className, 0) : mv;
		// Only DATASOURCE reaches this branch, because NONE already returned above.
		default:
			return DATASOURCE_METHODS.contains(name) ? new JdbcConnectionAdapter(access, mv, name, desc, className, 0) : mv;
		}
	}
}
