/*
 * Unchecked exception with no fields; DetailsFinalizedHandler.handle returns false when catching
 * it.
 */
package com.eg.btm;

public class AckFinalizedException extends RuntimeException {}
