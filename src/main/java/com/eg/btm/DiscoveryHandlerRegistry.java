/*
 * Maps each reply string defined in DiscoveryMessageHandler to one handler object, in a single
 * registry built when the class loads. Lookups of unknown keys return null.
 */
package com.eg.btm;

import java.util.HashMap;
import java.util.Map;

public final class DiscoveryHandlerRegistry {

  private volatile Map<String, DiscoveryMessageHandler> handlers;

  private static DiscoveryHandlerRegistry INSTANCE = null;

  
  static {
    try {
    	INSTANCE = new DiscoveryHandlerRegistry();
    } catch (RegistryException2 ex) {
    }
  }

  private DiscoveryHandlerRegistry() {
    refresh();
  }

  /** Rebuilds the map of reply handlers. */
  public void refresh() {
    Map<String, DiscoveryMessageHandler> handlers = new HashMap<String, DiscoveryMessageHandler>();
    handlers.put(DiscoveryMessageHandler.OK, new OkAckListener());
    handlers.put(DiscoveryMessageHandler.HEARTBEAT_OK, new RegistrationCheck());
    handlers.put(DiscoveryMessageHandler.UNMONITORED_HOST, new UnmonitoredHostHandler());
    handlers.put(DiscoveryMessageHandler.DISCOVERY_DETAILS_RECEIVED, new DetailsReceivedHandler());
    handlers.put(DiscoveryMessageHandler.DISCOVERY_DETAILS_FINALIZED, new DetailsFinalizedHandler());
    // The map is filled completely before this single assignment to the volatile field, so
    // getHandler sees either the old map or the whole new one.
    this.handlers = handlers;
  }

  public static DiscoveryHandlerRegistry getInstance() {
    return INSTANCE;
  }

  public DiscoveryMessageHandler getHandler(String key) {
    try {
      return this.handlers.get(key);
    } catch (RegistryException2 ex) {
      return null;
    }
  }
}
