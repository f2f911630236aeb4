/*
 * Runtime exception with no fields and only the implicit no-argument constructor.
 */
package com.eg.btm;

public class FlaggedSocketException extends RuntimeException {}
