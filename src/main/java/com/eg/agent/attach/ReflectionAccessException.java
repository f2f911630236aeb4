/*
 * Unchecked marker exception with no fields, message or constructors.
 */
package com.eg.agent.attach;

public class ReflectionAccessException extends RuntimeException {
}
