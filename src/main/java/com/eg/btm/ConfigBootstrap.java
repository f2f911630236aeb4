package com.eg.btm;

/**
 * First step of the BTM start: makes sure PropsManager knows the configuration folder (EG_BTM_HOME).
 */
final class ConfigBootstrap {

	private ConfigBootstrap() {}

	static void init() {
		if (PropsManager.propsDir == null || PropsManager.propsDir.length() == 0) {
			PropsManager.propsDir = System.getProperty("EG_BTM_HOME");
		}
	}
}
