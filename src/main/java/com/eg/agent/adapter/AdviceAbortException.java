/*
 * Unchecked exception, caught by IbmMqMethodAdapter to silently stop injecting advice.
 */
package com.eg.agent.adapter;

public class AdviceAbortException extends RuntimeException{}
