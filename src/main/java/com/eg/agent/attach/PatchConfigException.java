/*
 * Unchecked marker; matchDetector treats it as no match, and AgentDetector's static initializer
 * rethrows it.
 */
package com.eg.agent.attach;

public class PatchConfigException extends RuntimeException {}
