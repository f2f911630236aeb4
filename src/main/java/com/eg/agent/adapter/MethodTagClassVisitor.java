package com.eg.agent.adapter;

import com.eg.agent.matcher.DescriptorMatcher;
import com.eg.agent.matcher.Matchable;
import com.eg.agent.matcher.MethodMatcher;
import com.eg.btm.CommonUtils;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.FieldVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Records methods that pass isMarked. At visitEnd it adds one private static Boolean field per
 * unique name and descriptor.
 */
public class MethodTagClassVisitor extends ClassVisitor implements Matchable {
	private boolean isInterface;
	private HashMap allowedMethods = null;
	private HashMap markedMethods = null;
	private String instrumentMode = null;
	private String className = null;

	public MethodTagClassVisitor(ClassVisitor cv, HashMap allowedMethods, String instrumentMode) {
		super(Opcodes.ASM9, cv);
		this.allowedMethods = allowedMethods;
		this.markedMethods = new HashMap();
		isInterface = false;
		this.instrumentMode = instrumentMode;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		// Set before any visitMethod call; every method of an interface is passed through
		// unmarked.
		isInterface = ((access & Opcodes.ACC_INTERFACE) != 0);
		this.className = name;
		cv.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		try {
		    // On ClassVisitAbortException this returns null, so the field's contents are not
		    // visited.
		    return cv.visitField(access, name, desc, signature, value);
		} catch( ClassVisitAbortException cvae ){
		    return null;
		}
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// skip interface methods - classes only
		if (isInterface || (access & Opcodes.ACC_NATIVE) != 0 || (access & Opcodes.ACC_ABSTRACT) != 0) {
			// Native and abstract methods have no body to advise.
			return cv.visitMethod(access, name, desc, signature, exceptions);
		}
		
		// skip constructors and static initializers
		if (name.equals("<init>") || name.equals("<clinit>")) {
			return cv.visitMethod(access, name, desc, signature, exceptions);
		}

		if (isMarked(instrumentMode, className, allowedMethods, name, desc)) {
			// Keyed by name#desc so each overload yields one entry; visitEnd splits the key on
			// '#'.
			markedMethods.put(name + "#" + desc, " @ ");
		}

		return cv.visitMethod(access, name, desc, signature, exceptions);
	}

	/**
	 * Whether the method gets a marker field in the given mode: the rule of visitMethod, shared with
	 * BaseAgentVisitor.adviseMethod so that the POJO advice reads a flag field only where this visitor adds one.
	 */
	public static boolean isMarked(String instrumentMode, String className, HashMap allowedMethods, String name, String desc) {
		boolean marked = false;
		// A name present in allowedMethods is never marked. A null map leaves the decision to the
		// mode alone.
		if (allowedMethods == null || !allowedMethods.containsKey(name)) {			
			
			// instrumentMode must not be null; a mode not listed here marks nothing.
			if (instrumentMode.equals("POJO")) {
				marked = true;
			
			} else if (instrumentMode.equals("JSP")) {
				if (!name.startsWith("_")) { // NOT generated service method skip
					marked = true;
				}
			} else if (instrumentMode.equals("HTTPSERVLET")) {
				// ** only mark up non servlet API approved methods (essentially do not touch all HttpServletRequests & Responses
				
				// do not touch methods that have http servlet request\response args
				MethodMatcher bloader = new MethodMatcher(className, name, desc, new DescriptorMatcher("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"), 
									new DescriptorMatcher("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V" ));
				
				// A match from bloader leaves the method unmarked.
				if( bloader.matches()){
					// ignore it
				} 
				// do not touch destroy
				else if (name.equals("destroy") && desc.equals("()V")) {
					// ignore it
				// do not touch init of http servlet interface
				} else if (name.equals("init") && (desc.equals("()V") || desc.equals("(Ljavax/servlet/ServletConfig;)V"))) {
					// ignore it
				} else {
					marked = true;
				}
			 } else if (instrumentMode.equals("STRUTS")) {
				 // only skip generated jasper servlet classes
				 if( !className.startsWith("org/apache/jasper/")){
					 // STRUTS and STRUTS2 mark every method of classes outside org/apache/jasper/.
					 marked = true;
				 }
			 } else if (instrumentMode.equals("STRUTS2")) {
                                 // only skip generated jasper servlet classes
                                 if( !className.startsWith("org/apache/jasper/")){
                                         marked = true;
                                 }
                         }
		} else if (((ArrayList) allowedMethods.get(name)).contains(desc)) {
			// Both outcomes for a listed name return false.
			return marked;
		}
		return marked;
	}

	// create boolean field for each unique method landed here
	@Override
	public void visitEnd() {
		try {
			if (markedMethods != null && markedMethods.size() > 0) {
				Set keySet = markedMethods.keySet();
				Iterator keySetIter = keySet.iterator();
				StringTokenizer st = null;

				while (keySetIter.hasNext()) {
					st = new StringTokenizer((String) keySetIter.next(), "#");
					// Same sanitizeName(name, desc) form that AutoInstrumentAdapter passes as
					// injectDesc.
					String fname = CommonUtils.sanitizeName(st.nextToken(), st.nextToken());

					// Boolean wrapper type, so the static field reads null until something assigns
					// it.
					FieldVisitor fv = cv.visitField(Opcodes.ACC_PRIVATE + Opcodes.ACC_STATIC, fname, "Ljava/lang/Boolean;", null, null);
					if (fv != null) {
						fv.visitEnd();
					}
				} // while keyset
			} // if markedmethods
			// Fields are added before the delegate's visitEnd, since ASM accepts no members after
			// it.
			cv.visitEnd();
		} catch( ClassVisitAbortException cvae ){
			//abort the instrumentation
		}
	}

}
