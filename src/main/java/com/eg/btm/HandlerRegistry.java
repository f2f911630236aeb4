/*
 * Eagerly built singleton that binds five fixed names to one handler instance each, created when
 * the class loads. Callers look up a handler by name through getInstance().getHandler, and an
 * unknown key yields null. getHandlerNames hands back the static array itself rather than a copy.
 */
package com.eg.btm;

import java.util.HashMap;
import java.util.Map;

public final class HandlerRegistry {

	private final Map<String, ConfigHandler> handlers;
	/**
	 * The constructor pairs each index with a specific handler class, so reordering these names
	 * changes which handler a name returns.
	 */
	private static final String[] handlerNames = {"Entity", "Threshold", "JVMTestsInfo","cpcInfo", "common_GUID_props"};

	private static final HandlerRegistry instance = new HandlerRegistry();

	private HandlerRegistry() {
		handlers = new HashMap<String, ConfigHandler>();
		handlers.put(handlerNames[0], new EntityConfigUpdater(handlerNames[0]));
		handlers.put(handlerNames[1], new BusinessTransTestMarker(handlerNames[1]));
		handlers.put(handlerNames[2], new OffloadConfigHandler(handlerNames[2]));
		handlers.put(handlerNames[3], new OffloadCpcHandler(handlerNames[3]));
		handlers.put(handlerNames[4], new CommonGuidConfigHandler(handlerNames[4]));
	}

	public static HandlerRegistry getInstance() {
		return instance;
	}

	public ConfigHandler getHandler(final String key) {
		ConfigHandler handler = null;
		try {
			handler = handlers.get(key);
		} catch (RegistryException e) {
		}
		return handler;
	}

	public String[] getHandlerNames() {
		return handlerNames;
	}
}
