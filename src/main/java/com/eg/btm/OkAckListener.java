package com.eg.btm;

/**
 * Handles the [OK] acknowledgement from the eG agent by setting the acknowledgement flag of <code>FlagSet</code>.
 * 
 *
 */

class OkAckListener implements DiscoveryMessageHandler {
   /**
    * Marks the acknowledgement as received.
    * 
    * @param handle Name of the thread that received the acknowledgement
    * @return boolean <i>True</i> once the flag is set, otherwise <i>false</i>.
    */
   public boolean handle(String handle) {
       // Returns true once the flag is set. An AckTimeoutException returns false instead.
       try {
           FlagSet.getInstance().setAckReceived(true);
           Log.logger.debug("[ACK] Received [OK] from eG Agent by the thread - {} ", handle);
           return true;
       }
       catch (AckTimeoutException e) {
           return false;
       }
    }//end of the method

}//end of the class
