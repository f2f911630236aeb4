/*
 * Handles the DISCOVERY_DETAILS_FINALIZED reply by logging the thread name and setting flag H to
 * true.
 */
package com.eg.btm;

class DetailsFinalizedHandler implements DiscoveryMessageHandler {

  public boolean handle(String tName) {
    try {
      Log.logger.debug("[ACK] Received [DISCOVERY_DETAILS_FINALIZED] from Acme Agent by the thread - {} ", tName);
      FlagSet.getInstance().setFlagH(true);
      return true;
    } catch (AckFinalizedException ex) {
      return false;
    }
  }
}
