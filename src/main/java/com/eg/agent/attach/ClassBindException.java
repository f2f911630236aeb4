/*
 * Declares an unchecked exception type that adds no members.
 */
package com.eg.agent.attach;

public class ClassBindException extends RuntimeException {}
