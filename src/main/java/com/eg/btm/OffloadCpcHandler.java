/*
 * Acts only when its own key is in the map: it removes that key, passes the rest of the map to
 * OffloadConfig.updateCustomProps and returns an OK marker, and otherwise it returns null.
 */
package com.eg.btm;

import java.util.HashMap;

public class OffloadCpcHandler implements ConfigHandler {
	private boolean completed = false;
	private static final String OK_MARKER = "OFFLOAD_CPC_CONFIG_OK";
	private String configKey;
	public OffloadCpcHandler(String key) {
		configKey = key;
		completed = false;
	}
	@Override
	public StringBuilder process(HashMap configMap) {
		// The caller's map is changed in place, so the map passed on no longer holds this key.
		final String value = (String)configMap.remove(configKey);
		if (value != null) {
			// push the remaining properties in one call
			OffloadConfig.updateCustomProps(configMap);
			StringBuilder sb = new StringBuilder();
			sb.append(OK_MARKER).append("!;-;!");
			return sb;
		}
		return null;
	}
	@Override
	public boolean isCompleted() {
		// Always false, because nothing in this class sets completed to true.
		return completed;
	}
	@Override
	public boolean isActive() {
		return true;
	}
}
