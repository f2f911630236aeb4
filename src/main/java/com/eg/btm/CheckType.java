package com.eg.btm;

/**
 * Which check an OffloadChecker or CheckScheduler runs. isSet(), isActive() and isSwitchable() all answer
 * "no check is running" (the slot is NONE, so a new check may be started in it).
 */
public enum CheckType {
	NONE, OFFLOAD, DISCOVERY;

	public boolean isSet() {
		return this == NONE;
	}

	public boolean isActive() {
		return this == NONE;
	}

	public boolean isSwitchable() {
		return this == NONE;
	}
}
