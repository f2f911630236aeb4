/*
 * Unchecked exception without members; isRejectedAgent catches it and then accepts the agent.
 */
package com.eg.btm;

public class AgentRequestException extends RuntimeException {
}
