/*
 * Declares an unchecked exception type that adds no members.
 */
package com.eg.agent;

public class ClassReadException extends RuntimeException {}
