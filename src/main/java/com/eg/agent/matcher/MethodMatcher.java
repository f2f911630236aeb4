package com.eg.agent.matcher;

/**
 * Matches a method by name (when one is given) and by any of a list of descriptors.
 */
public class MethodMatcher {

	private final String name;
	private final String desc;
	private final DescriptorMatcher[] descriptorMatchers;

	/**
	 * @param className the class the method belongs to; not part of the match
	 * @param name method name the method must have, or null for any name
	 * @param desc descriptor checked by {@link #matches()}
	 * @param descriptorMatchers the method matches when one of these matches its descriptor
	 */
	public MethodMatcher(String className, String name, String desc, DescriptorMatcher... descriptorMatchers) {
		this.name = name;
		this.desc = desc;
		this.descriptorMatchers = descriptorMatchers;
	}

	public boolean matches(String methodName, String methodDesc) {
		if (name != null && !name.equals(methodName)) {
			return false;
		}
		for (int i = 0; i < descriptorMatchers.length; i++) {
			if (descriptorMatchers[i].matches(methodDesc)) {
				return true;
			}
		}
		return false;
	}

	public boolean matches() {
		return matches(name, desc);
	}
}
