/*
 * Compares a descriptor with String.equals, so a null descriptor given to the constructor throws
 * on any match.
 */
package com.eg.agent.matcher;

/**
 * Matches one method descriptor exactly.
 */
public class DescriptorMatcher {

	private final String descriptor;

	public DescriptorMatcher(String descriptor) {
		this.descriptor = descriptor;
	}

	public boolean matches(String desc) {
		return descriptor.equals(desc);
	}
}
