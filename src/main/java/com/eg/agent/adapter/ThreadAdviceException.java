/*
 * Unchecked exception type that ThreadAdviceAdapter catches and discards while emitting code.
 */
package com.eg.agent.adapter;

public class ThreadAdviceException extends RuntimeException {
}
