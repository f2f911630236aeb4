/*
 * Unchecked exception type that WebServiceAdviceAdapter catches and discards while emitting code.
 */
package com.eg.agent.adapter;

public class WebServiceAdviceException extends RuntimeException {
}
