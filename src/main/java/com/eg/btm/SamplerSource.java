/*
 * Declares an unchecked exception type with no members of its own.
 */
package com.eg.btm;

public class SamplerSource extends RuntimeException {}
