/*
 * Declares an unchecked exception type that adds no fields, messages or constructors.
 */
package com.eg.btm;

public class QueueException extends RuntimeException {}
