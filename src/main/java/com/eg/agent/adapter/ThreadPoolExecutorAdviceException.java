/*
 * Unchecked exception type that ThreadPoolExecutorAdviceAdapter catches and discards while
 * emitting code.
 */
package com.eg.agent.adapter;

public class ThreadPoolExecutorAdviceException extends RuntimeException {
}
