package com.eg.agent.attach;

import com.eg.btm.Log;

import java.util.Set;

/**
 * Whether instrumented code loaded by a class loader can reach the agent: injected code calls
 * only com.eg.agent.trace.RootTracer, which lives in the bootstrap class path. OSGi bundle
 * loaders delegate to the bootstrap loader only for their boot delegation packages, so the
 * package is added there (by reflection on the framework; best effort).
 */
public class AgentLoadCheck {

	static final String TRACER_CLASS = "com.eg.agent.trace.RootTracer";
	static final String TRACER_PACKAGE = "com.eg.agent.trace";

	/**
	 * @return true if the tracer class is loadable through the loader
	 * @throws ClassNotFoundException when it is not
	 */
	public static boolean checkAgentLoaded(ClassLoader cl) throws ClassNotFoundException {
		return Class.forName(TRACER_CLASS, false, cl) != null;
	}

	/**
	 * Felix: adds the tracer package to the framework's boot delegation packages
	 * (Felix.m_bootPkgs/m_bootPkgWildcards, read by BundleWiringImpl.shouldBootDelegate).
	 */
	public static boolean isFelixLoaderPatched(ClassLoader cl) {
		if (isAgentVisible(cl)) {
			return true;
		}
		try {
			Object wiring = field(cl, "m_wiring");
			Object bundle = ReflectionUtil.invokeNoArg(wiring, "getBundle");
			Object felix = ReflectionUtil.invokeNoArg(bundle, "getFramework");
			String[] pkgs = (String[]) field(felix, "m_bootPkgs");
			boolean[] wildcards = (boolean[]) field(felix, "m_bootPkgWildcards");
			String[] newPkgs = new String[pkgs.length + 1];
			boolean[] newWildcards = new boolean[wildcards.length + 1];
			System.arraycopy(pkgs, 0, newPkgs, 0, pkgs.length);
			System.arraycopy(wildcards, 0, newWildcards, 0, wildcards.length);
			newPkgs[pkgs.length] = TRACER_PACKAGE;
			// the wildcards array is set first: shouldBootDelegate iterates over the packages
			setField(felix, "m_bootPkgWildcards", newWildcards);
			setField(felix, "m_bootPkgs", newPkgs);
		} catch (Throwable t) {
			Log.log.warn("Unable to add {} to the Felix boot delegation: {}", TRACER_PACKAGE, t.toString());
		}
		return isAgentVisible(cl);
	}

	/**
	 * Equinox: adds the tracer package to EquinoxContainer.bootDelegation, read by
	 * isBootDelegationPackage.
	 */
	public static boolean isEquinoxLoaderPatched(ClassLoader cl) {
		if (isAgentVisible(cl)) {
			return true;
		}
		try {
			Object bundleLoader = ReflectionUtil.invokeNoArg(cl, "getBundleLoader");
			Object container = field(bundleLoader, "container");
			Set<String> bootDelegation = (Set<String>) field(container, "bootDelegation");
			bootDelegation.add(TRACER_PACKAGE);
		} catch (Throwable t) {
			Log.log.warn("Unable to add {} to the Equinox boot delegation: {}", TRACER_PACKAGE, t.toString());
		}
		return isAgentVisible(cl);
	}

	private static boolean isAgentVisible(ClassLoader cl) {
		try {
			return checkAgentLoaded(cl);
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static Object field(Object target, String name) {
		return ReflectionUtil.getFieldValue(target, name, false);
	}

	private static void setField(Object target, String name, Object value) throws Exception {
		ReflectionUtil.findAccessibleField(target.getClass(), name).set(target, value);
	}
}
