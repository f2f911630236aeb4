/*
 * Unchecked exception without message or state, so no throws clause is needed.
 */
package com.eg.btm;

public class FlagException extends RuntimeException {}
