/*
 * Handles one parsed configuration message for the constructor's key. process removes that key
 * and, when it was present, updates thresholds from the remaining entries and returns the marker
 * text with the !;-;! separator. found is reset on each call, so isCompleted reflects only the
 * latest call.
 */
package com.eg.btm;

import java.util.HashMap;

public class BusinessTransTestMarker implements ConfigHandler {

	private static final HashMap<String, String> responseMarkers = new HashMap<String, String>(2);

	private boolean found = false;

	private String key;

	static {
		try {
			responseMarkers.put("BusinessTransTest", "BTM_THRESH_OK");
			responseMarkers.put("KBusinessTransTest", "KBTM_THRESH_OK");
		} catch (MarkerException mrerExp) {

		}
	}

	public BusinessTransTestMarker(String key) {
		this.key = key;
		this.found = false;
	}

	@Override
	public StringBuilder process(HashMap parsed) {
		found = false;
		StringBuilder resp = null;
		// remove both reads and deletes the entry, so the threshold update never sees the mode
		// entry itself.
		String mode = (String) parsed.remove(key);
		if (mode != null) {
			found = true;
			resp = buildResponse(mode, parsed);
		}
		return resp;
	}

	@Override
	public boolean isCompleted() {
		return found;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	private final StringBuilder buildResponse(String mode, HashMap parseMap) {
		try {
			PropsManager.updateThresholdsFromMap(parseMap);
			StringBuilder builder = new StringBuilder();
			// For example, mode KBusinessTransTest yields KBTM_THRESH_OK!;-;!.
			builder.append(responseMarkers.get(mode)).append("!;-;!");
			return builder;
		} catch (MarkerException mrerExp) {

		}
		return null;
	}

}
