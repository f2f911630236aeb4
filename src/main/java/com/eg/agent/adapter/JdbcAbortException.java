/*
 * Unchecked exception that JdbcConnectionAdapter catches in visitCode and visitMaxs to abandon
 * instrumentation.
 */
package com.eg.agent.adapter;

public class JdbcAbortException extends RuntimeException{}
