/*
 * Unchecked exception with no members; MBeanServerInitializer.isReady catches it.
 */
package com.eg.agent;

public class AgentException2 extends java.lang.RuntimeException {}
