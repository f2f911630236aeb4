/*
 * Unchecked exception type that WriterAdviceAdapter catches and discards while emitting code.
 */
package com.eg.agent.adapter;

public class WriterAdviceException extends RuntimeException {
}
