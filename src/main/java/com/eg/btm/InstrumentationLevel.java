package com.eg.btm;

/**
 * Depth of instrumentation (INSTRUMENTATION_LEVEL): 1 traces entry points only, 3 everything.
 */
public enum InstrumentationLevel {
	ONE(1), TWO(2), THREE(3);

	private final int level;

	InstrumentationLevel(int level) {
		this.level = level;
	}

	public int getValue() {
		return level;
	}

	public int getLevel() {
		return level;
	}
}
