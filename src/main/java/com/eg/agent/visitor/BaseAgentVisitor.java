package com.eg.agent.visitor;

import com.eg.agent.ClassFilter;
import com.eg.agent.adapter.CustomPointCutAdapter;
import com.eg.agent.adapter.MethodTagClassVisitor;
import com.eg.agent.adapter.PojoMethodAdviceAdapter;
import com.eg.agent.measure.MeasureManager;
import com.eg.btm.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the class visitors created per transaction type. It holds what InstrumentationHelper
 * sets before the class is read and gives the general method advice (custom point cut, POJO,
 * method measure) through {@link #adviseMethod}.
 * 
 * Used as it is, it is the POJO visitor: every concrete method gets the general advice.
 */
public class BaseAgentVisitor extends ClassVisitor {

	/** internal name of the visited class */
	protected String className;

	/**
	 * Passed as the last argument of every adapter constructor, which ignores it; always 0.
	 */
	protected int superName = 0;

	protected boolean hasPointCuts = false;

	/** names of the methods of this class that have custom point cuts */
	protected ArrayList pointCutMethods = null;

	/** method name to the list of descriptors that are left alone; null means none */
	protected HashMap excludedMethods = null;

	/** the super classes of the visited class, as given to setProperties */
	protected ArrayList interfaceNames = new ArrayList();

	protected int majorVersion = 0;

	protected ClassLoader classLoader = null;

	/** learned methods (name to descriptors) of the MethodTagClassVisitor that wraps this visitor */
	protected HashMap learnedValues = null;

	/** mode of the MethodTagClassVisitor that wraps this visitor, null when none does */
	protected String tagMode = null;

	protected boolean isInterface = false;

	public BaseAgentVisitor(final int api) {
		super(api);
	}

	public void setClassWriter(final ClassWriter cw) {
		this.cv = cw;
	}

	public void setClassName(final String className) {
		this.className = className;
	}

	public void setMajorVersion(final int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public void setClassLoader(final ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void setProperties(final ArrayList properties) {
		if (properties != null) {
			this.interfaceNames = properties;
		}
	}

	/**
	 * @param learnedValues the learned methods given to the MethodTagClassVisitor that wraps this visitor
	 * @param tagMode the mode of that MethodTagClassVisitor
	 */
	public void setLearnedValues(final HashMap learnedValues, final String tagMode) {
		this.learnedValues = learnedValues;
		this.tagMode = tagMode;
	}

	public void visit(final int version, final int access, final String name, final String signature,
			final String superName, final String[] interfaces) {
		this.isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
		this.pointCutMethods = CustomPointCutRegistry.getInstance().getPointCutMethods(className);
		this.hasPointCuts = this.pointCutMethods != null && this.pointCutMethods.size() > 0;
		this.cv.visit(version, access, name, signature, superName, interfaces);
	}

	public MethodVisitor visitMethod(final int access, final String name, final String methodDesc,
			final String signature, final String[] exceptions) {
		MethodVisitor mv = this.cv.visitMethod(access, name, methodDesc, signature, exceptions);
		if (mv == null || !isAdvisable(access, name)) {
			return mv;
		}
		return adviseMethod(access, mv, name, methodDesc);
	}

	/**
	 * Concrete methods other than initializers, bridges and names containing '$'.
	 */
	protected static boolean isAdvisable(final int access, final String name) {
		if ((access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_BRIDGE)) != 0) {
			return false;
		}
		return !(name.equals("<clinit>") || name.equals("<init>") || name.indexOf("$") > 0);
	}

	/**
	 * The general method advice: a custom point cut when one is configured for the method,
	 * otherwise the POJO advice (unless the class is in exclude.pojo), and a method measure on top.
	 */
	protected MethodVisitor adviseMethod(final int access, final MethodVisitor mv, final String name, final String desc) {
		MethodVisitor amv = mv;
		String pointCutType = null;
		if (this.hasPointCuts && this.pointCutMethods.contains(name)) {
			pointCutType = CustomPointCutRegistry.getInstance().getPointCutType(this.className, name, desc);
		}
		if (pointCutType != null && !pointCutType.equals("POJO")) {
			amv = new CustomPointCutAdapter(access, amv, name, desc, this.className, this.superName, pointCutType);
		} else if (!isPojoExcluded()) {
			amv = new PojoMethodAdviceAdapter(access, amv, name, desc, this.className, this.superName, hasFlagField(name, desc));
		}
		return MeasureManager.wrapVisitor(access, amv, name, desc, this.className);
	}

	/**
	 * Whether the class is left out of the POJO advice (exclude.pojo).
	 */
	protected boolean isPojoExcluded() {
		return ClassFilter.isPojo(this.className);
	}

	/**
	 * True exactly when the wrapping MethodTagClassVisitor adds the marker field of the method.
	 */
	protected final boolean hasFlagField(final String name, final String desc) {
		return this.tagMode != null && !this.isInterface
				&& MethodTagClassVisitor.isMarked(this.tagMode, this.className, this.learnedValues, name, desc);
	}
}
