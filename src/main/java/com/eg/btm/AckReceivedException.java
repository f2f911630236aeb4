/*
 * Unchecked exception with no fields; DetailsReceivedHandler.handle returns false when catching
 * it.
 */
package com.eg.btm;

public class AckReceivedException extends RuntimeException {}
