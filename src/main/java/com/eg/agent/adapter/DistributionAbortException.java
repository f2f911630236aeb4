/*
 * Unchecked exception that IbmMqDistributionAdapter catches in visitCode and visitMaxs to abandon
 * instrumentation.
 */
package com.eg.agent.adapter;

public class DistributionAbortException extends RuntimeException{}
