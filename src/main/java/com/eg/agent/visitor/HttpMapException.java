/*
 * Unchecked exception declaring no constructors, fields or methods beyond RuntimeException's.
 */
package com.eg.agent.visitor;

public class HttpMapException extends RuntimeException {}
