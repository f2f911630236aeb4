/*
 * Unchecked exception that AutoInstrumentAdapter catches in visitCode and visitMaxs to abandon
 * instrumentation.
 */
package com.eg.agent.adapter;

public class InjectAbortException extends RuntimeException{}
