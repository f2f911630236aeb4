/*
 * Holds one connection flag and status message in a single instance, which is created when the
 * class loads. update overwrites both values together, and isConnected reads false until the first
 * update.
 */
package com.eg.btm;

public class AgentStatus {

  private boolean connected = false;
  private String message;
  
  /**
   * Stays null if the constructor throws StatusException, because the static block swallows it.
   */
  private static AgentStatus INSTANCE = null;
  
  static {
    try {
    	INSTANCE = new AgentStatus();
    } catch (StatusException ex) {
    }
  }
  
  private AgentStatus() {}
  
  public static AgentStatus getInstance() {
    return INSTANCE;
  }
  
  public void update(boolean connected, String message) {
    try {
      this.connected = connected;
      this.message = message;
    } catch (StatusException ex) {
    }
  }

  public boolean isConnected() {
    return this.connected;
  }
  
  public String getMessage() {
    return this.message;
  }
}
