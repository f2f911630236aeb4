/*
 * Unchecked exception that several ClassFilter matchers catch, returning false instead.
 */
package com.eg.agent;

public class FilterException extends java.lang.RuntimeException {}
