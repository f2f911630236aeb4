/*
 * Unchecked exception with no fields; AgentStatus swallows it during setup and update.
 */
package com.eg.btm;

public class StatusException extends RuntimeException {}
