/*
 * Contract for acting on one reply string. The constants are the keys the registry looks up, and
 * handle takes the calling thread's name and reports success.
 */
package com.eg.btm;

public interface DiscoveryMessageHandler {
  
  public static final String HEARTBEAT_OK = "HeartBeatCheck_OK";
  public static final String OK = "OK";
  public static final String UNMONITORED_HOST = "UNMONITORED HOST";
  public static final String DISCOVERY_DETAILS_RECEIVED = "DISCOVERY_DETAILS_RECEIVED";
  public static final String DISCOVERY_DETAILS_FINALIZED = "DISCOVERY_DETAILS_FINALIZED";
  
  public boolean handle(String tName);
}
