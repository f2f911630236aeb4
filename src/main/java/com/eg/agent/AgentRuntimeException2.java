/*
 * Unchecked exception adding no fields, constructors or methods.
 */
package com.eg.agent;

public class AgentRuntimeException2 extends java.lang.RuntimeException {}
