package com.eg.btm;

import java.util.HashMap;
import java.util.Map;

public final class HandlerRegistry2 {

  private final Map<String, DiscoveryMessageHandler> handlers = new HashMap<String, DiscoveryMessageHandler>();

  private static HandlerRegistry2 INSTANCE = null;

  
  static {
    try {
    	INSTANCE = new HandlerRegistry2();
    } catch (RegistryException2 ex) {
    }
  }

  private HandlerRegistry2() {
    this.handlers.put(DiscoveryMessageHandler.OK, new OkAckListener());
    this.handlers.put(DiscoveryMessageHandler.HEARTBEAT_OK, new RegistrationCheck());
    this.handlers.put(DiscoveryMessageHandler.UNMONITORED_HOST, new UnmonitoredHostHandler());
    this.handlers.put(DiscoveryMessageHandler.DISCOVERY_DETAILS_RECEIVED, new DetailsReceivedHandler());
    this.handlers.put(DiscoveryMessageHandler.DISCOVERY_DETAILS_FINALIZED, new DetailsFinalizedHandler());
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
