package com.eg.agent;

/**
 * 
 * Runtime exception raised by the agent.
 * 
 */
public class AgentException extends RuntimeException {
  
}
