/*
 * Unchecked exception that MQQueueManagerAdviceAdapter catches and drops in its bytecode
 * callbacks.
 */
package com.eg.agent.adapter;

public class MQAdviceAbortException extends RuntimeException {

}
