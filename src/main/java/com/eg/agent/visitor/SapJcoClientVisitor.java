/*
 * Wraps every concrete, non-initializer method of com/sap/mw/jco/JCO$Client in a
 * SapMethodAdviceAdapter. Methods of other classes get the next visitor's method visitor
 * unchanged.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.SapMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class SapJcoClientVisitor extends BaseAgentVisitor {

    private boolean isJcoClient = false;

    public SapJcoClientVisitor() {
	super(Opcodes.ASM9);
    }

    public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
	// ASM calls visit before any visitMethod, so the flag is settled first; the exact match leaves
	// subclasses and other JCO classes unwrapped.
	if (this.className.equals("com/sap/mw/jco/JCO$Client")) {
	    this.isJcoClient = true;
	}
	if (this.cv != null) {
	    this.cv.visit(version, access, name, signature, superName, interfaces);
	}
    }

    public MethodVisitor visitMethod(final int access, final String name, final String methodDesc, final String signature, final String[] exceptions) {

	try {
	    final MethodVisitor methodVisitor = this.cv.visitMethod(access, name, methodDesc, signature, exceptions);

	    if (((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0)) {
		return methodVisitor;
	    }

	    // Unlike some sibling visitors, names containing '$' are not skipped here.
	    if (name.equals("<clinit>") || name.equals("<init>")) {
		return methodVisitor;
	    }

	    if (methodVisitor != null) {
		if (this.isJcoClient) {
		    return new SapMethodAdviceAdapter(access, methodVisitor, name, methodDesc, this.className, this.superName);
		}
	    }

	    return methodVisitor;
	} catch (VisitorAbortException e) {
	    // An abort while building the chain yields no method visitor at all.
	    return null;
	}
    }

}
