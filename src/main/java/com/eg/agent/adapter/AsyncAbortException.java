/*
 * Unchecked exception that AsyncContextAdapter catches in visitCode and visitMaxs to abandon
 * instrumentation.
 */
package com.eg.agent.adapter;

public class AsyncAbortException extends RuntimeException{}
