package com.eg.btm;

import java.util.HashMap;
import java.util.Map;

public final class HandlerRegistry2 {

  private volatile Map<String, DiscoveryMessageHandler> handlers;

  private static HandlerRegistry2 INSTANCE = null;

  
  static {
    try {
    	INSTANCE = new HandlerRegistry2();
    } catch (RegistryException2 ex) {
    }
  }

  private HandlerRegistry2() {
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
    this.handlers = handlers;
  }

  public static HandlerRegistry2 getInstance() {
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
