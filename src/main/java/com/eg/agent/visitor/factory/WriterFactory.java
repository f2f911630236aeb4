package com.eg.agent.visitor.factory;

import com.eg.agent.adapter.WriterAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Output capture, by writer: JspWriter (0), JspContext.getOut (1), PrintWriter (2) and
 * OutputStream (3). Each WriterAdviceAdapter kind is applied only to the descriptors whose first
 * argument it passes on: 0 and 4 a String, 2 a String or char[], 3 a byte[], 5 an int.
 */
public class WriterFactory extends SelectiveFactory {

	private static final String STRING_DESC = "(Ljava/lang/String;)V";
	private static final String INT_DESC = "(I)V";

	private final int writer;
	private final String getOutDesc;

	/**
	 * @param writer 0 JspWriter, 2 PrintWriter, 3 OutputStream
	 */
	public WriterFactory(final int writer) {
		this.writer = writer;
		this.getOutDesc = null;
	}

	/**
	 * JspContext.getOut()
	 * 
	 * @param jakarta true for jakarta.servlet.jsp
	 */
	public WriterFactory(final boolean jakarta) {
		this.writer = 1;
		this.getOutDesc = jakarta ? "()Ljakarta/servlet/jsp/JspWriter;" : "()Ljavax/servlet/jsp/JspWriter;";
	}

	public MethodVisitor advise(int access, MethodVisitor mv, String name, String desc, String owner) {
		if ((access & Opcodes.ACC_STATIC) != 0) {
			return null;
		}
		int kind = -1;
		if (writer == 0) {
			if (desc.equals(STRING_DESC) && (name.equals("print") || name.equals("println") || name.equals("write"))) {
				kind = 0;
			} else if (name.equals("write") && desc.equals(INT_DESC)) {
				kind = 5;
			}
		} else if (writer == 1) {
			if (name.equals("getOut") && desc.equals(getOutDesc)) {
				kind = 1;
			}
		} else if (writer == 2) {
			if (name.equals("write") && (desc.equals(STRING_DESC) || desc.equals("([C)V"))) {
				kind = 2;
			} else if (name.equals("write") && desc.equals(INT_DESC)) {
				kind = 5;
			}
		} else if (writer == 3) {
			if (name.equals("write") && desc.equals("([B)V")) {
				kind = 3;
			} else if (name.equals("print") && desc.equals(STRING_DESC)) {
				kind = 4;
			}
		}
		return kind < 0 ? null : new WriterAdviceAdapter(access, mv, name, desc, owner, 0, kind);
	}
}
