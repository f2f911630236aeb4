/*
 * Unchecked exception carrying no message or state of its own.
 */
package com.eg.agent.visitor;

public class SkipClassException extends RuntimeException {
}
