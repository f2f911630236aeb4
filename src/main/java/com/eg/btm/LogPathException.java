/*
 * Bare RuntimeException subclass, built only through the implicit no-argument constructor.
 */
package com.eg.btm;

public class LogPathException extends RuntimeException {}
