/*
 * Contract for handlers that process a configuration map and report their state.
 */
package com.eg.btm;

import java.util.HashMap;

interface ConfigHandler {
	StringBuilder process(HashMap map);
	
	boolean isCompleted();
	
	boolean isActive();

}
