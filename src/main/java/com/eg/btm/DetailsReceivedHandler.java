/*
 * Handles the DISCOVERY_DETAILS_RECEIVED reply by logging the thread name and setting flag G.
 */
package com.eg.btm;

class DetailsReceivedHandler implements DiscoveryMessageHandler {

  public boolean handle(String tName) {
    try {
      Log.logger.debug("[ACK] Received [DISCOVERY_DETAILS_RECEIVED] from Acme Agent by the thread - {} ", tName);
      FlagSet.getInstance().setFlagG(true);
      return true;
    } catch (AckReceivedException ex) {
      return false;
    }
  }
}
