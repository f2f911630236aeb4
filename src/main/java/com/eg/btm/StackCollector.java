/*
 * Declares an unchecked exception type with only the default constructor.
 */
package com.eg.btm;

public class StackCollector extends RuntimeException {}
