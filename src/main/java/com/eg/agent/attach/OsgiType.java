package com.eg.agent.attach;

/**
 * The OSGi framework found by the attach-time scan.
 */
public enum OsgiType {
	UNKNOWN, EQUINOX, FELIX
}
