package com.eg.agent;

/**
 * 
 * Unchecked exception raised by the agent.
 * 
 */
public class AgentRuntimeException extends RuntimeException {
  
}
