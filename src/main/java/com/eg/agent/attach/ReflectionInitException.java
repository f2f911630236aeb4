/*
 * Declares an unchecked exception type with no fields or constructors.
 */
package com.eg.agent.attach;

public class ReflectionInitException extends RuntimeException {}
