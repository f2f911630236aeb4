/*
 * Unchecked exception that SapMethodAdviceAdapter catches and drops in visitCode and visitMaxs.
 */
package com.eg.agent.adapter;

public class SapAdviceAbortException extends RuntimeException {

}
