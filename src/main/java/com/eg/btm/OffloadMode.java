package com.eg.btm;

/**
 * What the offload workers send: discovery details of a new component, or the collected data.
 */
public enum OffloadMode {
	OFFLOAD_DATA_COLLECTION, OFFLOAD_DISCOVERY
}
