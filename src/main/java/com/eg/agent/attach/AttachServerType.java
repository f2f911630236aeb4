package com.eg.agent.attach;

/**
 * What the attach-time scan found: no container (STANDALONE), a server (NON_OSGI) or an OSGi
 * container (OSGI). The value says whether the scan found the container, i.e. whether classes
 * are instrumented in this mode.
 */
public enum AttachServerType {
	STANDALONE, NON_OSGI, OSGI;

	private volatile boolean detected = false;

	public void markScanned(boolean detected) {
		this.detected = detected;
	}

	public boolean getValue() {
		return detected;
	}
}
